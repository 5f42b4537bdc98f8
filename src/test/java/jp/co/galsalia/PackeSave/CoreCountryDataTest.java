/*
 * Robolectric tests of the country CIDR data loaded by CountryCidrFilter.CountryDataLoader, and of
 * PassList's start-up callback that waits for it. The first test checks that a first run copies
 * the bundled asset to countries.dat dated at least five days back. A second load then fetches a
 * list from a local HTTPS stub with one request and replaces both the stored file and the ranges
 * in memory. Other tests cover the AsyncTask failure path and custom country lists that contain
 * codes with no data.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.daldelin.AsyncTask;
import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;
import stubs.CountryListServer;

/** Job 5 (country data) and the start's wait for it. */
@RunWith(AppTestRunner.class)
public class CoreCountryDataTest extends CoreTestSupport {

    /** Loads the country data as PassList.initialize does. */
    private void load() {
        // Resets the private ranges and clears earlier data, so each load starts from the same
        // state.
        CountryCidrFilter.initPrivateRanges();
        CountryCidrFilter.clearAll();
        new CountryCidrFilter.CountryDataLoader().load(app, true, null);
    }

    @Test
    public void firstRunCopiesTheShippedListAndAnOldListIsFetchedAgain() throws Exception {
        // Enables the easy country filter before loading, so the load builds range sets for its
        // enabled countries.
        app.getSharedPreferences("packesave_common_settings", 0).edit().putBoolean("_easy_country_filter", true).commit();
        load();
        File file = new File(app.getFilesDir(), "countries.dat");
        try (InputStream asset = app.getAssets().open("org/countries.dat")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The copy's modification time must lie at least five days back. The 60000 ms slack covers
        // the time between the load and this check.
        assertTrue(System.currentTimeMillis() - file.lastModified() >= 5 * 86400000L - 60000);
        // the easy filter's default countries, JP and US, get range sets
        List<String> easy = EasyCountryFilterFragment.enabledCountries;
        assertTrue(CountryCidrFilter.isInAnyCountry(easy, ip(126, 1, 2, 3)));
        assertTrue(CountryCidrFilter.isInAnyCountry(easy, ip(29, 0, 0, 1)));
        assertFalse(CountryCidrFilter.isInAnyCountry(easy, ip(36, 128, 1, 1)));
        assertTrue(CountryCidrFilter.isInAnyCountry(easy, ip(172, 16, 4, 4)));
        assertEquals("JP", CountryCidrFilter.findCountry(ip(126, 1, 2, 3)));
        assertEquals("CN", CountryCidrFilter.findCountry(ip(36, 128, 1, 1)));
        assertEquals("DE", CountryCidrFilter.findCountry(ip(53, 200, 0, 1)));

        // A two-line, tab-separated list in which each line holds a country code and then a CIDR
        // block.
        String list = "JP\t1.0.16.0/20\nUS\t8.8.8.0/24\n";
        SSLSocketFactory defaults = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (CountryListServer server = new CountryListServer(list)) {
            // Makes the stub's socket factory the process default so the loader's HTTPS connection
            // reaches it. The finally block restores the old factory for later tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
            // Clears the ranges in memory so the next load must build them again; it then makes
            // exactly one request to the stub.
            CountryCidrFilter.cidrsByCountry.clear();
            load();
            assertEquals(1, server.requests);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaults);
        }
        assertEquals(list, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        assertTrue(CountryCidrFilter.isInAnyCountry(easy, ip(8, 8, 8, 8)));
        assertFalse(CountryCidrFilter.isInAnyCountry(easy, ip(126, 1, 2, 3)));
        assertEquals("JP", CountryCidrFilter.findCountry(ip(1, 0, 16, 200)));
    }

    @Test
    public void startCallsBackOnceThePackagesAndCountryDataAreLoaded() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        // The last argument is the start-up callback. The loop idles the main looper for about ten
        // seconds at most, until the callback fires.
        new PassList(app, 100, null, null, first::incrementAndGet);
        for (int i = 0; i < 1000 && first.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, first.get());
        assertFalse(CountryCidrFilter.isCidrMapEmpty());
        // with everything loaded, the callback comes at once
        new PassList(app, 100, null, null, second::incrementAndGet);
        // The count is 1 straight after construction without idling the looper, so with everything
        // loaded the callback runs synchronously.
        assertEquals(1, second.get());
    }

    @Test
    public void backgroundWorkThatFailsEndsInOnCancelled() throws Exception {
        AtomicInteger cancels = new AtomicInteger();
        // An exception thrown in doInBackground must end in exactly one onCancelled call,
        // delivered through the main looper.
        new AsyncTask<Void, String>() {
            @Override public void onPreExecute() { }
            @Override public String doInBackground(Void input) { throw new IllegalStateException("no data"); }
            @Override public void onPostExecute(String result) { }
            @Override public void onCancelled() { cancels.incrementAndGet(); }
        }.execute(null);
        for (int i = 0; i < 500 && cancels.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, cancels.get());
    }

    @Test
    public void countryListsWithUnknownCodesStillMatchTheirOtherCodes() {
        customList("Mix", "ZZ", "JP");
        load();
        CountryCidrFilter.reloadCustomLists();
        byte[] jp = ip(126, 1, 2, 3);
        assertTrue(CountryCidrFilter.isInAnyCountry(Arrays.asList("ZZ", "JP"), jp));
        assertTrue(CountryCidrFilter.isInAnyCountry(Arrays.asList("XX", "JP"), jp));
        assertTrue(CountryCidrFilter.isInAnyCountry(Arrays.asList("XX"), ip(10, 2, 3, 4)));
    }
}
