/*
 * Static lookups over the package cache held by PassList, keyed by uid. Each per-uid getter
 * fetches the entry through getAppEntry and falls back to null, an empty string or false when no
 * entry is cached, while the reverse lookups scan the cache's key set for a matching package name.
 * A text helper classifies a string by the Unicode block of its first character.
 */
package jp.co.galsalia.PackeSave;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

import app.daldelin.DebugLog;
import app.daldelin.TimePickerCompat;

public class AppListUtil
{
	/**
	 * Returns null when the uid has no cached entry; only an entry whose icon is null gets the
	 * bundled ic_launcher_none drawable, loaded through the application context.
	 */
	public static Drawable getIconOrDefault(int uid, int default_id)
	{
		PassList.PackageEntry entry = getAppEntry(uid);
		if(entry == null) {
			return null;
		}
		Drawable icon = entry.getIcon();
		if (icon == null) {
			Context context = MyApplication.getAppContext();
			icon = TimePickerCompat.loadDrawable(context, R.drawable.ic_launcher_none);
		}
		return icon;
	}


	public static Drawable getIcon(int uid)
	{
		PassList.PackageEntry entry = getAppEntry(uid);
		if(entry == null) {
			return null;
		}
		return entry.getIcon();
	}

	public static PassList.PackageEntry getAppEntry(int uid)
	{
		return PassList.getCachedPackage(uid);
	}

	public static String getAppLabel(int uid)
	{
		PassList.PackageEntry entry = getAppEntry(uid);
		if(entry == null) {
			return null;
		}
		return entry.getLabel();
	}

	/**
	 * A missing entry yields an empty string here, while an entry that exists is returned as
	 * stored, so its packageName passes through unchanged.
	 */
	public static String getPackageName(int uid)
	{
		PassList.PackageEntry entry = getAppEntry(uid);
		if(entry == null) {
			return "";
		}
		return entry.packageName;
	}

	/**
	 * Linear scan returning the first uid, in key-set order, whose entry's package name equals
	 * packageName. It returns 0 when nothing matches, and also when the cache changes during
	 * iteration, which raises ConcurrentModificationException and is only logged.
	 */
	public static int findUid(String packageName)
	{
		try {
			// Starting from an empty set lets the loop run zero times when the cache map is null.
			Set<Integer> uid_list = new HashSet<>();
			if(PassList.packageCache != null) {
				uid_list = PassList.packageCache.keySet();
			}
			for (int uid : uid_list) {
				PassList.PackageEntry entry = PassList.getCachedPackage(uid);
				if(entry == null || entry.packageName == null) {
					continue;
				}
				if (entry.packageName.equals(packageName)) {
					return uid;
				}
			}
		} catch (ConcurrentModificationException ignored) {
			DebugLog.log(false,"getUid","passList.prog_map_ketSet is modifing.");
		}
		return 0;
	}

	public static boolean isInternetAllowed(int uid)
	{
		PassList.PackageEntry entry = getAppEntry(uid);
		return entry != null && entry.internetAllowed;
	}

	/**
	 * Same scan as findUid, but a miss is reported as -1, which keeps uid 0 distinguishable from
	 * not found.
	 */
	public static int findUidOrNegative(String packageName)
	{
		try {
			Set<Integer> uid_list = new HashSet<>();
			if(PassList.packageCache != null) {
				uid_list = PassList.packageCache.keySet();
			}
			for (int uid : uid_list) {
				PassList.PackageEntry entry = PassList.getCachedPackage(uid);
				if(entry == null || entry.packageName == null) {
					continue;
				}
				if (entry.packageName.equals(packageName)) {
					return uid;
				}
			}
		} catch (ConcurrentModificationException ignored) {
			DebugLog.log(false,"getUid","passList.prog_map_ketSet is modifing.");
		}
		return -1;
	}

	/**
	 * Three outcomes: null for no cached entry, an empty string for an entry without a package
	 * name, and otherwise the name itself.
	 */
	public static String getPackageNameSafe(int uid)
	{
		PassList.PackageEntry item = PassList.getCachedPackage(uid);
		if (item == null) {
			return null;
		}
		if (item.packageName == null) {
			return "";
		}
		return item.packageName;
	}

	/**
	 * Only the first character decides, e.g. "あbc" returns true while "abcあ" returns false; null
	 * or empty input returns false.
	 */
	public static boolean isJapaneseText(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}

		char firstCharacter = str.charAt(0);
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(firstCharacter);

		if (Character.UnicodeBlock.HIRAGANA.equals(unicodeBlock)) {
			return true;
		}

		if (Character.UnicodeBlock.KATAKANA.equals(unicodeBlock)) {
			return true;
		}

		if (Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(unicodeBlock)) {
			return true;
		}

		if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock)) {
			return true;
		}

		if (Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(unicodeBlock)) {
			return true;
		}

		return false;
	}
}
