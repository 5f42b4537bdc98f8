/*
 * Base for the Robolectric tests. It wipes the core's static state before and after each test,
 * then offers helpers that install fake apps and write preferences in the layout the app reads.
 * resetCore must run before a subclass uses app. It refuses to start unless the jdk.net.hosts.file
 * property is set, which points name lookups in the tests at a stub hosts file. Turning telephony
 * on here means each test starts on a device with mobile data, unless the test switches it off
 * again.
 */
package jp.co.galsalia.PackeSave;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

import app.daldelin.TelephonyCheck;
import app.daldelin.TrafficStatsStore;
import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;

/** Resets the core's process-wide state, which Robolectric keeps between tests, and installs apps. */
public abstract class CoreTestSupport {
    protected MyApplication app;

    @Before
    public void resetCore() {
        // Checked first, so a run without the build's argLine fails at once with a hint instead of
        // failing later in a lookup.
        if (System.getProperty("jdk.net.hosts.file") == null) {
            throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/hosts (pom.xml's argLine)");
        }
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Clearing before the test as well as after means statics left by anything that ran
        // earlier in this process are empty here too.
        leaveNoCoreState();
        // Screens that test for telephony show their mobile-data parts; HomePageTest switches the
        // feature off for one test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** The next test class runs in a new Application: nothing may point at this one. */
    @After
    public void leaveNoCoreState() {
        PassList.packageCache = null;
        PassList.packageIndex = null;
        PassList.packageReceiver = null;
        PassList.patternRegistry = null;
        PassList.sortedPackages = null;
        PassList.packageListeners.clear();
        PassList.passListListeners.clear();
        // Both calls run, so the country filter's state and its per-country map are each emptied.
        CountryCidrFilter.clearAll();
        CountryCidrFilter.cidrsByCountry.clear();
        CustomCidrStore.customLists = null;
        CustomCidrStore.prefs = null;
        PassRuleMap.PassRule.countryCache = null;
        EasyCountryFilterFragment.enabledCountries.clear();
        TelephonyCheck.telephonyChecked = false;
        TrafficStatsStore.saving = false;
    }

    /**
     * requestedPermissions is set only when internet is true, so an app without it has a null
     * permission array.
     */
    protected void install(String pkg, int uid, String label, boolean internet) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        if (internet) {
            pi.requestedPermissions = new String[] {"android.permission.INTERNET"};
        }
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** Stores custom country lists as the country-list editor does. */
    protected void customList(String name, String... codes) {
        // The name array holds one name, so a second call replaces the list of names and only its
        // own list is listed. commit() writes synchronously, so the values can be read straight
        // after.
        app.getSharedPreferences("custom_cidr_list_pref", Context.MODE_PRIVATE).edit()
                .putString("CUSTOM_CIDR_LIST", new JSONArray().put(name).toString())
                .putString("ITEM_" + name, new JSONArray(java.util.Arrays.asList(codes)).toString())
                .commit();
    }

    /** Stores a pass list of one app, passed whatever the screen does, as PassList saves it. */
    protected void passListOf(String pkg, int uid) {
        // Keys are suffixed with the entry's index (0 for the single entry); "_perttern_0" is the
        // key as the app spells it.
        app.getSharedPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE).edit()
                .putInt("_passlist_version", 5).putInt("_size", 1)
                .putString("_package_0", pkg).putInt("_dport_0", 0)
                .putInt("_prog_0", uid).putString("_perttern_0", "\t_SCR_ANY_\t").commit();
    }

    /**
     * Each int is cast to a byte, so 192 is stored as -64 with the same bits and ip(192, 0, 2, 1)
     * gives the four octets of 192.0.2.1.
     */
    protected static byte[] ip(int a, int b, int c, int d) {
        return new byte[] {(byte) a, (byte) b, (byte) c, (byte) d};
    }
}
