/*
 * Tests the block log page reached from the home page's blocked-apps strip. openLog loads the
 * country data, records three connections for uid MAIL in the service's block log and taps the
 * strip to show the LogFragment. The tests then check the row's counts and last address and clear
 * the log. They also use the long-press popup menu to move the app from one pass-list pattern to
 * another, and check the case where the target pattern is at the unlicensed limit.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.daldelin.BlockLogStore;
import jp.co.galsalia.PackeSave.UI.BlockListFragment;
import jp.co.galsalia.PackeSave.UI.LogFragment;
import stubs.TunDevice;

/** The block log (issue 8, jobs 1 and 2), reached from the blocked-apps strip of the home page. */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class})
public class BlockLogScreenTest extends LogStatsScreens {
    // Uid given to the installed mail app; it is the key of the block log entry and of the pass
    // entries.
    static final int MAIL = 10201;
    // Pattern keys of the screen-on and Wi-Fi presets, used to place the app's pass entry and to
    // count entries after a move.
    static final String SCREEN_ON = "\t_SCR_ON_\t", WIFI = "\t_WIFI_ANY_\t";

    // Returns the visible log page with one app in it: uid MAIL, with two blocked and one passed
    // connection.
    LogFragment openLog() {
        // The country data must be loaded before the page is drawn so the row can add "(JP)" to
        // 126.1.2.3.
        new CountryCidrFilter.CountryDataLoader().load(app, true, null);
        openMainScreen();
        BlockLogStore.UidStats mail = new BlockLogStore.UidStats(MAIL);
        // With the second flag true and the third false, a connection counts as blocked. The two
        // calls make block_count "2", and the passed call below makes pass_count "1".
        mail.record(443, true, false, new byte[] {126, 1, 2, 3});
        mail.record(443, true, false, new byte[] {126, 1, 2, 3});
        mail.record(80, false, true, new byte[] {(byte) 192, 0, 2, 1});
        service.get().blockLog.put(MAIL, mail);
        // Tapping the strip's image switches to the log page; the assert checks that the page is
        // no longer hidden.
        BlockListFragment strip = fragment(R.id.home_block_list);
        click(strip, R.id.imageView1);
        LogFragment log = fragment(R.id.log_page);
        assertFalse(log.isHidden());
        return log;
    }

    @Test
    public void logShowsCountsAddressesAndClears() {
        install("com.example.mail", MAIL, "Mail");
        LogFragment log = openLog();
        assertEquals(1, rows(log, R.id.log_listview));
        android.view.View row = row(log, R.id.log_listview, 0);
        assertEquals("Mail", text(row, R.id.application));
        // The counts show as text: 2 blocks on port 443 and 1 pass on port 80, summed over the
        // app's ports.
        assertEquals("2", text(row, R.id.block_count));
        assertEquals("1", text(row, R.id.pass_count));
        assertEquals("126.1.2.3(JP)", text(row, R.id.last_block_ip));
        assertFalse(text(row, R.id.last_block_time).isEmpty());

        // Clearing asks for confirmation. Only after ok() accepts it are both the service's store
        // and the list checked as empty.
        click(log, R.id.logClearButton);
        ok();
        assertTrue(service.get().blockLog.isEmpty());
        assertEquals(0, rows(log, R.id.log_listview));
    }

    // Long-presses the first row and returns the popup's adapter, whose items are the patterns the
    // app can be moved to.
    ListAdapter moveMenu(LogFragment log) {
        longPress(log, R.id.log_listview, 0);
        return log.popupWindow.getListView().getAdapter();
    }

    @Test
    public void longPressMovesTheAppToAnotherList() {
        install("com.example.mail", MAIL, "Mail");
        LogFragment log = openLog();
        PassList list = activity.getAppFilter();
        // The app gets a screen-on entry and the list is saved, so the menu has a current pattern
        // to move the app from.
        list.add(new PassList.PassEntry(0, MAIL, SCREEN_ON));
        list.savePassList();
        ListAdapter menu = moveMenu(log);
        // The menu holds three patterns. With the entry in SCREEN_ON, item 1 is disabled and item
        // 0 is enabled.
        assertEquals(3, menu.getCount());
        assertTrue(menu.isEnabled(0));
        assertFalse(menu.isEnabled(1));
        // Item 2 is the Wi-Fi pattern. After idle() runs the posted work, the single entry has
        // moved from SCREEN_ON to WIFI.
        log.popupWindow.performItemClick(2);
        idle();
        assertEquals(1, list.findEntries(WIFI).size());
        assertTrue(list.findEntries(SCREEN_ON).isEmpty());
    }

    // Fills WIFI with ten other apps' entries and then tries to move MAIL there.
    @Test
    public void unlicensedMoveAtTheLimitKeepsTheApp() {
        install("com.example.mail", MAIL, "Mail");
        for (int i = 0; i < 10; i++) {
            install("com.example.app" + i, 10300 + i, "App " + i);
        }
        LogFragment log = openLog();
        PassList list = activity.getAppFilter();
        list.add(new PassList.PassEntry(0, MAIL, SCREEN_ON));
        for (int i = 0; i < 10; i++) {
            list.add(new PassList.PassEntry(0, 10300 + i, WIFI));
        }
        list.savePassList();
        moveMenu(log);
        log.popupWindow.performItemClick(2);
        idle();
        // The move is refused with the add-count-limit dialog, and both counts stay as they were:
        // 1 in SCREEN_ON and still 10 in WIFI.
        assertEquals(app.getString(R.string.add_count_limit_text),
                ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, list.findEntries(SCREEN_ON).size());
        assertEquals(10, list.findEntries(WIFI).size());
    }
}
