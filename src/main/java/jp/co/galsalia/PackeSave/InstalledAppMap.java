/*
 * Rebuilds a table of installed applications keyed and sorted by uid, and alongside it the shared
 * PassList.packageIndex keyed by package name. refresh resets that shared state and sorts each app
 * into a class by uid range, own uid, INTERNET permission and shared user id, then stores an entry
 * whose two flags depend on that class. Several packages can share one uid, so the overridden put
 * decides which entry survives a collision. refresh then forces the "android" package's entry onto
 * uid 1000, and refreshAsync runs the rebuild either inline or on a new thread through
 * PackageScanTask.
 */
package jp.co.galsalia.PackeSave;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import app.daldelin.DebugLog;
import app.daldelin.PackageScanTask;

/**
 * インストール済みアプリ一覧を保持するクラス。
 */
public class InstalledAppMap extends TreeMap<Integer, PassList.PackageEntry>{

    /**
     * The PassList whose inner PackageEntry class creates every entry stored here.
     */
    public final PassList owner;

    public InstalledAppMap(PassList instance)
    {
        owner = instance;
    }

    public final void refresh(PackageManager manager)
    {
            // The previous sorted view and name index are discarded before the scan so neither
            // mixes old entries with the new ones.
            if (PassList.sortedPackages != null) {
                PassList.sortedPackages.clear();
                PassList.sortedPackages = null;
            }
            PassList.packageIndex.clear();
            List<ApplicationInfo> installedPackages = manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            checkEntries();
            // super.clear empties the map so the merging put below only compares entries from this
            // scan.
            super.clear();
            final int my_uid = android.os.Process.myUid();
            // 重複しているのでuid==1000のデータは取っておく
            PassList.PackageEntry system_item = null;
            for (ApplicationInfo ai : installedPackages) {
                int uid = ai.uid;
                PackageInfo pi;
                try {
                    pi = manager.getPackageInfo(ai.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    DebugLog.log(true, this, "PassList getPackageInfo error " + e);
                    pi = null;
                }
                // Apps without PackageInfo, uids below 10000 and this app's own uid get (false,
                // true) flags, and are also indexed by name when the package name is non-empty.
                if ((pi == null) || (uid < 10000) || (uid == my_uid)) {
                    if (system_item == null) {
                        // Only the first package named "android" under uid 1000 is remembered,
                        // because many packages share that uid and put's merge rule may keep
                        // another one.
                        if ((uid == 1000) && (pi != null) && "android".equals(pi.packageName)) {
                            system_item = owner.new PackageEntry(ai, false, true);
                        }
                    }
                    put(uid, owner.new PackageEntry(ai, false, true));
                    if ((pi == null) || (pi.packageName == null) || (pi.packageName.length() <= 0)) {
                        continue;
                    }
                    PassList.packageIndex.put(pi.packageName, owner.new PackageEntry(ai, false, true));
                } else {
                    // With INTERNET granted and shared user id com.google.uid.shared the flags are
                    // (true, false) and the app is name-indexed; INTERNET alone gives (false,
                    // false), no INTERNET gives (false, true), both without a name-index entry.
                    boolean has_internet = false;
                    boolean google_shared = false;
                    if (manager.checkPermission("android.permission.INTERNET", pi.packageName)
                            == PackageManager.PERMISSION_GRANTED) {
                        has_internet = true;
                        if (pi.sharedUserId != null) {
                            if ("com.google.uid.shared".equals(pi.sharedUserId)) {
                                google_shared = true;
                            }
                        }
                    }
                    if (has_internet) {
                        if (google_shared) {
                            put(uid, owner.new PackageEntry(ai, true, false));
                            if ((pi.packageName != null) && (pi.packageName.length() > 0)) {
                                PassList.packageIndex.put(pi.packageName, owner.new PackageEntry(ai, true, false));
                            }
                        } else {
                            put(uid, owner.new PackageEntry(ai, false, false));
                        }
                    } else {
                        put(uid, owner.new PackageEntry(ai, false, true));
                    }
                }
            }
            Set<Integer> uids = keySet();
            // super.put overwrites the merged uid 1000 entry without applying put's preference
            // rules.
            for (Integer uid : uids) {
                if ((uid == 1000) && (system_item != null)) {
                    super.put(uid, system_item);
                    break;
                }
            }
    }


    /**
     * A null callback makes the rebuild finish on the caller's thread before returning; otherwise
     * this returns as soon as the new thread starts.
     */
    public synchronized void refreshAsync(PackageManager manager, PassList.InitCallback callback)
    {
		if(callback == null) {
			refresh(manager);
		} else {
			PackageScanTask task = new PackageScanTask(this,manager,callback);
			new Thread(task).start();
		}
    }

    public void checkEntries()
    {
        Set<Integer> set = keySet();
        for (int key : set) {
            PassList.PackageEntry entry = get(key);
        }
    }

    @Override
    public void clear()
    {
        checkEntries();
        super.clear();
    }

    /**
     * The existing entry is kept unless the new one has internetAllowed where the current lacks
     * it, or the current is systemApp and the new one is not. Example: current (internetAllowed
     * false, systemApp true) and new (false, false) lets the new one replace it through the second
     * test. When nothing changes, the kept current entry is returned.
     */
    @Override
    public PassList.PackageEntry put(Integer key, PassList.PackageEntry item)
    {
        PassList.PackageEntry current = get(key);
        if (current == null) {
            return super.put(key, item);
        }
        if ((!current.internetAllowed) && (item.internetAllowed)) {
            return super.put(key, item);
        }
        if ((current.systemApp) && (!item.systemApp)) {
            return super.put(key, item);
        }
        return current;
    }


}
