/*
 * Holds named rules in insertion order: built-in presets whose keys are wrapped in tabs, then user
 * rules read from the packesave_pattern_settings preferences, which save writes back under the
 * same indexed keys. Each PassRule pairs Wi-Fi and screen state flags with one address test,
 * either IP ranges parsed from comma-separated text or membership in a country CIDR list from
 * CustomCidrStore. matchesAddress applies that test to a source and destination address, and
 * country results go into a static per-country LRU cache that clearCountryCache empties. sameRule,
 * matchesRule and findRuleName compare rules by their settings rather than by name.
 */
package jp.co.galsalia.PackeSave;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.daldelin.DebugLog;
import app.daldelin.TelephonyCheck;
import androidx.collection.LruCache;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;

public class PassRuleMap extends LinkedHashMap<String,PassRuleMap.PassRule> {
	public PassRuleMap()
	{
		super();
		// The screen presets are added only when telephony is supported; their label resource ids
		// make them presets, so save skips them.
		if(TelephonyCheck.telephonySupported) {
			put("\t_SCR_ANY_\t", new PassRule(true, true, true, true,
					"",
					"",R.string.application_pass_screen_off_text));
			put("\t_SCR_ON_\t", new PassRule( true, true, false, true,
					"",
					"",R.string.application_pass_screen_on_text));
		}
		put("\t_WIFI_ANY_\t", new PassRule( true, true, false, false,
				"",
				"",R.string.application_pass_wifi_text));
		SharedPreferences preferences = MyApplication.getAppPreferences("packesave_pattern_settings", Context.MODE_PRIVATE);
		// User rule i is stored as a group of keys ending in i, and _size says how many groups to
		// read.
		int size = preferences.getInt("_size", 0);
		for(int i=0; i<size; i++) {
			String name = preferences.getString("_name_" + i, "");
			boolean scr_off = preferences.getBoolean("_scr_off_" + i, false);
			boolean scr_on = preferences.getBoolean("_scr_on_" + i, false);
			boolean wifi_off = preferences.getBoolean("_wifi_off_" + i, false);
			boolean wifi_on = preferences.getBoolean("_wifi_on_" + i, false);
			String pass_ip = preferences.getString("_pass_ip_" + i, "");
			String block_ip = preferences.getString("_block_ip_" + i, "");
			String country = preferences.getString("_country_" + i, "");
			boolean select_country = preferences.getBoolean("_select_country_" + i, false);
			boolean is_pass_filter;
			if(pass_ip == null) {
				pass_ip = "";
			}
			if(block_ip == null) {
				block_ip = "";
			}
			// A rule stored without an _is_pass_filter_ flag gets one derived from whether a pass
			// list exists, written back so later loads read it directly.
			if(!preferences.contains("_is_pass_filter_" + i)) {
				is_pass_filter = !pass_ip.isEmpty();
				preferences.edit().putBoolean("_is_pass_filter_" + i, is_pass_filter).apply();
			} else {
				is_pass_filter = preferences.getBoolean("_is_pass_filter_" + i, true);
			}
			PassRule rule = new PassRule(wifi_off, wifi_on, scr_off, scr_on,
					pass_ip, block_ip, 0, is_pass_filter, country, select_country);
			// A stored name equal to an earlier key replaces that rule but keeps the earlier
			// insertion position.
			put(name, rule);
		}
	}

	public static class PassRule {
		public static class IpRange {
			public final long rangeStart;
			public final long rangeEnd;

			public IpRange(String ip_start, String ip_end) {
				if(ip_end.isEmpty()) {
					ip_end = ip_start;
				}
				long range_start = PassList.toIpLong(PassList.parseIp(ip_start));
				long range_end = PassList.toIpLong(PassList.parseIp(ip_end));

				// 開始アドレスが終了アドレスより大きい場合、値を入れ替える
				if (range_start < range_end) {
					this.rangeStart = range_start;
					this.rangeEnd = range_end;
				} else {
					this.rangeStart = range_end;
					this.rangeEnd = range_start;
				}
			}
		}
		/**
		 * Shared by all rules and created on first use in matchesAddress: one 256-entry LRU of
		 * test results per country value.
		 */
		public static ConcurrentHashMap<String, LruCache<byte[],Boolean>> countryCache = null;

		public final boolean wifiOff;
		public final boolean wifiOn;
		public final boolean screenOff;
		public final boolean screenOn;
		public final String label;
		public final String passIp;
		public final String blockIp;
		public final boolean selectCountry;
		public final String country;
		public final boolean isPassFilter;
		public final ArrayList<IpRange> passRanges;
		public final ArrayList<IpRange> blockRanges;

		public PassRule(boolean wifi_off, boolean wifi_on, boolean scr_off, boolean scr_on, String passIp, String blockIp, int labelId) {
			this(wifi_off, wifi_on, scr_off, scr_on, passIp, blockIp, labelId, false, "", false);
		}

		public PassRule(boolean wifi_off, boolean wifi_on, boolean scr_off, boolean scr_on, String passIp, String blockIp, int labelId, boolean isPassFilter, String country, boolean select_country) {
			this.wifiOff = wifi_off;
			this.wifiOn = wifi_on;
			this.screenOff = scr_off;
			this.screenOn = scr_on;
			this.passIp = passIp;
			this.blockIp = blockIp;

			this.passRanges = new ArrayList<>();
			this.blockRanges = new ArrayList<>();
			// passIp and blockIp must be non-null since isEmpty is called on them; empty text
			// leaves its range list empty.
			if(!this.passIp.isEmpty()) {
				parseRanges(this.passRanges, this.passIp);
			}
			if(!this.blockIp.isEmpty()) {
				parseRanges(this.blockRanges, this.blockIp);
			}

			// Only the three preset resource ids produce a label, with newlines removed; any other
			// id, including 0 for loaded rules, leaves label null, which is what isPreset tests.
			if(labelId == R.string.application_pass_screen_off_text
					|| labelId == R.string.application_pass_screen_on_text
					|| labelId == R.string.application_pass_wifi_text)
			{
				Context context = MyApplication.getAppContext();
				String text = context.getString(labelId);
				label = text.replaceAll("\\n","");
			} else {
				label = null;
			}
			// Country selection is turned off and the country blanked when CustomCidrStore has no
			// list for it; a selection with an empty country is kept as given.
			if( (select_country) && (!TextUtils.isEmpty(country)) ) {
				List<String> list = CustomCidrStore.getCustomList(country);
				if(list != null) {
					this.country = country;
					this.selectCountry = select_country;
				} else {
					this.country = "";
					this.selectCountry = false;
				}
			} else {
				this.country = country;
				this.selectCountry = select_country;
			}
			this.isPassFilter = isPassFilter;
		}

		public final void parseRanges(ArrayList<IpRange> list, String ips) {
			String[] ip_multi = ips.split(",", 0);
			for (String range : ip_multi) {
				String[] ip_range = range.split("-", 0);
				if (ip_range.length > 1) {
					list.add(new IpRange(ip_range[0], ip_range[1]));
				} else{
					list.add(new IpRange(ip_range[0], ip_range[0]));
				}
			}
		}

		public boolean isPreset() {
			return (label != null);
		}


		public boolean matchesAddress(byte[] srcAddr, byte[] dstAddr)
		{
			// A non-local destination is tested; if the destination is local the source is tested
			// instead, and when both are local the result is true.
			byte[] compareBytes;

			// dstAddrがローカルアドレスの場合はsrcAddrで判定する
			if (!VpnSessionManager.isLocalAddress(dstAddr)) {
				compareBytes = dstAddr;
			} else if (VpnSessionManager.isLocalAddress(srcAddr)) {
				return true;
			} else {
				compareBytes = srcAddr;
			}

			// Only the list matching the filter type is consulted, so a pass filter with empty
			// passIp returns true even when blockIp is set. address == 0 marks it as not yet
			// converted, so conversion normally happens once, on the first range.
			if ( !selectCountry ) {
				long address = 0;
				boolean contains = false;

				if(isPassFilter && !this.passIp.isEmpty()) {
					for (IpRange range : this.passRanges) {
						if (address == 0) {
							address = PassList.toIpLong(compareBytes);
						}
						contains = (address >= range.rangeStart && address <= range.rangeEnd);
						if (contains) {
							break;
						}
					}
					return contains;
				} else if(!isPassFilter && !this.blockIp.isEmpty()) {
					for (IpRange range : this.blockRanges) {
						if (address == 0) {
							address = PassList.toIpLong(compareBytes);
						}
						contains = (address >= range.rangeStart && address <= range.rangeEnd);
						if (contains) {
							break;
						}
					}
					return !contains;
				} else {
					DebugLog.log(true,this,"pass_ip & block_ip both are empty");
					return true;
				}
			}
			// Country selected but empty: a pass filter accepts every address, a block filter
			// none.
			if(country.isEmpty()) {
				DebugLog.log(true,this,"country_filter is empty");
				if (isPassFilter) {
					return true;
				} else {
					return false;
				}
			}

			List<String> list = CustomCidrStore.getCustomList(country);

			if(countryCache == null) {
				countryCache = new ConcurrentHashMap<>();
			}

			// A cached result is used when present; otherwise the CIDR check runs and is stored
			// under a copy of the address bytes, so later changes to the caller's array do not
			// alter the key.
			boolean valueLoaded = false;
			boolean checkResult = false;
			LruCache<byte[],Boolean> country_cache = countryCache.get(country);
			if(country_cache != null) {
				Boolean val = country_cache.get(compareBytes);
				if (val != null) {
					checkResult = val;
					valueLoaded = true;
				}
			}
			if(!valueLoaded) {
				checkResult = CountryCidrFilter.isInAnyCountry(list,compareBytes);
				if (country_cache == null) {
					country_cache = new LruCache<>(256);
				}
				country_cache.put(compareBytes.clone(),checkResult);
				countryCache.put(country,country_cache);
			}
			if (isPassFilter) {
				return checkResult;
			} else {
				return !checkResult;
			}
		}
		/**
		 * A null country empties every per-country cache, otherwise only that country's;
		 * trimToSize(-1) evicts all entries but leaves the cache objects in the map.
		 */
		public static void clearCountryCache(String country) {
			if(countryCache == null) {
				return;
			}
			if(country == null) {
				Collection<LruCache<byte[], Boolean>> temp_values = countryCache.values();
				for (LruCache<byte[], Boolean> cache : temp_values) {
					cache.trimToSize(-1);
				}
				return;
			}
			LruCache<byte[], Boolean> cache = countryCache.get(country);
			if(cache == null) {
				return;
			}
			cache.trimToSize(-1);
		}

	}

	/**
	 * Every setting except the label is compared; a null on either side gives false, even when
	 * both are null.
	 */
	public boolean sameRule(PassRule rule1, PassRule rule2) {
		if((rule1 == null)||(rule2 == null)) {
			return false;
		}
		return (rule1.screenOff == rule2.screenOff)
				&&(rule1.screenOn == rule2.screenOn)
				&&(rule1.wifiOn == rule2.wifiOn)
				&&(rule1.wifiOff == rule2.wifiOff)
				&&(Objects.equals(rule1.passIp, rule2.passIp))
				&&(Objects.equals(rule1.blockIp, rule2.blockIp))
				&&(rule1.isPassFilter == rule2.isPassFilter)
				&&(rule1.selectCountry == rule2.selectCountry)
				&&(Objects.equals(rule1.country, rule2.country))
				;
	}

	public boolean matchesRule(String name, PassList.PassEntry entry) {
		PassRule rule_this = get(name);
		PassRule rule = get(entry.pattern);
		return sameRule(rule_this, rule);
	}

	/**
	 * User rules get indices from 0 in map order and _size becomes their count; keys from a longer
	 * earlier save remain but lie beyond _size, so the constructor never reads them.
	 */
	public void save()
	{
		SharedPreferences preferences = MyApplication.getAppPreferences("packesave_pattern_settings", Context.MODE_PRIVATE);
		int pos = 0;
		SharedPreferences.Editor editor = preferences.edit();
		Iterator<String> keys = keySet().iterator();
		while(keys.hasNext()) {
			String name = keys.next();
			PassRule rule = get(name);
			if((rule == null)||(rule.isPreset())) {
				continue;
			}
			int i = pos++;
			editor.putString("_name_" + i, name);
			editor.putBoolean("_scr_off_" + i, rule.screenOff);
			editor.putBoolean("_scr_on_" + i, rule.screenOn);
			editor.putBoolean("_wifi_off_" + i, rule.wifiOff);
			editor.putBoolean("_wifi_on_" + i, rule.wifiOn);
			editor.putString("_pass_ip_" + i, rule.passIp);
			editor.putString("_block_ip_" + i, rule.blockIp);
			editor.putString("_country_" + i, rule.country);
			editor.putBoolean("_select_country_" + i, rule.selectCountry);
			editor.putBoolean("_is_pass_filter_" + i, rule.isPassFilter);
		}
		editor.putInt("_size", pos);
		editor.apply();
	}

	/**
	 * Returns the first name in insertion order whose state flags and IP texts match, so presets
	 * are checked before user rules; filter type and country are ignored, and a null pass_ip or
	 * block_ip never matches because stored texts are non-null.
	 */
	public String findRuleName(boolean wifi_off, boolean wifi_on, boolean scr_off, boolean scr_on, String pass_ip, String block_ip)
	{
		Set<String> keys = keySet();
		for (String name : keys) {
			PassRule rule = get(name);
			if(rule == null) {
				continue;
			}
			if ((rule.wifiOff == wifi_off)
					&& (rule.wifiOn == wifi_on)
					&& (rule.screenOff == scr_off)
					&& (rule.screenOn == scr_on)
					&& (Objects.equals(rule.passIp,pass_ip))
					&& (Objects.equals(rule.blockIp,block_ip))) {
				return name;
			}
		}
		return null;
	}

}
