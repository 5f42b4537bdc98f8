/*
 * Tests the core's app catalogue, pass list, rules and pass/block decision against apps installed
 * in Robolectric's package manager. The PassList constructor builds the static package cache and
 * registers for package broadcasts, which are delivered when the main looper is idled. Pass
 * entries pair a uid and port with a pattern name. The pattern is either a preset key or a custom
 * rule found in PassList.patternRegistry. filterUid reads both and returns the uid when a
 * connection passes and its negative when it is blocked.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-4 of the core: app catalogue, pass list, rules and the pass/block decision. */
@RunWith(AppTestRunner.class)
public class CoreDataTest extends CoreTestSupport {
    /**
     * Pattern keys of the three presets: screen on or off, screen on, and Wi-Fi.
     */
    static final String SCR_ANY = "\t_SCR_ANY_\t", SCR_ON = "\t_SCR_ON_\t", WIFI_ANY = "\t_WIFI_ANY_\t";

    /**
     * Records, in order, which PassList.PackageChangeListener callback each package broadcast
     * triggers.
     */
    static class Changes implements PassList.PackageChangeListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onPassListChanged() { calls.add("added"); }
        @Override public void flushAndReload() { calls.add("removed"); }
    }

    @Test
    public void catalogueListsInstalledAppsAndFollowsPackageBroadcasts() {
        // Web requests INTERNET and Calc does not. The two differ in internetAllowed: an app
        // without the permission is exempt and marked allowed.
        install("com.example.web", 10101, "Web", true);
        install("com.example.calc", 10102, "Calc", false);
        Changes changes = new Changes();
        new PassList(app, 100, null, changes, null);

        assertEquals("Web", PassList.packageCache.get(10101).getLabel());
        assertFalse(PassList.packageCache.get(10101).internetAllowed);
        assertTrue("no INTERNET permission: exempt", PassList.packageCache.get(10102).internetAllowed);

        install("com.example.chat", 10103, "Chat", true);
        // The receiver runs only when the main looper is idled, so the cache is checked after
        // idle().
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat", PassList.packageCache.get(10103).getLabel());

        shadowOf(app.getPackageManager()).removePackage("com.example.web");
        // Removal needs both the package manager change and the broadcast. The cache then drops
        // uid 10101, and the listener has had exactly one call per broadcast: added, then removed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.web")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PassList.packageCache.get(10101));
        assertEquals(List.of("added", "removed"), changes.calls);
    }

    @Test
    public void passListMigratesTheOldFileAndIsSavedAndLoaded() {
        install("com.example.web", 10101, "Web", true);
        install("com.example.mail", 10102, "Mail", true);
        // Writes a pass list in the old preference file. With Wi-Fi passing, screen-off mobile
        // blocked and screen-on mobile passing, its one entry migrates to the SCR_ON pattern.
        app.getSharedPreferences("packesave_passlist_settings", 0).edit().putInt("_size", 1)
                .putString("_package_0", "com.example.web").putInt("_prog_0", 10101).putInt("_dport_0", 0)
                .putBoolean("_pass_wifi_0", true).putBoolean("_pass_3g_screenoff_0", false)
                .putBoolean("_pass_3g_screenon_0", true).commit();
        PassList list = new PassList(app, 100, null, null, null);
        list.reloadPassList();
        assertEquals(1, list.size());
        assertEquals(10101, list.get(0).uid);
        assertEquals(SCR_ON, list.get(0).pattern);
        SharedPreferences saved = app.getSharedPreferences("packesave_passlist_settings_new", 0);
        // The migrated list is written to the "_new" preference file, marked as version 5.
        assertEquals(5, saved.getInt("_passlist_version", 0));

        list.add(new PassList.PassEntry(443, 10102, WIFI_ANY));
        list.savePassList();
        // an app saved under a uid it no longer has is found again by its package name
        saved.edit().putInt("_prog_1", 10999).commit();
        PassList again = new PassList(app, 100, null, null, null);
        assertTrue(again.reloadPassList());
        assertEquals(2, again.size());
        assertEquals(443, again.get(1).dPort);
        assertEquals(10102, again.get(1).uid);
        assertEquals(WIFI_ANY, again.get(1).pattern);
        assertEquals("com.example.mail", saved.getString("_package_1", null));
    }

    @Test
    public void firstRunWithTelephonySeedsBrowsersAndMail() {
        install("com.android.chrome", 10201, "Chrome", true);
        install("com.google.android.gm", 10202, "Gmail", true);
        PassList list = new PassList(app, 100, null, null, null);
        assertTrue(list.reloadPassList());
        assertEquals(2, list.size());
        assertEquals(10201, list.get(0).uid);
        assertEquals(SCR_ON, list.get(0).pattern);
        assertEquals(10202, list.get(1).uid);
        assertEquals(SCR_ANY, list.get(1).pattern);
        assertEquals(app.getString(R.string.initial_app_list_used), ShadowToast.getTextOfLatestToast());

        // After the seeded list is cleared and saved, a fresh reload returns false: the seed is
        // applied on the first run only.
        list.clear();
        list.savePassList();
        assertFalse("seeded only once", new PassList(app, 100, null, null, null).reloadPassList());
    }

    @Test
    public void rulesAreSavedAndLoaded() {
        customList("Asia", "JP", "KR");
        // A new map starts with the three presets. The two custom rules are added and saved, so
        // the reloaded map holds 5 rules.
        PassRuleMap rules = new PassRuleMap();
        assertTrue(rules.get(SCR_ANY).isPreset() && rules.get(SCR_ON).isPreset() && rules.get(WIFI_ANY).isPreset());
        // A pass-filter rule with two pass ranges: a dash range and the single address 8.8.8.8.
        rules.put("Office", new PassRuleMap.PassRule(false, true, false, false,
                "10.1.0.0-10.1.255.255,8.8.8.8", "", 0, true, "", false));
        rules.put("No Asia", new PassRuleMap.PassRule(false, false, true, true, "", "", 0, false, "Asia", true));
        rules.save();

        PassRuleMap loaded = new PassRuleMap();
        assertEquals(5, loaded.size());
        PassRuleMap.PassRule office = loaded.get("Office");
        assertFalse(office.isPreset());
        assertTrue(office.wifiOn && !office.wifiOff && !office.screenOn && !office.screenOff && office.isPassFilter);
        assertEquals(2, office.passRanges.size());
        assertEquals(PassList.ipToLong(ip(10, 1, 255, 255)), office.passRanges.get(0).rangeEnd);
        PassRuleMap.PassRule noAsia = loaded.get("No Asia");
        assertTrue(noAsia.selectCountry && noAsia.screenOn && noAsia.screenOff && !noAsia.isPassFilter);
        assertEquals("Asia", noAsia.country);
        // Only the two custom rules are stored under _size. The presets come from the map itself.
        assertEquals(2, app.getSharedPreferences("packesave_pattern_settings", Context.MODE_PRIVATE).getInt("_size", 0));
    }

    @Test
    public void filterUidPassesAndBlocksByNetworkScreenAndRule() {
        // The country list "Asia" (JP, KR) must exist for the "Asia only" rule to match by
        // country.
        customList("Asia", "JP", "KR");
        for (int uid = 10101; uid <= 10106; uid++) install("com.example.a" + uid, uid, "A" + uid, true);
        PassList list = new PassList(app, 100, null, null, null);
        // Rules are put straight into the static registry, which filterUid looks up by pattern
        // name.
        PassList.patternRegistry.put("Office", new PassRuleMap.PassRule(false, true, false, false,
                "203.0.113.0-203.0.113.255", "", 0, true, "", false));
        PassList.patternRegistry.put("Asia only", new PassRuleMap.PassRule(false, false, true, true,
                "", "", 0, true, "Asia", true));
        PassList.patternRegistry.put("No ads", new PassRuleMap.PassRule(true, true, false, false,
                "", "198.51.100.0-198.51.100.255", 0, false, "", false));
        list.add(new PassList.PassEntry(0, 10101, SCR_ON));
        list.add(new PassList.PassEntry(0, 10102, WIFI_ANY));
        list.add(new PassList.PassEntry(0, 10103, "Office"));
        list.add(new PassList.PassEntry(0, 10104, "Asia only"));
        list.add(new PassList.PassEntry(0, 10105, "No ads"));
        // The arguments are uid, mode, destination port, source, destination, on Wi-Fi and screen
        // on.
        byte[] src = ip(192, 0, 2, 10), site = ip(203, 0, 113, 7), jp = ip(126, 1, 2, 3), cn = ip(36, 128, 1, 1);

        // Uid 1000 passes even in mode 2, where an installed app without an entry (10106) is
        // blocked.
        assertEquals(1000, list.filterUid(1000, 2, 80, src, site, false, false, 0));
        // preset "screen on": mobile, screen on passes, screen off blocks
        assertEquals(10101, list.filterUid(10101, 2, 80, src, site, false, true, 0));
        assertEquals(-10101, list.filterUid(10101, 2, 80, src, site, false, false, 0));
        // preset "Wi-Fi": passes on Wi-Fi, blocked on mobile
        assertEquals(10102, list.filterUid(10102, 2, 80, src, site, true, false, 0));
        assertEquals(-10102, list.filterUid(10102, 2, 80, src, site, false, true, 0));
        // custom Wi-Fi rule passing one IP range, screen on only
        assertEquals(10103, list.filterUid(10103, 2, 80, src, site, true, true, 0));
        assertEquals(-10103, list.filterUid(10103, 2, 80, src, jp, true, true, 0));
        assertEquals(-10103, list.filterUid(10103, 2, 80, src, site, true, false, 0));
        // custom mobile rule passing a country list; private addresses always match
        assertEquals(10104, list.filterUid(10104, 2, 80, src, jp, false, false, 0));
        assertEquals(-10104, list.filterUid(10104, 2, 80, src, cn, false, false, 0));
        assertEquals(10104, list.filterUid(10104, 2, 80, src, ip(192, 168, 1, 5), false, true, 0));
        // custom Wi-Fi rule blocking one IP range
        assertEquals(-10105, list.filterUid(10105, 2, 80, src, ip(198, 51, 100, 9), true, true, 0));
        assertEquals(10105, list.filterUid(10105, 2, 80, src, site, true, true, 0));
        // no entry: mode 2 blocks, mode 3 passes
        assertEquals(-10106, list.filterUid(10106, 2, 80, src, site, true, true, 0));
        assertEquals(10106, list.filterUid(10106, 3, 80, src, site, true, true, 0));
    }
}
