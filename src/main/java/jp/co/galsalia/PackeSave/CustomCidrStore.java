/*
 * Loads the named custom country lists from private preferences once and caches them in a static
 * map. The names are stored as a JSON string list under CUSTOM_CIDR_LIST, and each name's codes
 * under ITEM_ plus that name. Later preference changes are not read while the map is set.
 */
package jp.co.galsalia.PackeSave;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CustomCidrStore {

    public static SharedPreferences prefs;
    
    public static LinkedHashMap<String, List<String>> customLists;
    
    public static List<String> getCustomList(String key) {
        if (customLists == null) {
            loadCustomLists();
        }
        // Returns null for an unknown name.
        return customLists.get(key);
    }
    
    // カスタムリスト読み込み
    public static LinkedHashMap<String, List<String>> loadCustomLists() {
        if (customLists == null) {
            // 読み込み
            customLists = new LinkedHashMap<>();
            if (prefs == null) {
                prefs = MyApplication.getAppPreferences("custom_cidr_list_pref", Context.MODE_PRIVATE);
            }
            ArrayList<String> list = CountryCidrFilter.loadStringList(prefs, "CUSTOM_CIDR_LIST");
            for (String selCustomName : list) {
                // Reassigning list leaves the loop alone, since it already holds the name list's
                // iterator; a repeated name replaces the earlier entry.
                list = CountryCidrFilter.loadStringList(prefs, "ITEM_" + selCustomName);
                customLists.put(selCustomName, new ArrayList<>(list));
            }
        }
        
        return customLists;
    }

}
