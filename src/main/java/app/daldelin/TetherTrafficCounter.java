/*
 * Counts per-UID network bytes from native per-UID I/O readings and adds the growth into the
 * inherited store of totals, which the code uses as a map from UID to TrafficCounters. The
 * constructor probes once per process whether readings include other apps. save() reads current
 * values, subtracts the last snapshot held in counters, keeps system UIDs and UIDs in the
 * service's app list, adds the result to the totals and calls the parent save. Tether and hotspot
 * bytes, read under UIDs -1 and -2, are also measured from a baseline taken when tethering turns
 * on to a reading when it turns off or at a save, and added under keys -11 and -12. The receiver
 * set up by registerTetherReceiver() opens and closes those periods.
 */
package app.daldelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.galsalia.NativeFuncs;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

public class TetherTrafficCounter extends TrafficStatsStore {
    /**
     * Set after the first constructor runs, whatever the probe finds or the SDK level, so the
     * native probe happens at most once per process.
     */
    public static boolean initialized;

    /**
     * True only when the probe saw a UID above 0 other than this app's. It gates every native read
     * and the receiver calls; above O_MR1 it stays false, so readUidStats() leaves its map
     * unchanged.
     */
    public static boolean trafficSupported;

    /**
     * Last tethering state seen by the receiver; lets it act only on OFF->ON and ON->OFF changes
     * and ignore repeated broadcasts with the same state.
     */
    public boolean tetheringActive;
    public TetherStateReceiver tetherReceiver;

    /**
     * May be null; save() then counts every UID instead of filtering by the app list.
     */
    public final NetBlockerService service;

    /**
     * Raw per-UID readings from the last snapshot or save(); save() subtracts them from new
     * readings to get growth. Null until snapshotCounters() first runs, and several methods test
     * for null to know no snapshot exists yet.
     */
    public ConcurrentHashMap<Integer, TrafficCounters> counters = null;

    // Tether readings taken when tethering started, keyed -11 (tether) and -12 (hotspot)
    public ConcurrentHashMap<Integer, TrafficCounters> tetherBaseline = null;

    public TetherTrafficCounter(Context context, NetBlockerService service, String fileName, boolean load) {
        super(context, fileName, load);

        tetheringActive = false;
        tetherReceiver = null;
        this.service = service;

        if (!initialized) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                NativeFuncs.startup();

                // The count from readUidIoBytes() and the fill by getUidIoBytes() run under one
                // hold of NativeFuncs.lock, so no other reader using that lock runs between them.
                synchronized (NativeFuncs.lock) {
                    int ret = NativeFuncs.readUidIoBytes();

                    if (ret > 0) {
                        int[] uidArray = new int[ret];
                        long[] read3gBytesArray = new long[ret];
                        long[] write3gBytesArray = new long[ret];
                        long[] readWifiBytesArray = new long[ret];
                        long[] writeWifiBytesArray = new long[ret];

                        // The returned count is not used here; all ret slots are scanned, and any
                        // slot left with UID 0 is skipped by the test below.
                        NativeFuncs.getUidIoBytes(ret, uidArray, read3gBytesArray, write3gBytesArray, readWifiBytesArray, writeWifiBytesArray);
                        int myUid = android.os.Process.myUid();

                        for (int i = 0; i < ret; ++i) {
                            if (uidArray[i] <= 0 || uidArray[i] == myUid)
                                continue;

                            // Other UID found! Tether counting is supported
                            trafficSupported = true;
                            break;
                        }
                    }
                }
            }

            initialized = true;
        }
    }

    /**
     * After the parent reset, the snapshot is retaken so the next save() counts only traffic from
     * now on rather than growth since the old snapshot.
     */
    @Override
    public synchronized void reset() {
        super.reset();

        snapshotCounters();
    }

    @Override
    public synchronized void save() {
        // On a fresh instance the snapshot is taken here, so the deltas below are close to zero
        // and traffic before this point is not counted.
        if (counters == null)
            snapshotCounters();

        boolean changed = false;

        // An open tether period is closed and its bytes added, then a new baseline starts at once,
        // so tethering that stays on keeps being counted at each save instead of only when it
        // ends.
        if (tetherBaseline != null) {
            changed = applyTetherBaseline();

            captureTetherBaseline();
        }

        // deltas gets the current cumulative readings of all UIDs, negative ones included; it
        // holds growth only after subtractCounters() runs.
        ConcurrentHashMap<Integer, TrafficCounters> deltas = new ConcurrentHashMap<>();
        readUidStats(deltas, false);

        // The copies are needed because subtractCounters() changes the objects in deltas in place.
        ConcurrentHashMap<Integer, TrafficCounters> originals = new ConcurrentHashMap<>();
        // Copy the current readings, they become the next snapshot
        for (Map.Entry<Integer, TrafficCounters> item : deltas.entrySet()) {
            originals.put(item.getKey(), new TrafficCounters(item.getValue()));
        }

        // Calculate the consumed counters and update the snapshot
        subtractCounters(deltas, counters);

        // The snapshot is replaced, not merged, so a UID missing from this reading drops out of
        // it, and if it reappears later its full reading counts as growth.
        counters.clear();
        counters.putAll(originals);

        // Done with 'originals' ==> release memory
        originals.clear();

        // Update TrafficCounters for each user and the system UID with the latest numbers
        for (int uid : deltas.keySet()) {
            // Only system UIDs and apps in the NetBlocker app list are counted
            if (service != null) {
                // UIDs below 10000 include 0, into which readUidStats() folds all system UIDs, and
                // the negative tether UIDs, so these are always kept.
                boolean listed = uid < 10000;
                if (!listed && service.tcpAppList != null) {
                    // The app list is scanned linearly while holding service.lock, stopping at the
                    // first entry with a matching uid.
                    synchronized (service.lock) {
                        for (NetBlockerService.AppEntry app : service.tcpAppList) {
                            if (app.uid == uid) {
                                listed = true;
                                break;
                            }
                        }
                    }
                }
                if (!listed) {
                    continue;
                }
            }

            TrafficCounters delta = deltas.get(uid);
            TrafficCounters counts = get(uid);
            if (delta == null)
                continue;

            // Only growth in some field touches the totals, so all-zero deltas, such as those
            // subtractCounters() adds for vanished UIDs, create no entry and do not mark a change.
            // Example: delta readWifi 300 on a total of 1000 gives 1300.
            if (delta.read3g > 0 || delta.write3g > 0 || delta.readWifi > 0 || delta.writeWifi > 0) {
                if (counts == null) {
                    put(uid, new TrafficCounters(uid, 0, 0, delta.readWifi, delta.writeWifi, delta.read3g, delta.write3g, true));
                } else {
                    counts.readWifi += delta.readWifi;
                    counts.writeWifi += delta.writeWifi;
                    counts.read3g += delta.read3g;
                    counts.write3g += delta.write3g;
                    counts.changed = true;
                }
                changed = true;
            }
        }

        // A grown total or tether amount marks the store dirty; the store writes whatever is dirty,
        // such as a merge the service or load() made.
        if (changed) {
            dirty = true;
        }
        // The parent save runs on every call, whether or not anything grew.
        super.save();

        deltas.clear();
    }

    /**
     * Adds each byte field of counters into the matching entry of dest and marks it changed; a UID
     * only in counters gets a new entry copying its four byte fields. Entries change in place, so
     * passing the store itself as dest updates the totals directly. Example: dest readWifi 1300
     * plus counters readWifi 500 gives 1800.
     */
    public final void addCounters(ConcurrentHashMap<Integer, TrafficCounters> dest,
                                  ConcurrentHashMap<Integer, TrafficCounters> counters) {

        // For each UID
        for (int uid : dest.keySet()) {
            TrafficCounters src = counters.get(uid);
            if (src == null)
                continue;

            TrafficCounters dst = dest.get(uid);
            if (dst == null)
                continue;

            dst.read3g += src.read3g;
            dst.write3g += src.write3g;
            dst.readWifi += src.readWifi;
            dst.writeWifi += src.writeWifi;

            // Update changed flag
            dst.changed = true;
        }

        // Add new UIDs
        for (int uid : counters.keySet()) {
            // Breaking out of the labelled block and continue both move on to the next UID; only
            // UIDs absent from dest reach the put.
            does_not_exist:
            {
                TrafficCounters dst = dest.get(uid);
                if (dst != null)
                    break does_not_exist;

                TrafficCounters src = counters.get(uid);
                if (src == null)
                    continue;

                dest.put(uid, new TrafficCounters(uid, 0, 0, src.readWifi, src.writeWifi, src.read3g, src.write3g, true));
            }
        }
    }

    /**
     * Subtracts counters from dest field by field and clamps each result at 0. UIDs only in
     * counters are no longer read, so they are added to dest with no growth.
     */
    public final void subtractCounters(ConcurrentHashMap<Integer, TrafficCounters> dest,
                                       ConcurrentHashMap<Integer, TrafficCounters> counters) {
        // For each UID
        for (int uid : dest.keySet()) {
            TrafficCounters src = counters.get(uid);
            if (src == null)
                continue;

            TrafficCounters dst = dest.get(uid);
            if (dst == null)
                continue;

            // Each field is clamped at 0, so a reading below the snapshot counts as no growth
            // instead of negative bytes. Example: 800 now against 1000 in the snapshot gives 0.
            dst.read3g -= src.read3g;
            if (dst.read3g < 0) dst.read3g = 0;
            dst.write3g -= src.write3g;
            if (dst.write3g < 0) dst.write3g = 0;
            dst.readWifi -= src.readWifi;
            if (dst.readWifi < 0) dst.readWifi = 0;
            dst.writeWifi -= src.writeWifi;
            if (dst.writeWifi < 0) dst.writeWifi = 0;
        }

        // Add new UIDs
        for (int uid : counters.keySet()) {
            does_not_exist:
            {
                TrafficCounters dst = dest.get(uid);
                if (dst != null)
                    break does_not_exist;

                TrafficCounters src = counters.get(uid);
                if (src == null)
                    continue;

                dest.put(uid, new TrafficCounters(uid, 0, 0, 0, 0, 0, 0, true));
            }
        }
    }

    /**
     * Closes the open tether period: for UIDs -1 and -2 in a negative-UID reading it turns the
     * baseline under -11 or -12 into growth since the baseline, adds that into the store, drops
     * the baseline and returns whether any field grew. With no snapshot or no baseline it does
     * nothing and returns false.
     */
    public final synchronized boolean applyTetherBaseline() {
        if (counters == null || tetherBaseline == null)
            return false;

        boolean changed = false;

        ConcurrentHashMap<Integer, TrafficCounters> deltas = new ConcurrentHashMap<>();
        readUidStats(deltas, true);

        // For each UID
        for (int uid : deltas.keySet()) {
            TrafficCounters delta = deltas.get(uid);
            TrafficCounters base;

            switch (uid) {
                case -1:
                    // Tether traffic
                    base = tetherBaseline.get(-11);
                    break;
                case -2:
                    // Hotspot traffic
                    base = tetherBaseline.get(-12);
                    break;
                default:
                    continue;
            }

            // With no baseline for this UID, the whole current reading counts as the period's
            // traffic; uid - 10 maps -1 to -11 and -2 to -12.
            if (base == null) {
                if (delta == null)
                    continue;

                delta.changed = true;
                tetherBaseline.put(uid - 10, new TrafficCounters(delta));
                changed = true;
            } else {
                if (delta != null) {
                    // The baseline object is overwritten with current minus baseline. Example:
                    // baseline readWifi 1000 and current 1500 give 500; current 900 gives -100,
                    // which the clamp below turns into 0.
                    base.read3g = delta.read3g - base.read3g;
                    base.write3g = delta.write3g - base.write3g;
                    base.readWifi = delta.readWifi - base.readWifi;
                    base.writeWifi = delta.writeWifi - base.writeWifi;
                }

                if (base.read3g <= 0) {
                    base.read3g = 0;
                } else {
                    changed = true;
                }
                if (base.write3g <= 0) {
                    base.write3g = 0;
                } else {
                    changed = true;
                }
                if (base.readWifi <= 0) {
                    base.readWifi = 0;
                } else {
                    changed = true;
                }
                if (base.writeWifi <= 0) {
                    base.writeWifi = 0;
                } else {
                    changed = true;
                }
            }
        }

        // Add the tether traffic to the stored totals
        if (changed)
            addCounters(this, tetherBaseline);

        // Clean up results
        tetherBaseline.clear();
        deltas.clear();
        // Null marks that no period is open, which save() and the receiver test before closing
        // one.
        tetherBaseline = null;

        return changed;
    }


    /**
     * Starts a tether period by replacing any baseline with copies of the current -1 and -2
     * readings under -11 and -12. When neither UID is read, the baseline is an empty non-null map,
     * and closing it later adds nothing and returns false.
     */
    public final synchronized void captureTetherBaseline() {
        tetherBaseline = new ConcurrentHashMap<>();

        ConcurrentHashMap<Integer, TrafficCounters> deltas = new ConcurrentHashMap<>();
        readUidStats(deltas, true);
        tetherBaseline.clear();

        // For each UID
        for (int uid : deltas.keySet()) {
            TrafficCounters delta = deltas.get(uid);
            if (delta == null)
                continue;

            switch (uid) {
                case -1:
                    // Tether tx/rx
                    tetherBaseline.put(-11, new TrafficCounters(delta));
                    break;
                case -2:
                    // Hotspot tx/rx
                    tetherBaseline.put(-12, new TrafficCounters(delta));
                default:
            }
        }
    }

    /**
     * Adds current cumulative native readings into dest, summing into existing entries rather than
     * replacing them. With negative true only UIDs below 0 are kept; otherwise all are, with 1 to
     * 9999 folded into key 0. Example: UID 1000 with readWifi 200 and UID 1001 with readWifi 50
     * give key 0 with readWifi 250.
     */
    public final void readUidStats(ConcurrentHashMap<Integer, TrafficCounters> dest, boolean negative) {
        if (!trafficSupported)
            return;

        NativeFuncs.startup();

        synchronized (NativeFuncs.lock) {
            int ret = NativeFuncs.readUidIoBytes();

            if (ret > 0) {
                int[] uidArray = new int[ret];
                long[] read3gBytesArray = new long[ret];
                long[] write3gBytesArray = new long[ret];
                long[] readWifiBytesArray = new long[ret];
                long[] writeWifiBytesArray = new long[ret];

                int count = NativeFuncs.getUidIoBytes(ret, uidArray, read3gBytesArray, write3gBytesArray, readWifiBytesArray, writeWifiBytesArray);
                // If the fill reports fewer entries than the count, only that many slots are read.
                if (count < ret) {
                    DebugLog.log(true, this, "readSystemBytes,count is changed.");
                    ret = count;
                }

                try {
                    for (int j = 0; j < ret; ++j) {
                        int uid = uidArray[j];
                        if (negative && uid >= 0)
                            continue;

                        // UIDs below 10000 are merged into the system UID
                        if (uid < 10000 && uid > 0) {
                            uid = 0;
                        }

                        long readBytes = readWifiBytesArray[j];
                        long writeBytes = writeWifiBytesArray[j];
                        long read3gBytes = read3gBytesArray[j];
                        long write3gBytes = write3gBytesArray[j];

                        TrafficCounters counts = dest.get(uid);
                        if (counts != null) {
                            counts.read3g += read3gBytes;
                            counts.write3g += write3gBytes;
                            counts.readWifi += readBytes;
                            counts.writeWifi += writeBytes;
                            counts.changed = true;
                        } else {
                            dest.put(uid, new TrafficCounters(uid, 0, 0, readBytes, writeBytes, read3gBytes, write3gBytes, true));
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // On an index error the loop stops; entries already added stay in dest.
                    DebugLog.log(true, this, "readSystemBytes,ArrayIndexOutOfBoundsException =" + e);
                }
            }
        }
    }

    /**
     * Replaces the snapshot with current readings of all UIDs, reusing the same map once created;
     * without support it stays empty but non-null.
     */
    public final synchronized void snapshotCounters() {
        if (counters == null) counters = new ConcurrentHashMap<>();

        counters.clear();

        readUidStats(counters, false);
    }

    /**
     * Registers the receiver once, on the application context, and only when supported; the
     * snapshot is retaken on every call, so traffic between the last save and this call is not
     * counted.
     */
    public void registerTetherReceiver() {
        if (trafficSupported && tetherReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            tetherReceiver = new TetherStateReceiver();
            context.getApplicationContext().registerReceiver(tetherReceiver, filter);
        }
        snapshotCounters();
    }


    /**
     * Failures are only logged, and tetherReceiver is cleared even when unregistering threw or the
     * application context was null, so a later register call registers anew. An open tether period
     * stays open.
     */
    public void unregisterTetherReceiver() {
        if (!trafficSupported)
            return;

        if (tetherReceiver != null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                try {
                    applicationContext.unregisterReceiver(tetherReceiver);
                } catch (IllegalArgumentException ignored) {
                    DebugLog.log(true, this, "unregisterReceiver failed.");
                } catch (Exception e) {
                    DebugLog.log(true, this, "Exception failed. e=" + e);
                }
            }
            tetherReceiver = null;
        }
    }

    /**
     * An inner class, so it reads and changes the enclosing counter's state directly, including
     * tetheringActive and tetherBaseline.
     */
    public class TetherStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final ArrayList<String> activeTetherInterfaces;
            final String action = intent.getAction();

            if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
                activeTetherInterfaces = intent.getStringArrayListExtra("activeArray");

                // A non-empty activeArray extra means some interface is tethered; a missing or
                // empty one means tethering is off.
                if (activeTetherInterfaces != null && activeTetherInterfaces.size() > 0) {
                    if (tetheringActive != true) {
                        tetheringActive = true;

                        // applyTetherBaseline() does nothing while counters is null, so the
                        // snapshot must exist before a period starts or the period could not be
                        // closed.
                        if (counters == null) snapshotCounters();

                        if (tetherBaseline != null) {
                            // Tethering went ON -> ON, so an OFF event was missed: close the old period first
                            DebugLog.log(true, TetherTrafficCounter.this, "onTetheringStateChanged,thering ON->ON? ==> emulate ON->OFF->ON");
                            applyTetherBaseline();
                        }
                        captureTetherBaseline();
                    }
                } else {
                    if (tetheringActive != false) {
                        tetheringActive = false;

                        // Closes the period and adds its growth to the totals in memory; nothing
                        // is saved here.
                        applyTetherBaseline();
                    }
                }
            }
        }
    }
}
