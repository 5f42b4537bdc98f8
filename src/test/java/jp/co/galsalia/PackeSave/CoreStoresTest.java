/*
 * Robolectric tests of the app's saved stores. They cover BlockLogStore's per-uid block and pass
 * counts and their folding into a single -99999 entry when an app is uninstalled. They also cover
 * the per-uid and total traffic tables, recovery after a failed save, the telephony check, and
 * BkAgent's backup and restore of a stored time. Most tests write through one store and read back
 * through a new instance built on the same database, so they check what was actually saved.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.daldelin.BlockLogStore;
import app.daldelin.IoListDbHelper;
import app.daldelin.SortComparator;
import app.daldelin.TelephonyCheck;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TotalTrafficStore;
import app.daldelin.TrafficStatsStore;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

/** Jobs 6-8: block log, traffic stores, telephony check and backup agent. */
@RunWith(AppTestRunner.class)
public class CoreStoresTest extends CoreTestSupport {

    @Test
    public void blockLogIsSavedAndReadBackAndUninstalledAppsFoldOnce() {
        install("com.example.web", 10101, "Web", true);
        install("com.example.gone", 10102, "Gone", true);
        PassList list = new PassList(app, 100, null, null, null);
        BlockLogStore log = new BlockLogStore(app);
        BlockLogStore.UidStats web = new BlockLogStore.UidStats(10101);
        // From the counts read back, the first flag marks a block and the second a pass. Uid 10101
        // gets two blocks and one pass, and the pass is on port 443.
        web.record(443, true, false, ip(1, 1, 1, 1));
        web.record(443, false, true, ip(2, 2, 2, 2));
        web.record(80, true, false, ip(3, 3, 3, 3));
        log.put(10101, web);
        BlockLogStore.UidStats gone = new BlockLogStore.UidStats(10102);
        gone.record(443, true, false, ip(4, 4, 4, 4));
        gone.record(443, true, false, ip(4, 4, 4, 5));
        log.put(10102, gone);
        log.dirty = true;
        log.save();

        BlockLogStore read = new BlockLogStore(app);
        assertEquals(2, read.get(10101).totals.blocked);
        assertEquals(1, read.get(10101).totals.passed);
        assertEquals(1, read.get(10101).get(443).passed);
        assertEquals("3.3.3.3,2.2.2.2,1.1.1.1", read.get(10101).totals.toIpList());

        shadowOf(app.getPackageManager()).removePackage("com.example.gone");
        // Once the package is gone and the cache is rebuilt, the first new store folds the gone
        // uid's two blocks into -99999. The second store reads the result, and a count of 2 rather
        // than 4 shows the fold happened once.
        list.rebuildCache();
        new BlockLogStore(app);
        BlockLogStore later = new BlockLogStore(app);
        assertEquals(2, later.get(-99999).totals.blocked);
        assertEquals(2, later.get(-99999).get(443).blocked);
        assertEquals("3.3.3.3,2.2.2.2,1.1.1.1", later.get(10101).totals.toIpList());
    }

    @Test
    public void theInternetEntryOfAStoredLogIsSavedAgain() {
        new BlockLogStore(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("packesave_blocklog.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // A row with an empty package and port -1 holding 3 blocks is read back as uid 0's totals.
        // One more record must save as 4, not replace or duplicate the row.
        db.execSQL("insert into blocklog_2 (package, port, block, pass, ip_list) values ('', -1, 3, 0, '')");
        db.close();
        BlockLogStore log = new BlockLogStore(app);
        log.get(0).record(53, true, false, ip(8, 8, 8, 8));
        log.dirty = true;
        log.save();
        assertEquals(4, new BlockLogStore(app).get(0).totals.blocked);
    }

    @Test
    public void entriesWithNoActivityTimeSortAsEqualAndAfterTheOthers() {
        BlockLogStore.UidStats first = new BlockLogStore.UidStats(10101), second = new BlockLogStore.UidStats(10102);
        // Two entries with no recorded activity compare as 0 in either order. Once second has a
        // record, comparing first against it gives 1, so the empty entry sorts after it.
        assertEquals(0, SortComparator.BY_LAST_ACTIVITY.compare(first, second));
        assertEquals(0, SortComparator.BY_LAST_LOG.compare(second, first));
        second.record(443, true, false, ip(1, 1, 1, 1));
        assertEquals(1, SortComparator.BY_LAST_LOG.compare(first, second));
    }

    @Test
    public void anUninstallKeepsTheBlockLogOfEveryInstalledApp() throws Exception {
        // A hundred apps, uids 10300 to 10399, each get one block, and uid 10300 gets a second
        // one.
        for (int uid = 10300; uid < 10400; uid++) {
            install("com.example.app" + uid, uid, "App" + uid, true);
        }
        // the wait screen builds the catalogue first, with its callback
        AtomicInteger ready = new AtomicInteger();
        new PassList(app, 100, null, null, ready::incrementAndGet);
        for (int i = 0; i < 1000 && ready.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        NetBlockerService service = Robolectric.buildService(NetBlockerService.class).create().get();
        for (int uid = 10300; uid < 10400; uid++) {
            BlockLogStore.UidStats stats = new BlockLogStore.UidStats(uid);
            stats.record(443, true, false, ip(1, 1, 1, 1));
            service.blockLog.put(uid, stats);
        }
        service.blockLog.get(10300).record(443, true, false, ip(1, 1, 1, 2));
        service.blockLog.dirty = true;
        service.blockLog.save();

        // a scan on another thread is held until the broadcast has been handled
        CountDownLatch handled = new CountDownLatch(1);
        // The await has a zero timeout on the main thread. Only a clear on another thread waits
        // for the latch, and for at most five seconds.
        PassList.packageIndex = new HashMap<String, PassList.PackageEntry>() {
            @Override
            public void clear() {
                try {
                    handled.await(Looper.getMainLooper().isCurrentThread() ? 0 : 5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                super.clear();
            }
        };
        shadowOf(app.getPackageManager()).removePackage("com.example.app10300");
        // The broadcast must fold only uid 10300's two blocks into -99999 and keep the other 99
        // apps' entries. Those 99 plus the folded entry give a size of 100.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.app10300")));
        shadowOf(Looper.getMainLooper()).idle();
        handled.countDown();
        BlockLogStore read = new BlockLogStore(app);
        for (int uid = 10301; uid < 10400; uid++) {
            assertEquals(1, read.get(uid).totals.blocked);
        }
        assertEquals(2, read.get(-99999).totals.blocked);
        assertEquals(100, read.size());
    }

    @Test
    public void trafficIsSavedAndLoadedPerUidAndInTotals() throws Exception {
        install("com.example.web", 10101, "Web", true);
        new PassList(app, 100, null, null, null);
        IoListDbHelper perUid = new IoListDbHelper(app);
        // The six counters after the uid add up to the total: 100 + 200 + 300 + 400 = 1000, with
        // 400 read back as write3g. For uid -1, 5 + 6 = 11.
        perUid.put(10101, new TrafficStatsStore.TrafficCounters(10101, 0, 0, 100, 200, 300, 400, true));
        perUid.put(-1, new TrafficStatsStore.TrafficCounters(-1, 0, 0, 0, 0, 5, 6, true));
        perUid.dirty = true;
        perUid.save();
        IoListDbHelper loaded = new IoListDbHelper(app);
        assertEquals(1000, loaded.get(10101).total());
        assertEquals(400, loaded.get(10101).write3g);
        assertEquals(11, loaded.get(-1).total());

        // clearing the session statistics merges them into the totals: a new entry, then an added one
        NetBlockerService service = Robolectric.buildService(NetBlockerService.class).create().get();
        // Each merge adds the session counts to the totals. The first creates uid 10101's entry at
        // 1000, and the second brings it to 2000.
        service.binder.mergeUidTraffic();
        assertEquals(1000, new TotalTrafficStore(app).get(10101).total());
        service.binder.mergeUidTraffic();
        assertEquals(2000, new TotalTrafficStore(app).get(10101).total());
    }

    @Test
    public void trafficOfAUidGoneFromTheReadingIsNotCountedAgain() {
        TetherTrafficCounter store = new TetherTrafficCounter(app, null, "system_io_list_new.db", true);
        // the last reading had the mobile total, the current one has not
        store.counters = new ConcurrentHashMap<>();
        // With this entry's final flag false, saving leaves no entry for -1 in the store.
        store.counters.put(-1, new TrafficStatsStore.TrafficCounters(-1, 0, 0, 0, 0, 500, 600, false));
        store.save();
        assertNull(store.get(-1));
    }

    @Test
    public void aFailedSaveDoesNotStopLaterSaves() {
        IoListDbHelper store = new IoListDbHelper(app);
        store.put(-2, new TrafficStatsStore.TrafficCounters(-2, 0, 0, 1, 2, 0, 0, true));
        store.dirty = true;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("packesave_io_list.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping io_record makes the next save on the old helper throw SQLException.
        db.execSQL("drop table io_record");
        db.close();
        assertThrows(SQLException.class, store::save);

        // A fresh helper on the same file must still be able to save. The read-back total is 1 + 2
        // = 3.
        IoListDbHelper again = new IoListDbHelper(app);
        again.put(-2, new TrafficStatsStore.TrafficCounters(-2, 0, 0, 1, 2, 0, 0, true));
        again.dirty = true;
        again.save();
        assertEquals(3, new IoListDbHelper(app).get(-2).total());
    }

    @Test
    public void telephonyCheckUsesTheFeatureOrTheSimState() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // No telephony feature and an unknown SIM state make the check report no telephony, and
        // PassRuleMap then holds only its Wi-Fi preset.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        TelephonyCheck.checkTelephony(app);
        assertFalse(TelephonyCheck.telephonySupported);
        assertEquals("the Wi-Fi preset alone", 1, new PassRuleMap().size());

        // Resetting telephonyChecked makes the next call run the check again. An absent SIM alone
        // is enough to report telephony and store SUPPORT_TELEPHONY.
        TelephonyCheck.telephonyChecked = false;
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        TelephonyCheck.checkTelephony(app);
        assertTrue(TelephonyCheck.telephonySupported);
        assertTrue(app.getSharedPreferences("common_settings", Context.MODE_PRIVATE).getBoolean("SUPPORT_TELEPHONY", false));
    }

    @Test
    public void backupAgentWritesTheDateAndRestoresIt() throws Exception {
        File dir = app.getCacheDir();
        File oldState = new File(dir, "old"), newState = new File(dir, "new"), restoredState = new File(dir, "restored");
        // The old state file exists but is empty.
        oldState.createNewFile();
        BkAgent agent = BackupAgentController.of(new BkAgent()).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The backup must write a single entity keyed Date holding a long, and write the same long
        // to the new state file.
        agent.onBackup(open(oldState), out, open(newState));
        ShadowBackupDataOutput shadow = Shadow.extract(out);
        assertEquals(1, shadow.getEntities().size());
        BackupDataEntity date = shadow.getEntities().get(0);
        assertEquals("Date", date.key());
        long time = new DataInputStream(new ByteArrayInputStream(date.data())).readLong();
        try (DataInputStream state = new DataInputStream(new FileInputStream(newState))) {
            assertEquals(time, state.readLong());
        }

        BkAgent restoring = BackupAgentController.of(new BkAgent()).create().get();
        // Restoring that entity must store the long in common_settings under _data0_.
        restoring.onRestore(BackupDataInputBuilder.newBuilder().addEntity(date).build(), 1, open(restoredState));
        assertEquals(time, app.getSharedPreferences("common_settings", Context.MODE_PRIVATE).getLong("_data0_", 0));
    }

    private static ParcelFileDescriptor open(File file) throws Exception {
        // The create flag means the state files need not exist beforehand.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
