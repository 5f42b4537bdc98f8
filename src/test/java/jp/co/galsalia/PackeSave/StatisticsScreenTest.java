/*
 * Checks the traffic statistics screens end to end on a Robolectric run with the TUN stub.
 * openStatistics installs two apps, seeds the service's session counters (uidTrafficDb) and total
 * counters (trafficDb), and opens the session page. The all-traffic switch sets a shared
 * preference and swaps the session and total pages. Each page's clear button empties its own store
 * after a confirmation. A long press on a row opens a popup whose first entry depends on whether
 * the app is in the pass list.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.daldelin.TrafficStatsStore.TrafficCounters;
import jp.co.galsalia.PackeSave.UI.StatisticsIOFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsTotalIOFragment;
import stubs.TunDevice;

/**
 * The traffic statistics (issue 8, jobs 3 and 4). Below API 23 the blocked-apps strip's statistics
 * icon opens them through navigateTo; from 23 on it offers the system's data usage instead, so the
 * tests take the strip's call.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class})
public class StatisticsScreenTest extends LogStatsScreens {
    // Both uids lie above 10000, Android's first application uid, so they count as ordinary apps;
    // uid 1000 later is the system uid.
    static final int MAIL = 10201, MAPS = 10202;

    StatisticsIOFragment openStatistics() {
        install("com.example.mail", MAIL, "Mail");
        install("com.example.maps", MAPS, "Maps");
        openMainScreen();
        // this session: Mail 3 KB mobile and 1 KB Wi-Fi; the totals hold 10 KB of Maps on Wi-Fi
        service.get().uidTrafficDb.put(MAIL, new TrafficCounters(MAIL, 0, 0, 1000, 24, 2048, 1000, true));
        service.get().trafficDb.put(MAPS, new TrafficCounters(MAPS, 0, 0, 10240, 0, 0, 0, true));
        // The statistics page is opened with navigateTo directly, so the test does not depend on
        // the API level.
        activity.navigateTo(StatisticsIOFragment.class, 0);
        idle();
        StatisticsIOFragment io = fragment(R.id.statistics_io_page);
        assertFalse(io.isHidden());
        return io;
    }

    @Test
    public void sessionAndTotalTrafficSwapAndClear() {
        StatisticsIOFragment io = openStatistics();
        assertEquals(1, rows(io, R.id.io_listview));
        View row = row(io, R.id.io_listview, 0);
        assertEquals("Mail", text(row, R.id.application));
        assertEquals("3 KB", text(row, R.id.io_3g_record));
        assertEquals("1 KB", text(row, R.id.io_wifi_record));

        click(io, R.id.all_traffic_switch);
        assertTrue(activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .getBoolean("_monitor_all_data_usage", false));
        StatisticsTotalIOFragment total = fragment(R.id.statistics_total_io_page);
        assertTrue(io.isHidden());
        assertFalse(total.isHidden());
        assertTrue(((SwitchCompat) total.requireView().findViewById(R.id.all_traffic_switch)).isChecked());
        // Two rows, though trafficDb holds only Maps: after the clear below one row is left, so
        // this list draws on more than trafficDb.
        assertEquals(2, rows(total, R.id.total_io_listview));
        assertEquals("Maps", text(row(total, R.id.total_io_listview, 0), R.id.application));
        assertEquals("10 KB", text(row(total, R.id.total_io_listview, 0), R.id.io_wifi_record));

        // The clear asks first, and ok() confirms the dialog before trafficDb is checked.
        click(total, R.id.statisticsClearButton);
        ok();
        assertTrue(service.get().trafficDb.isEmpty());
        assertEquals(1, rows(total, R.id.total_io_listview));

        // Switching back must show the same session fragment object again, not a new one.
        click(total, R.id.all_traffic_switch);
        assertFalse(io.isHidden());
        click(io, R.id.statisticsClearButton);
        ok();
        assertTrue(service.get().uidTrafficDb.isEmpty());
        assertEquals(0, rows(io, R.id.io_listview));
    }

    ListAdapter deleteMenu(StatisticsIOFragment io, int position) {
        longPress(io, R.id.io_listview, position);
        return io.popupWindow.getListView().getAdapter();
    }

    @Test
    public void longPressDeletesTheAppFromItsList() {
        StatisticsIOFragment io = openStatistics();
        PassList list = activity.getAppFilter();
        // The app gets a list entry first, so the long press offers the enabled normal delete
        // entry.
        list.add(new PassList.PassEntry(0, MAIL, "\t_SCR_ON_\t"));
        ListAdapter menu = deleteMenu(io, 0);
        assertEquals(app.getString(R.string.application_delete_menu_nomal), menu.getItem(0));
        assertTrue(menu.isEnabled(0));
        // The popup item click is followed by idle() so its confirmation dialog exists when ok()
        // confirms it.
        io.popupWindow.performItemClick(0);
        idle();
        ok();
        assertTrue(list.findEntries("\t_SCR_ON_\t").isEmpty());

        // no longer in a list: the entry is disabled
        menu = deleteMenu(io, 0);
        assertEquals(app.getString(R.string.application_delete_menu_already), menu.getItem(0));
        assertFalse(menu.isEnabled(0));
        // a system app is never in a list: its entry is disabled
        service.get().uidTrafficDb.put(1000, new TrafficCounters(1000, 0, 0, 100, 0, 0, 0, true));
        // Counters put directly into the store appear only after this refresh; the system app's
        // row then follows Mail at position 1.
        io.refreshStatistics();
        menu = deleteMenu(io, 1);
        assertEquals(app.getString(R.string.application_delete_menu_disable), menu.getItem(0));
        assertFalse(menu.isEnabled(0));
    }
}
