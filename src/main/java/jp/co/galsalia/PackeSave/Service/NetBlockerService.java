/*
 * Runs a VpnService that sends device traffic through a local tunnel and decides, for each new TCP
 * or UDP flow, whether to relay or refuse it. The decision uses the owning app, a daily time
 * window, network type, screen state and a country filter. The static serviceState is shared by
 * every path and moves between consent missing (999), build failed (998), ready (1), started
 * without a tunnel (3), tunnel thread running (2) and waiting on a resume alarm (10). Binder
 * calls, broadcasts, preference changes and alarms all lead to reconcileVpn, which builds,
 * rebuilds or stops the tunnel. The thread started by establishVpn reads packets and hands them to
 * handleTcpPacket or handleUdpPacket, which call resolveOwnerUid and keep relays in tcpSessions
 * and udpSessions.
 */
package jp.co.galsalia.PackeSave.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.system.OsConstants;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.galsalia.NativeFuncs;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap;
import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;
import jp.co.galsalia.PackeSave.Widget.WidgetProvider2;

import app.daldelin.BlockLogStore;
import app.daldelin.DebugLog;
import app.daldelin.IoListDbHelper;
import app.daldelin.SortComparator;
import app.daldelin.TelephonyCheck;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TotalTrafficStore;
import app.daldelin.TrafficStatsStore;

import app.net.PacketBuilder;
import app.net.PrefChangeListener;
import app.net.SelectorThread;
import app.net.SharedState;
import app.net.UdpClient;
import app.net.UdpHeader;
import app.net.UdpOwnerLookup;

/**
 * Fields are public and are changed from binder threads, the broadcast receiver, the tunnel thread
 * and the screen-off starter thread. Only restartPending and reconnectPending are volatile. The
 * session maps and the app lists are guarded by their own monitors.
 */
public class NetBlockerService extends VpnService {
    /**
     * Shared by all threads. In this file it is set to 999 when VpnService.prepare says consent is
     * still needed, 998 when consent exists but no tunnel could be built, 1 when ready, 3 when
     * started without a tunnel, 2 while the tunnel thread runs, and 10 after a resume alarm was
     * scheduled.
     */
    public static int serviceState = 999;

    /**
     * Set by establishVpn. tearDownVpnThread interrupts it, waits up to 3 seconds and then drops
     * the reference.
     */
    public Thread blockerThread = null;
    /**
     * Created in onCreate and set to null in onDestroy. resolveOwnerUid and isBlockingActive check
     * it for null.
     */
    public PassList appFilter = null;
    public VpnSessionManager controller = null;

    /**
     * Keyed by "srcPort:a.b.c.d" as built in handleUdpPacket. A value can be null when a UdpClient
     * could not be created. Writes and idle cleanup lock this map.
     */
    public final HashMap<String, UdpClient> udpSessions = new HashMap<>();

    /**
     * Keyed by the app-side source port. A second SYN from a port that already has an entry is
     * ignored.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, TcpClientConnection> tcpSessions =
            new HashMap<>();

    public BlockLogStore blockLog = null;
    public TotalTrafficStore trafficDb = null;
    /**
     * Refreshed by updateNetworkState. True only while the active network is a connected Wi-Fi
     * network.
     */
    public boolean onWifi = false;
    /**
     * True when no display reports STATE_ON, or when DisplayManager is unavailable.
     */
    public boolean screenOff = false;
    /**
     * Follows whether the active network is connected, so it is also true on Wi-Fi.
     */
    public boolean mobileConnected = false;
    /**
     * Read from Settings.Global airplane_mode_on, both in the receiver and in updateNetworkState.
     */
    public boolean airplaneMode = false;

    /**
     * Read from _pass_wifi_switch with default 1. The value 1 lets Wi-Fi traffic pass the screen
     * rules, and collectAppLists gives 2 its own handling.
     */
    public int passWifiSwitch = 1;
    /**
     * Loaded by loadPreferences with default true. When true, traffic passes while the screen is
     * on.
     */
    public boolean passMobileScreenOn = false;
    public boolean blockMidnight = false;
    /**
     * Window bounds packed as HHMM, for example 2330 for 23:30. midnightEnd holds the minute
     * before the configured end, because isMidnightBlocking compares inclusively.
     */
    public int midnightStart = 0;
    public int midnightEnd = 0;
    /**
     * Replaced with copy-on-write lists in onCreate. Until then they are null, which every
     * notifier checks.
     */
    public List<NetBlockerCallback> callbacks = null;
    public List<NetBlockerCallback2> logCallbacks = null;
    public IoListDbHelper uidTrafficDb = null;
    /**
     * Set by reconcileVpn when the app lists changed or a country filter is on. The tunnel loop
     * answers by throwing RestartSignalException, and clearAppLists resets the flag when the
     * tunnel is rebuilt.
     */
    public volatile boolean restartPending = false;
    /**
     * Set when tethering changes while the tunnel runs. It also makes the loop rebuild the tunnel,
     * and establishVpn resets it.
     */
    public volatile boolean reconnectPending = false;
    public boolean tetheringActive = false;
    /**
     * Guards tcpAppList and udpAppList while they are rebuilt or compared.
     */
    public final Object lock = new Object();
    /**
     * The lists last given to controller.establishVpn. reconcileVpn compares freshly built lists
     * against them, by package name and order, to decide whether a rebuild is needed.
     */
    public ArrayList<AppEntry> tcpAppList = null;
    public ArrayList<AppEntry> udpAppList = null;
    public TetherTrafficCounter systemIoDb = null;

    /**
     * Restarts from scratch in this order: stop any running tunnel, set state 3, reread network
     * flags and all preferences without reconciling, reload the pass list, then build the tunnel
     * only if isBlockingActive. Returns 0, or -10002 when establishVpn fails. When nothing blocks,
     * the state stays 3 and only listeners are told.
     */
    public static int startBlocking(NetBlockerService ctx) {
        int vpnResult = 0;
        if (serviceState == 2) {
            ctx.stopVpn();
        }
        serviceState = 3;
        ctx.updateNetworkState(true);
        ctx.loadPreferences(null);
        ctx.refreshVpnState(true);
        if (ctx.isBlockingActive()) {
            if (!ctx.establishVpn()) {
                vpnResult = -10002;
            }
        } else {
            ctx.notifyStateChanged();
        }
        return vpnResult;
    }

    /**
     * Stops a running tunnel, which sets state 3 inside stopVpn. If no tunnel runs it returns
     * -10000 and only notifies. In both cases the daily window alarms are cancelled, until
     * loadMidnightStart or loadMidnightEnd schedules them again.
     */
    public static int stopBlocking(NetBlockerService ctx) {
        int vpnResult = 0;
        if (serviceState == 2) {
            ctx.stopVpn();
        } else {
            vpnResult = -10000;
            ctx.notifyStateChanged();
        }
        ctx.controller.cancelDailyAlarms();
        return vpnResult;
    }

    /**
     * The caller's intent is retargeted to this class. On API 26+ getForegroundService is used, so
     * a background alarm may start the service.
     */
    public static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        intent.setClass(context, NetBlockerService.class);
        // From API 31 every PendingIntent must state its mutability; these are never filled in.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * The service is started first and then bound with flags 0, which do not create it. The bind
     * therefore attaches to the instance the start creates. A null connection means start only.
     */
    public static void startAndBind(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, NetBlockerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        if (connection != null) {
            context.bindService(intent, connection, 0);
        }
    }

    public final INetBlocker.Stub binder = new INetBlocker.Stub() {
        // Dispatches numeric commands. Returns 0 on success or a negative code, with -10001 for an
        // unknown command.
        @Override
        public int setPolicy(int command, int param) {
            int result = 0;
            switch (command) {
                // Command 105 only republishes the current state.
                case 105:
                    NetBlockerService.this.notifyStateChanged();
                    break;
                case 100:
                    result = NetBlockerService.startBlocking(NetBlockerService.this);
                    break;
                case 101:
                    result = NetBlockerService.stopBlocking(NetBlockerService.this);
                    break;
                case 102: {
                    NetBlockerService svc = NetBlockerService.this;
                    // Command 102 reloads the pass list, then reconcileVpn rebuilds or stops the
                    // tunnel to match.
                    svc.appFilter.reloadPassList();
                    svc.reconcileVpn();
                    break;
                }
                case 103: {
                    // Command 103 rechecks VPN consent. Granted consent sets state 1 whatever the
                    // state was, and listeners hear only of an actual change.
                    int saved = NetBlockerService.serviceState;
                    if (VpnService.prepare(NetBlockerService.this.getApplicationContext()) != null) {
                        NetBlockerService.serviceState = 999;
                    } else {
                        NetBlockerService.serviceState = 1;
                    }
                    if (NetBlockerService.serviceState != saved) {
                        NetBlockerService.this.notifyStateChanged();
                    }
                    break;
                }
                case 200: {
                    // Command 200 stops the tunnel if it is running or paused and marks the
                    // service ready. The service also stops itself when param is 1 or it was never
                    // flagged as started.
                    int current = NetBlockerService.serviceState;
                    if (current == 2 || current == 10) {
                        NetBlockerService.this.stopVpn();
                    }
                    NetBlockerService.serviceState = 1;
                    if (param == 1 || !VpnSessionManager.isServiceStarted(NetBlockerService.this)) {
                        NetBlockerService.this.stopSelf();
                    }
                    break;
                }
                case 300: {
                    // Command 300 pauses for param, which goes to scheduleResumeAlarm the way
                    // onCreate passes seconds. From state 2 the thread is interrupted and joined.
                    // From state 3 there is no thread, so tearDownVpnThread(true) only saves
                    // stores. Any other state returns -10003 but still becomes 10.
                    int current = NetBlockerService.serviceState;
                    if (current == 2) {
                        NetBlockerService svc = NetBlockerService.this;
                        svc.tearDownVpnThread(false);
                        svc.controller.scheduleResumeAlarm(param);
                        NetBlockerService.serviceState = 10;
                        svc.notifyStateChanged();
                        svc.updateNetworkState(false);
                    } else if (current == 3) {
                        NetBlockerService svc = NetBlockerService.this;
                        svc.tearDownVpnThread(true);
                        svc.controller.scheduleResumeAlarm(param);
                        NetBlockerService.serviceState = 10;
                        svc.notifyStateChanged();
                        svc.updateNetworkState(false);
                    } else {
                        result = -10003;
                        NetBlockerService.serviceState = 10;
                    }
                    // With the midnight window on, its daily alarms are cancelled too, so no
                    // window edge fires while paused.
                    NetBlockerService svc = NetBlockerService.this;
                    if (svc.blockMidnight) {
                        svc.controller.cancelDailyAlarms();
                        NetBlockerService.this.controller.updateWifiState(
                                NetBlockerService.serviceState, false);
                    }
                    break;
                }
                case 500:
                    NetBlockerService.this.controller.cancelVpnNotification();
                    break;
                default:
                    result = -10001;
                    break;
            }
            return result;
        }

        // Duplicates are ignored. The copy-on-write list lets registration happen while another
        // thread iterates.
        @Override
        public void registerCallback(NetBlockerCallback cb) {
            if (cb != null && !NetBlockerService.this.callbacks.contains(cb)) {
                NetBlockerService.this.callbacks.add(cb);
            }
        }

        @Override
        public void unregisterCallback(NetBlockerCallback cb) {
            if (cb != null) {
                try {
                    NetBlockerService.this.callbacks.remove(cb);
                } catch (UnsupportedOperationException e) {
                    DebugLog.log(true, this, "unregisterCallback exception");
                }
            }
        }

        @Override
        public void registerCallback2(NetBlockerCallback2 cb) {
            if (cb != null && !NetBlockerService.this.logCallbacks.contains(cb)) {
                NetBlockerService.this.logCallbacks.add(cb);
            }
        }

        @Override
        public void unregisterCallback2(NetBlockerCallback2 cb) {
            NetBlockerService.this.logCallbacks.remove(cb);
        }

        @Override
        public void connectTethering(boolean enabled) {
            // As the TETHER_STATE_CHANGED receiver does: a running tunnel is rebuilt by the loop.
            NetBlockerService.this.tetheringActive = enabled;
            if (NetBlockerService.serviceState == 2) {
                NetBlockerService.this.reconnectPending = true;
            }
        }

        @Override
        public int getState() {
            return NetBlockerService.serviceState;
        }

        @Override
        public void saveBlockLog() {
            NetBlockerService.this.blockLog.save();
        }

        @Override
        public void clearBlockLog() {
            NetBlockerService.this.blockLog.clear();
            NetBlockerService.this.blockLog.resetTable();
            NetBlockerService.this.putBlockLog(-999);
        }

        // Adds each per-uid counter set from uidTrafficDb into the running totals in trafficDb
        // under the totals' monitor, then saves. A uid missing from the totals gets a copy of its
        // counters. Otherwise the values add up: totals read3g 5 plus uid read3g 3 gives 8.
        // Counter sets with all four values zero are skipped.
        @Override
        public void mergeUidTraffic() {
            NetBlockerService svc = NetBlockerService.this;
            TotalTrafficStore trafficDb = svc.trafficDb;
            if (trafficDb != null) {
                IoListDbHelper uidTotals = svc.uidTrafficDb;
                if (uidTotals != null) {
                    synchronized (trafficDb) {
                        int selfUid = android.os.Process.myUid();
                        for (Object keyObj : uidTotals.keySet()) {
                            int uidKey = (Integer) keyObj;
                            // && binds before ||. A key is skipped when it is negative but not -11
                            // or -99999, or when it is this app's own uid. So -5 is skipped and
                            // -11 is merged.
                            if (uidKey < 0 && uidKey != -11 && uidKey != -99999 || uidKey == selfUid) {
                                continue;
                            }
                            TrafficStatsStore.TrafficCounters src =
                                    uidTotals.get(uidKey);
                            if (src != null && (src.read3g != 0L || src.write3g != 0L
                                    || src.readWifi != 0L || src.writeWifi != 0L)) {
                                TrafficStatsStore.TrafficCounters dst =
                                        trafficDb.get(uidKey);
                                trafficDb.dirty = true;
                                if (dst == null) {
                                    dst = new TrafficStatsStore.TrafficCounters(src);
                                    dst.changed = true;
                                    trafficDb.put(uidKey, dst);
                                    continue;
                                }
                                dst.read3g += src.read3g;
                                dst.write3g += src.write3g;
                                dst.readWifi += src.readWifi;
                                dst.writeWifi += src.writeWifi;
                                dst.changed = true;
                            }
                        }
                    }
                }
                // Runs even when uidTrafficDb is null, so the totals are still flushed.
                NetBlockerService.this.trafficDb.save();
            }
        }

        @Override
        public void saveUidTraffic() {
            NetBlockerService.this.uidTrafficDb.save();
        }

        @Override
        public void clearUidTraffic() {
            NetBlockerService.this.uidTrafficDb.clear();
            NetBlockerService.this.uidTrafficDb.reset();
        }

        @Override
        public void clearSystemTraffic() {
            NetBlockerService.this.systemIoDb.clear();
            NetBlockerService.this.systemIoDb.reset();
        }

        @Override
        public void clearTotalTraffic() {
            TotalTrafficStore trafficDb = NetBlockerService.this.trafficDb;
            if (trafficDb != null) {
                trafficDb.clear();
                NetBlockerService.this.trafficDb.reset();
            }
        }

        @Override
        public Map getTotalTraffic() {
            TotalTrafficStore trafficDb = NetBlockerService.this.trafficDb;
            if (trafficDb != null) {
                trafficDb.save();
            }
            return NetBlockerService.this.trafficDb;
        }

        @Override
        public Map getUidTraffic() {
            return NetBlockerService.this.uidTrafficDb;
        }

        @Override
        public boolean[] getFlags() {
            // Fixed order: screen off, on Wi-Fi, inside the midnight window.
            return new boolean[]{
                    NetBlockerService.this.screenOff,
                    NetBlockerService.this.onWifi,
                    NetBlockerService.this.isMidnightBlocking()
            };
        }

        @Override
        public Map getSystemTraffic(boolean save) {
            // The system traffic store is saved only while the tunnel runs and the caller asks for
            // it.
            if (NetBlockerService.serviceState == 2 && save) {
                NetBlockerService.this.systemIoDb.save();
            }
            return NetBlockerService.this.systemIoDb;
        }

        @Override
        public Map getBlockedPackages() {
            return NetBlockerService.this.blockLog;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // onBind always returns this binder, so IBinder.LAST_CALL_TRANSACTION is handled here
            // as a revocation and the app lists are cleared, rather than being passed to the
            // generated stub.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                NetBlockerService.this.onRevoke();
                NetBlockerService.this.clearAppLists();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Handles the system broadcasts registered in onCreate. Cases that break continue to saving
     * traffic if due and refreshing network state, which may reconcile the tunnel. Cases that
     * return skip both. Actions with no case, such as SCREEN_ON, take the default path and also
     * get that refresh.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case Intent.ACTION_SCREEN_OFF:
                            SharedPreferences common = NetBlockerService.this
                                    .getSharedPreferences("common_settings", Context.MODE_PRIVATE);
                            int svcState = NetBlockerService.serviceState;
                            // Screen-off start applies only when no tunnel runs and consent
                            // exists. establishVpn may sleep 250 ms between retries, so the start
                            // runs on a new thread instead of inside onReceive.
                            if (svcState != 2 && svcState != 999
                                    && common.getBoolean("_start_packesave_at_screen_off", false)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the started flag is cleared, so onCreate will
                                        // not try the tunnel when the service is next created.
                                        int result = NetBlockerService.startBlocking(NetBlockerService.this);
                                        if (result == 0) {
                                            VpnSessionManager.setServiceStarted(NetBlockerService.this, true);
                                        } else {
                                            NetBlockerService.stopBlocking(NetBlockerService.this);
                                            VpnSessionManager.setServiceStarted(NetBlockerService.this, false);
                                        }
                                    }
                                }).start();
                                return;
                            }
                            // Otherwise the screen-off rules apply now, not at the next TIME_TICK.
                            break;
                        case "android.net.conn.TETHER_STATE_CHANGED":
                            // The activeArray extra lists tethered interfaces; a non-empty list
                            // counts as tethering on.
                            ArrayList<String> arr = intent.getStringArrayListExtra("activeArray");
                            boolean isTethering = arr != null && arr.size() > 0;
                            NetBlockerService svc = NetBlockerService.this;
                            // An unchanged state needs nothing. A change while the tunnel runs is
                            // left to the loop, which rebuilds it through reconnectPending.
                            if (isTethering == svc.tetheringActive) {
                                return;
                            }
                            svc.tetheringActive = isTethering;
                            if (NetBlockerService.serviceState == 2) {
                                svc.reconnectPending = true;
                                return;
                            }
                            break;
                        case Intent.ACTION_TIME_TICK:
                            NetBlockerService.this.controller.checkTimers();
                            break;
                        case ConnectivityManager.CONNECTIVITY_ACTION:
                            // Consent is rechecked only in state 3. Losing it, or a prepare
                            // exception, moves to 999 and shows the VPN notification.
                            if (NetBlockerService.serviceState == 3) {
                                try {
                                    if (VpnService.prepare(NetBlockerService.this.getApplicationContext()) != null) {
                                        NetBlockerService.serviceState = 999;
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(true, this,
                                            "prepare failed exception=" + e);
                                    NetBlockerService.serviceState = 999;
                                }
                                if (NetBlockerService.serviceState == 999) {
                                    NetBlockerService.this.controller.showVpnNotification();
                                }
                            }
                            break;
                        case "android.intent.action.AIRPLANE_MODE":
                            NetBlockerService.this.airplaneMode = Settings.Global.getInt(
                                    NetBlockerService.this.getContentResolver(),
                                    "airplane_mode_on", 0) != 0;
                            return;
                        case "com.htc.intent.action.QUICKBOOT_POWEROFF":
                        case "android.intent.action.QUICKBOOT_POWEROFF":
                        case Intent.ACTION_SHUTDOWN:
                            // Flushes every store and stops tether counting on power-off, as
                            // onDestroy does.
                            NetBlockerService.this.blockLog.save();
                            NetBlockerService.this.uidTrafficDb.save();
                            NetBlockerService.this.systemIoDb.unregisterTetherReceiver();
                            NetBlockerService.this.systemIoDb.save();
                            NetBlockerService.this.trafficDb.unregisterTetherReceiver();
                            NetBlockerService.this.trafficDb.save();
                            SharedPreferences sp2 = NetBlockerService.this
                                    .getSharedPreferences("common_settings", Context.MODE_PRIVATE);
                            // When screen-off start is enabled the service is flagged as started.
                            // The next onCreate checks that flag and tries to bring the tunnel up.
                            if (sp2.getBoolean("_start_packesave_at_screen_off", false)) {
                                VpnSessionManager.setServiceStarted(NetBlockerService.this, true);
                            }
                            return;
                        case "android.intent.action.TIMEZONE_CHANGED":
                        // ACTION_TIME_CHANGED is the TIME_SET action registered in onCreate. Both
                        // time changes only recheck the timers.
                        case Intent.ACTION_TIME_CHANGED:
                            NetBlockerService.this.controller.checkTimers();
                            return;
                        default:
                            break;
                    }
                }
            }
            // Reached by SCREEN_ON, SCREEN_OFF without a start, tethering changes while not
            // running, TIME_TICK, connectivity changes and unknown actions.
            NetBlockerService.this.trafficDb.saveIfDue();
            NetBlockerService.this.updateNetworkState(false);
        }
    };

    public final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new PrefChangeListener(this);

    /**
     * Called by PassList when its rules or packages change. onDestroy removes this listener from
     * PassList's static set.
     */
    public final PassList.PackageChangeListener vpnListener = new PassList.PackageChangeListener() {
        @Override
        public void onPassListChanged() {
            NetBlockerService.this.appFilter.loadPassList(false);
            NetBlockerService.this.reconcileVpn();
        }

        @Override
        public void flushAndReload() {
            // Each store is marked dirty, written and read back.
            BlockLogStore blockLog = NetBlockerService.this.blockLog;
            // Each store is flushed and reread under its own monitor. recordBlockedPacket and
            // mergeUidTraffic() lock the same monitors.
            synchronized (blockLog) {
                blockLog.dirty = true;
                blockLog.save();
                blockLog.load();
            }
            TrafficStatsStore uidTrafficDb = NetBlockerService.this.uidTrafficDb;
            synchronized (uidTrafficDb) {
                uidTrafficDb.dirty = true;
                uidTrafficDb.save();
                uidTrafficDb.load();
            }
            TotalTrafficStore trafficDb = NetBlockerService.this.trafficDb;
            synchronized (trafficDb) {
                trafficDb.dirty = true;
                trafficDb.save();
                trafficDb.load();
            }
        }
    };

    /**
     * Widget refresh requests come through LocalBroadcastManager and are answered with the current
     * state. -1 is passed where no blocked uid is being reported, as in notifyStateChanged.
     */
    public final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("FROM_WIDGET".equals(intent.getAction())) {
                WidgetProvider2.enqueueUpdate(NetBlockerService.this, serviceState, -1);
            }
        }
    };

    /**
     * Reads the window start (default 0, meaning 00:00) and schedules daily alarm 1 for it. Both
     * the alarm time returned and the HHMM value are stored on the controller. onStartCommand
     * calls this again when alarm 1 fires.
     */
    public final void loadMidnightStart() {
        int newStart = getApplicationContext()
                .getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .getInt("_midnight_start", 0);
        this.midnightStart = newStart;
        VpnSessionManager ctrl = this.controller;
        ctrl.dailyAlarmTime1 = ctrl.scheduleDailyAlarm(1, newStart);
        ctrl.dailyAlarmHour1 = newStart;
    }

    /**
     * Works like loadMidnightStart for alarm 2 and _midnight_end, whose default is 300 (03:00).
     * The alarm is scheduled for the configured end before midnightEnd is shifted back.
     */
    public final void loadMidnightEnd() {
        int newEnd = getApplicationContext()
                .getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .getInt("_midnight_end", 300);
        this.midnightEnd = newEnd;
        VpnSessionManager ctrl = this.controller;
        ctrl.dailyAlarmTime2 = ctrl.scheduleDailyAlarm(2, newEnd);
        ctrl.dailyAlarmHour2 = newEnd;
        // The stored end time is exclusive; keep the minute before it
        int hours = this.midnightEnd / 100;
        int mins = this.midnightEnd % 100;
        // Examples: 300 becomes 259, 1545 becomes 1544, 1000 becomes 959, and 0 wraps to 2359.
        this.midnightEnd = mins == 0
                ? (hours == 0 ? 2359 : (hours - 1) * 100 + 59)
                : hours * 100 + (mins - 1);
    }

    /**
     * With key null every setting is read and nothing is reconciled, which is what onCreate and
     * startBlocking need. With a key, only that setting is reread, and the tunnel is reconciled
     * afterwards unless the key is _monitor_all_data_usage. Turning the window on schedules both
     * alarms; turning it off cancels them.
     */
    public final void loadPreferences(String key) {
        SharedPreferences sp = getApplicationContext()
                .getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
        if (key == null || "_pass_wifi_switch".equals(key)) {
            this.passWifiSwitch = sp.getInt("_pass_wifi_switch", 1);
        }
        if (key == null || "_pass_3g_screenon_switch".equals(key)) {
            this.passMobileScreenOn = sp.getBoolean("_pass_3g_screenon_switch", true);
        }
        if (key == null || "_block_midnight".equals(key)) {
            this.blockMidnight = sp.getBoolean("_block_midnight", false);
            if (!this.blockMidnight) {
                this.controller.cancelDailyAlarms();
                this.controller.updateWifiState(serviceState, false);
            } else {
                loadMidnightStart();
                loadMidnightEnd();
                this.controller.updateWifiState(serviceState, true);
            }
        }
        // Editing one window bound reschedules only that alarm, or cancels both when the window is
        // off.
        if ("_midnight_start".equals(key) || "_midnight_end".equals(key)) {
            if (this.blockMidnight) {
                if ("_midnight_start".equals(key)) {
                    loadMidnightStart();
                } else {
                    loadMidnightEnd();
                }
                this.controller.updateWifiState(serviceState, true);
            } else {
                this.controller.cancelDailyAlarms();
                this.controller.updateWifiState(serviceState, false);
            }
        }
        if (key != null && !"_monitor_all_data_usage".equals(key)) {
            reconcileVpn();
        }
    }

    /**
     * Recomputes the screen, Wi-Fi and connection flags. With forceReconcile false, a change in
     * any flag calls reconcileVpn. With true, the flags are stored and nothing is reconciled. Then
     * the foreground notification is reposted and status callbacks are told.
     */
    public final void updateNetworkState(boolean forceReconcile) {
        boolean newOnWifi;
        boolean newScreenOff;
        boolean newMobile;
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            newScreenOff = true;
        } else {
            boolean anyOn = false;
            Display[] displays = dm.getDisplays();
            for (Display d : displays) {
                // The screen counts as off only when no display is on, and also when
                // DisplayManager is unavailable.
                if (d.getState() == Display.STATE_ON) {
                    anyOn = true;
                    break;
                }
            }
            newScreenOff = !anyOn;
        }
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            newOnWifi = false;
            newMobile = false;
            NetworkInfo active = cm.getActiveNetworkInfo();
            // mobileConnected ends up true whenever the active network is connected, Wi-Fi
            // included.
            if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
                newOnWifi = active.isConnected();
                newMobile = newOnWifi;
            }
            // When not on Wi-Fi, mobileConnected follows whether any active network is connected,
            // and airplane mode is reread here.
            if (!newOnWifi) {
                NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
                if (currentNetwork == null) {
                    newMobile = false;
                } else {
                    newMobile = currentNetwork.isConnected();
                }
                this.airplaneMode = Settings.Global.getInt(
                        getContentResolver(), "airplane_mode_on", 0) != 0;
            }
        } else {
            newMobile = false;
            newOnWifi = false;
        }
        if (!forceReconcile && (newScreenOff != this.screenOff
                || newOnWifi != this.onWifi
                || newMobile != this.mobileConnected)) {
            this.onWifi = newOnWifi;
            this.screenOff = newScreenOff;
            this.mobileConnected = newMobile;
            reconcileVpn();
        } else {
            this.onWifi = newOnWifi;
            this.screenOff = newScreenOff;
            this.mobileConnected = newMobile;
        }
        // Rebuilt and reposted under id 10000, but only once the controller reports the foreground
        // notification as shown.
        VpnSessionManager ctrl = this.controller;
        if (ctrl.foregroundShown) {
            NotificationManager nm = (NotificationManager)
                    ctrl.service.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = ctrl.buildNotification(false, false, false);
            if (nm != null) {
                nm.notify(10000, notif);
            }
        }
        if (this.callbacks != null) {
            try {
                // Offset by 10000, unlike notifyStateChanged, so state 2 arrives as 10002.
                int notifState = serviceState + 10000;
                for (NetBlockerCallback cb : this.callbacks) {
                    cb.onStatusChanged(notifState);
                }
            } catch (RemoteException e) {
                DebugLog.log(true, this, "doStatusChangeCallback failed");
            }
        }
    }

    /**
     * Reports a blocked uid to log callbacks and the widget. Negative uids, which resolveOwnerUid
     * returns for refused flows, are sent as positive: -10123 becomes 10123. -999, sent by
     * clearBlockLog, passes unchanged.
     */
    public final void putBlockLog(int uid) {
        if (this.logCallbacks != null) {
            if (uid < 0 && uid != -999) {
                uid = -uid;
            }
            try {
                for (NetBlockerCallback2 cb : this.logCallbacks) {
                    cb.onDualStatusChanged(uid, serviceState);
                }
            } catch (RemoteException e) {
                DebugLog.log(true, this, "put_block_log callBack failed");
            }
        }
        WidgetProvider2.enqueueUpdate(this, serviceState, uid);
    }

    /**
     * Pushes the plain serviceState to status callbacks and the widget.
     */
    public final void notifyStateChanged() {
        if (this.callbacks != null) {
            try {
                for (NetBlockerCallback cb : this.callbacks) {
                    cb.onStatusChanged(serviceState);
                }
            } catch (RemoteException e) {
                DebugLog.log(true, this, "doCallback failed");
            }
        }
        WidgetProvider2.enqueueUpdate(this, serviceState, -1);
    }

    /**
     * true only reloads the pass list; false also reconciles.
     */
    public final void refreshVpnState(boolean save) {
        this.appFilter.reloadPassList();
        if (!save) {
            reconcileVpn();
        }
    }

    /**
     * Counts one refused attempt per call. Nothing is logged inside the midnight window, and uids
     * 0 and -1 are skipped. A negative uid such as -10123 from a country block is logged under
     * 10123.
     */
    public void recordBlockedPacket(int uid, int port, PacketBuilder pkt) {
        if (isMidnightBlocking()) {
            return;
        }
        boolean shouldNotify = false;
        if (uid != 0) {
            BlockLogStore logStore = this.blockLog;
            synchronized (logStore) {
                if (uid != -1) {
                    shouldNotify = true;
                    logStore.dirty = true;
                    int logUid = uid < 0 ? -uid : uid;
                    BlockLogStore.UidStats stats = logStore.get(logUid);
                    if (stats == null) {
                        logStore.put(logUid,
                                new BlockLogStore.UidStats(logUid));
                        stats = logStore.get(logUid);
                    }
                    if (stats != null) {
                        byte[] destAddr = pkt.getDestAddress();
                        // When the destination is a local address, the source address is recorded
                        // instead.
                        if (VpnSessionManager.isLocalAddress(destAddr)) {
                            destAddr = pkt.getSourceAddress();
                        }
                        stats.record(port, true, false, destAddr);
                    } else {
                        DebugLog.log(true, logStore, "block_log elm is null");
                    }
                }
            }
            if (shouldNotify) {
                // Callbacks run after the store's monitor is released.
                putBlockLog(uid);
            }
        }
    }

    /**
     * Acts only in states other than 1, 10, 998 and 999, which in this file means 2 and 3. If
     * something should block, state 3 builds the tunnel. Then, with a connected network and no
     * rebuild already queued, fresh app lists are compared with those in use. Any difference, or
     * an active country filter, sets restartPending so the tunnel thread rebuilds. If nothing
     * should block, a running tunnel is stopped.
     */
    public final void reconcileVpn() {
        if (serviceState != 1
                && serviceState != 10
                && serviceState != 998
                && serviceState != 999) {
            this.controller.updateWifiState(serviceState, true);
            if (isBlockingActive()) {
                if (serviceState == 3) {
                    establishVpn();
                }
                if (this.mobileConnected && !this.restartPending) {
                    synchronized (lock) {
                        ArrayList<AppEntry> newTcp = new ArrayList<>(tcpAppList.size());
                        ArrayList<AppEntry> newUdp = new ArrayList<>(udpAppList.size());
                        collectAppLists(newTcp, newUdp);
                        int oldSize = tcpAppList.size();
                        // Lists are compared position by position, so the same packages in a
                        // different order also count as a change.
                        boolean listMatch = newTcp.size() == oldSize;
                        if (listMatch) {
                            for (int i = 0; i < oldSize; i++) {
                                if (!tcpAppList.get(i).packageName.equals(newTcp.get(i).packageName)) {
                                    listMatch = false;
                                    break;
                                }
                            }
                        }
                        oldSize = udpAppList.size();
                        // A UDP size difference alone is enough. UDP content is compared only when
                        // TCP matched.
                        if (newUdp.size() != oldSize) {
                            listMatch = false;
                        } else if (listMatch) {
                            for (int i = 0; i < oldSize; i++) {
                                if (!udpAppList.get(i).packageName.equals(newUdp.get(i).packageName)) {
                                    listMatch = false;
                                    break;
                                }
                            }
                        }
                        if (!listMatch) {
                            tcpAppList.clear();
                            tcpAppList.addAll(newTcp);
                            udpAppList.clear();
                            udpAppList.addAll(newUdp);
                            this.restartPending = true;
                        }
                    }
                    // With any country selected, every reconcile requests a rebuild, even when the
                    // lists match.
                    if (!this.restartPending
                            && !EasyCountryFilterFragment.enabledCountries.isEmpty()) {
                        this.restartPending = true;
                    }
                }
            } else if (serviceState == 2) {
                stopVpn();
            }
        }
    }

    /**
     * True when traffic must be filtered now. That is the case inside the midnight window, when
     * loadEnabledCountries reports countries, when appFilter.hasNonStandardPattern holds, or when
     * the pass switches do not let the current network through. On Wi-Fi, switch 1 or screen-on
     * passing lets traffic through; off Wi-Fi only screen-on passing counts. Example: mobile data,
     * screen off, no rules and no countries gives true.
     */
    public final boolean isBlockingActive() {
        return isMidnightBlocking()
                || EasyCountryFilterFragment.loadEnabledCountries()
                || (this.appFilter != null && this.appFilter.hasNonStandardPattern())
                || EasyCountryFilterFragment.loadEnabledCountries() || !(this.onWifi
                ? (this.passWifiSwitch == 1
                || (this.passMobileScreenOn && !this.screenOff))
                : (this.passMobileScreenOn && !this.screenOff));
    }

    /**
     * Fills the two lists given to the tunnel builder. In the midnight window, tcpOut gets only
     * packages whose uid is this app's and udpOut is not touched. Otherwise tcpOut starts with
     * every indexed package, and with a country filter udpOut is emptied and nothing more happens.
     * Without one, preset rules add their app to tcpOut when their flags match the screen and
     * Wi-Fi state, and other rules add theirs to udpOut when passing applies.
     */
    public final void collectAppLists(ArrayList<AppEntry> tcpOut, ArrayList<AppEntry> udpOut) {
        tcpOut.clear();
        if (isMidnightBlocking()) {
            HashMap<String, PassList.PackageEntry> pkgIdx = PassList.packageIndex;
            for (String name : pkgIdx.keySet()) {
                PassList.PackageEntry pkg = pkgIdx.get(name);
                if (pkg != null && pkg.uid == android.os.Process.myUid()) {
                    tcpOut.add(new AppEntry(pkg.uid, name));
                }
            }
            return;
        }
        HashMap<String, PassList.PackageEntry> pkgIdx = PassList.packageIndex;
        for (String name : pkgIdx.keySet()) {
            PassList.PackageEntry pkg = pkgIdx.get(name);
            if (pkg != null) {
                tcpOut.add(new AppEntry(pkg.uid, name));
            }
        }
        if (!EasyCountryFilterFragment.enabledCountries.isEmpty()) {
            udpOut.clear();
            return;
        }
        boolean wifiApps = this.passWifiSwitch == 2;
        // Iteration is bracketed by setReadLock. A concurrent change ends the walk early and keeps
        // what was collected so far.
        this.appFilter.setReadLock(true);
        try {
            for (PassList.PassEntry rule : this.appFilter) {
                PassRuleMap.PassRule pr = rule.getPattern();
                if (pr == null) {
                    continue;
                }
                if (pr.isPreset()) {
                    boolean shouldTcp;
                    if (this.onWifi) {
                        // On Wi-Fi with passWifiSwitch 2, either screen flag of the rule counts;
                        // otherwise any of its four flags counts.
                        shouldTcp = pr.isPreset()
                                ? (wifiApps
                                ? (pr.screenOn || pr.screenOff)
                                : (pr.wifiOff || pr.wifiOn || pr.screenOff || pr.screenOn))
                                : (!this.screenOff
                                ? (pr.wifiOff || pr.wifiOn || pr.screenOff || pr.screenOn)
                                : (pr.wifiOff || pr.screenOff));
                    } else {
                        // Off Wi-Fi with the screen on, either screen flag counts; with the screen
                        // off, only screenOff counts.
                        shouldTcp = !this.screenOff
                                ? (pr.screenOn || pr.screenOff)
                                : pr.screenOff;
                    }
                    if (shouldTcp) {
                        String name = AppListUtil.getPackageName(rule.uid);
                        // Uids with no package name are left out.
                        if (name.length() > 0) {
                            tcpOut.add(new AppEntry(rule.uid, name));
                        }
                    }
                } else {
                    boolean shouldUdp = (!this.screenOff && this.passMobileScreenOn)
                            || (this.onWifi && this.passWifiSwitch == 1);
                    if (shouldUdp) {
                        String name = AppListUtil.getPackageName(rule.uid);
                        if (name.length() > 0) {
                            udpOut.add(new AppEntry(rule.uid, name));
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            DebugLog.log(false, this, "passList is modifing.");
        } finally {
            this.appFilter.setReadLock(false);
        }
        Collections.sort(tcpOut, SortComparator.BY_LABEL_DESC);
    }

    /**
     * Also clears restartPending, which is how establishVpn marks a rebuild request as handled.
     */
    public final void clearAppLists() {
        synchronized (lock) {
            this.tcpAppList.clear();
            this.udpAppList.clear();
            this.restartPending = false;
        }
    }

    /**
     * Decides one new flow. A result of 0 or more lets it through; a negative result refuses it.
     * The owner is looked up through a one-entry cache per protocol, keyed by source port. Then
     * the pass list, the country filter and the pass switches are applied in that order. Ports 53,
     * 7 and 37 and system or own uids skip the country and pattern checks, but the switch check at
     * the end still applies. In the midnight window, other flows start from uid -1 without a
     * lookup.
     */
    public final int resolveOwnerUid(int srcPort, int dstPort,
                                     byte[] srcAddr, byte[] dstAddr, boolean isTcp) {
        boolean systemPort;
        int uid;
        if (isTcp) {
            // For TCP, the DNS, echo and time ports count as system traffic. UDP uses
            // shouldPassUdpPorts, which can withhold DNS during the midnight window.
            systemPort = isSpecialPort(srcPort, dstPort);
        } else {
            systemPort = shouldPassUdpPorts(srcPort, dstPort);
        }
        if (systemPort || !isMidnightBlocking()) {
            if (isTcp) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Reuse the cached owner for the same port, else look it up natively
                    if (SharedState.lastPort != srcPort) {
                        SharedState.lastPort = -1;
                        SharedState.lastUid = -1;
                    }
                    if (SharedState.lastUid == -1) {
                        if (!SharedState.lookupStarted) {
                            NativeFuncs.startup();
                            SharedState.lookupStarted = true;
                        }
                        SharedState.lastUid = NativeFuncs.getUidForTCPPort(srcPort);
                        // Up to 10 retries 10 ms apart, about 100 ms at most, while the native
                        // table reports no owner.
                        for (int retry = 0; SharedState.lastUid < 0 && retry < 10; retry++) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (!SharedState.lookupStarted) {
                                NativeFuncs.startup();
                                SharedState.lookupStarted = true;
                            }
                            SharedState.lastUid =
                                    NativeFuncs.getUidForTCPPort(srcPort);
                        }
                    }
                    // An owner that is still unknown becomes uid 0 and is cached for this port
                    // like any other result.
                    if (SharedState.lastUid == -1) {
                        SharedState.lastUid = 0;
                    }
                    SharedState.lastPort = srcPort;
                    uid = SharedState.lastUid;
                } else {
                    // API 29+: reuse the cached owner, else ask ConnectivityManager
                    if (SharedState.lastPort != srcPort) {
                        SharedState.lastPort = -1;
                        SharedState.lastUid = -1;
                    }
                    if (SharedState.lastUid == -1) {
                        ConnectivityManager cm = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            InetSocketAddress src = null;
                            InetSocketAddress dst = null;
                            try {
                                src = new InetSocketAddress(
                                        InetAddress.getByAddress(srcAddr), srcPort);
                                dst = new InetSocketAddress(
                                        InetAddress.getByAddress(dstAddr), dstPort);
                            } catch (UnknownHostException ex) {
                                // A malformed address leaves src or dst null, which skips the
                                // query.
                                ex.printStackTrace();
                            }
                            try {
                                // getConnectionOwnerUid returns -1 when no owner is found. That
                                // becomes uid 0 below.
                                if (src != null && dst != null
                                        && (SharedState.lastUid = cm.getConnectionOwnerUid(
                                        OsConstants.IPPROTO_TCP, src, dst)) == -1) {
                                    SharedState.lastUid = -1;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (SharedState.lastUid == -1) {
                        SharedState.lastUid = 0;
                    }
                    SharedState.lastPort = srcPort;
                    uid = SharedState.lastUid;
                }
            } else {
                // UDP path
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Same cache and retry scheme as TCP, but with its own state in
                    // UdpOwnerLookup, so TCP and UDP lookups do not overwrite each other.
                    if (UdpOwnerLookup.lastPort != srcPort) {
                        UdpOwnerLookup.lastPort = -1;
                        UdpOwnerLookup.lastUid = -1;
                    }
                    if (UdpOwnerLookup.lastUid == -1) {
                        if (!UdpOwnerLookup.lookupStarted) {
                            NativeFuncs.startup();
                            UdpOwnerLookup.lookupStarted = true;
                        }
                        UdpOwnerLookup.lastUid = NativeFuncs.getUidForUDPPort(srcPort);
                        for (int retry = 0; UdpOwnerLookup.lastUid < 0 && retry < 10; retry++) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (!UdpOwnerLookup.lookupStarted) {
                                NativeFuncs.startup();
                                UdpOwnerLookup.lookupStarted = true;
                            }
                            UdpOwnerLookup.lastUid = NativeFuncs.getUidForUDPPort(srcPort);
                        }
                    }
                    if (UdpOwnerLookup.lastUid == -1) {
                        UdpOwnerLookup.lastUid = 0;
                    }
                    UdpOwnerLookup.lastPort = srcPort;
                    uid = UdpOwnerLookup.lastUid;
                } else {
                    if (UdpOwnerLookup.lastPort != srcPort) {
                        UdpOwnerLookup.lastPort = -1;
                        UdpOwnerLookup.lastUid = -1;
                    }
                    if (UdpOwnerLookup.lastUid == -1) {
                        ConnectivityManager cm = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            InetSocketAddress src = null;
                            InetSocketAddress dst = null;
                            try {
                                src = new InetSocketAddress(
                                        InetAddress.getByAddress(srcAddr), srcPort);
                                dst = new InetSocketAddress(
                                        InetAddress.getByAddress(dstAddr), dstPort);
                            } catch (UnknownHostException ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (src != null && dst != null
                                        && (UdpOwnerLookup.lastUid = cm.getConnectionOwnerUid(
                                        OsConstants.IPPROTO_UDP, src, dst)) == -1) {
                                    UdpOwnerLookup.lastUid = -1;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (UdpOwnerLookup.lastUid == -1) {
                        UdpOwnerLookup.lastUid = 0;
                    }
                    UdpOwnerLookup.lastPort = srcPort;
                    uid = UdpOwnerLookup.lastUid;
                }
            }
        } else {
            // Inside the midnight window and not a system port: refused without a lookup.
            uid = -1;
        }
        // && binds before ||. A looked-up system or own uid is treated like a system port, with a
        // separate check for each protocol.
        if (!systemPort && isTcp && isSystemUid(uid)
                || !systemPort && !isTcp && isTrustedUid(uid)) {
            systemPort = true;
        }
        PassList list = this.appFilter;
        boolean blockedByList = false;
        if (list != null) {
            list.setReadLock(true);
            try {
                // Only the first entry with this uid decides. A non-preset rule marks the app as
                // handled by the list, which skips the country check.
                for (PassList.PassEntry entry : list) {
                    if (uid == entry.uid) {
                        PassRuleMap.PassRule rule = entry.getPattern();
                        if (rule != null && !rule.isPreset()) {
                            blockedByList = true;
                        }
                        break;
                    }
                }
            } catch (ConcurrentModificationException ex) {
                DebugLog.log(false, list, "passList is modifing.");
            } finally {
                list.setReadLock(false);
            }
        }
        boolean countryBlocked = false;
        if (!systemPort && !blockedByList) {
            List<String> countries = EasyCountryFilterFragment.enabledCountries;
            if (!countries.isEmpty()) {
                boolean inCountry = true;
                // The destination is tested unless it is local; then the source is tested. When
                // both are local, inCountry stays true.
                if (!VpnSessionManager.isLocalAddress(dstAddr)) {
                    inCountry = countries.isEmpty() || CountryCidrFilter.isInAnyCountry(
                            countries, dstAddr);
                } else if (!VpnSessionManager.isLocalAddress(srcAddr)) {
                    inCountry = countries.isEmpty() || CountryCidrFilter.isInAnyCountry(
                            countries, srcAddr);
                }
                if (!inCountry) {
                    // A refused flow keeps its app in the negated uid: 10123 becomes -10123. uid 0
                    // becomes -1, because -0 would still count as passing.
                    uid = -uid;
                    if (uid == 0) {
                        uid = -1;
                    }
                    countryBlocked = true;
                }
            }
        }
        if (!systemPort && !countryBlocked) {
            PassList filter = this.appFilter;
            if (filter != null && filter.hasNonStandardPattern()
                    || EasyCountryFilterFragment.loadEnabledCountries()) {
                int wifiSwitch = this.passWifiSwitch;
                // The ternary condition is the whole || expression. Mode 3 is used when Wi-Fi
                // passes through switch 1 or screen-on passing applies; otherwise mode 2.
                return wifiSwitch == 1 && this.onWifi || this.passMobileScreenOn && !this.screenOff
                        ? this.appFilter.filterUid(uid, 3, dstPort, srcAddr, dstAddr,
                        this.onWifi, !this.screenOff, wifiSwitch)
                        : this.appFilter.filterUid(uid, 2, dstPort, srcAddr, dstAddr,
                        this.onWifi, !this.screenOff, wifiSwitch);
            }
        }
        // Reached by system ports, by country blocks, and when no pattern or country filter is
        // active. filterUid is asked, in mode 2, only when the switches do not pass the current
        // network; a missing list refuses with -1. Otherwise the uid is returned, possibly already
        // negated.
        boolean wifi = this.onWifi;
        if (wifi) {
            int wifiSwitch = this.passWifiSwitch;
            if (wifiSwitch != 1 && (!this.passMobileScreenOn || this.screenOff)) {
                PassList filter = this.appFilter;
                if (filter == null) {
                    return -1;
                }
                return filter.filterUid(uid, 2, dstPort, srcAddr, dstAddr,
                        wifi, !this.screenOff, wifiSwitch);
            }
        } else if (!this.passMobileScreenOn || this.screenOff) {
            PassList filter = this.appFilter;
            if (filter == null) {
                return -1;
            }
            return filter.filterUid(uid, 2, dstPort, srcAddr, dstAddr,
                    wifi, !this.screenOff, this.passWifiSwitch);
        }
        return uid;
    }

    /**
     * Uids below 10000, the first Android application uid, are system uids. This app and uids that
     * AppListUtil.isInternetAllowed accepts are treated the same way.
     */
    public final boolean isSystemUid(int uid) {
        return uid < 10000 || uid == android.os.Process.myUid() || AppListUtil.isInternetAllowed(uid);
    }

    /**
     * Ports 53, 7 and 37 pass, except DNS inside the midnight window while neither a connection
     * nor airplane mode is on.
     */
    public final boolean shouldPassUdpPorts(int srcPort, int dstPort) {
        if ((srcPort == 53 || dstPort == 53) && isMidnightBlocking()
                && !this.mobileConnected
                && !this.airplaneMode) {
            return false;
        }
        return srcPort == 53 || srcPort == 7 || srcPort == 37
                || dstPort == 53 || dstPort == 7 || dstPort == 37;
    }

    /**
     * Same test as isSystemUid, used on the UDP path.
     */
    public final boolean isTrustedUid(int uid) {
        return uid < 10000 || uid == android.os.Process.myUid() || AppListUtil.isInternetAllowed(uid);
    }

    public boolean isMidnightBlocking() {
        if (!this.blockMidnight) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        // Hour and minute are packed as HHMM: 23:05 becomes 2305. The packed value is only
        // compared, never subtracted.
        int currentMin = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
        // A window within one day is a plain range: start 100, end 259 contains 200.
        if (this.midnightStart <= this.midnightEnd) {
            return currentMin >= this.midnightStart && currentMin <= this.midnightEnd;
        }
        // A window across midnight, for example start 2300 and end 259, contains 130 and 2330 but
        // not 1200.
        return currentMin <= this.midnightEnd || currentMin >= this.midnightStart;
    }

    /**
     * Builds the tunnel and starts the thread that serves it. Returns false when consent is
     * missing or three attempts 250 ms apart all fail; that leaves state 999 or 998 and clears the
     * started flag. On success the thread, not this method, sets state 2. When the thread ends, it
     * either calls this method again to rebuild or drops to state 3.
     */
    public final boolean establishVpn() {
        this.controller.cancelResumeAlarm();
        if (this.controller.vpnNotificationShown) {
            this.controller.cancelVpnNotification();
        }
        if (serviceState == 999) {
            return false;
        }
        ParcelFileDescriptor vpnFd = null;
        int attempt = 0;
        while (attempt < 3) {
            try {
                // Each attempt rebuilds both app lists from nothing, and clearing also resets
                // restartPending.
                clearAppLists();
                synchronized (lock) {
                    collectAppLists(tcpAppList, udpAppList);
                }
                synchronized (lock) {
                    vpnFd = this.controller.establishVpn(new VpnService.Builder(),
                            tcpAppList, udpAppList);
                }
                break;
            } catch (Exception ex) {
                DebugLog.log(true, this, "establish error. retry");
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                attempt++;
            }
        }
        this.reconnectPending = false;
        if (vpnFd == null) {
            DebugLog.log(true, this, "NetBlockerMain preparation failed.");
            if (VpnService.prepare(getApplicationContext()) != null) {
                serviceState = 999;
            } else {
                serviceState = 998;
            }
            VpnSessionManager.setServiceStarted(this, false);
            notifyStateChanged();
            return false;
        }
        // With a tunnel up, the _on_boot marker that onCreate checks is cleared.
        getApplicationContext()
                .getSharedPreferences("common_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("_on_boot", false)
                .apply();
        this.controller.updateWifiState(serviceState, false);
        final ParcelFileDescriptor tunnelFd = vpnFd;
        this.blockerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                boolean restartRequested = false;
                boolean fatalError = false;
                // State 2 is set on the tunnel thread, so callers of establishVpn may still read
                // the previous state for a moment.
                NetBlockerService.serviceState = 2;
                NetBlockerService.this.notifyStateChanged();
                NetBlockerService.this.controller.updateWifiState(NetBlockerService.serviceState, true);
                // Tether traffic counting on systemIoDb runs only while a tunnel thread is alive.
                NetBlockerService.this.systemIoDb.registerTetherReceiver();

                // VPN main loop
                if (tunnelFd != null) {
                    final ParcelFileDescriptor pfd = tunnelFd;

                    SelectorThread channelSelector = null;
                    try {
                        channelSelector = new SelectorThread();
                    } catch (IOException e) {
                        DebugLog.log(true, NetBlockerService.this,
                                "ChannelIOSelectorThread creation failed");
                        fatalError = true;
                    }
                    if (!fatalError) {
                        try {
                            channelSelector.start();
                        } catch (Exception e) {
                            fatalError = true;
                        }
                        if (!fatalError) {
                            // One direct 4096-byte buffer is reused for every read from the
                            // tunnel.
                            ByteBuffer readBuf = ByteBuffer.allocateDirect(4096);
                            FileInputStream vpnIn =
                                    new FileInputStream(pfd.getFileDescriptor());
                            FileOutputStream vpnOut = null;
                            PacketBuilder packetBuilder = null;
                            UdpHeader udpHeader = null;
                            TcpSegment tcpSegment = null;
                            // Native epoll on the tunnel descriptor lets the loop wait for data. A
                            // nonzero result stops the selector and ends the thread as a fatal
                            // error.
                            boolean epollOk = NativeFuncs.createEPoll(pfd.getFd()) == 0;
                            if (!epollOk) {
                                DebugLog.log(true, NetBlockerService.this,
                                        "epoll creation failed");
                                fatalError = true;
                                channelSelector.interrupt();
                            } else {
                                vpnOut = new FileOutputStream(pfd.getFileDescriptor());
                                packetBuilder = new PacketBuilder(true);
                                udpHeader = new UdpHeader(true);
                                tcpSegment = new TcpSegment(true);
                                // Idle counter; cleanup of stale sessions starts once it reaches 0
                                int idleSleep = 100;

                                while (true) {
                                    try {
                                        // Rebuild requests become RestartSignalException, an
                                        // IOException. They reuse the teardown in the catch below,
                                        // and restartRequested then makes the thread call
                                        // establishVpn.
                                        if (NetBlockerService.this.restartPending) {
                                            throw new RestartSignalException();
                                        }
                                        if (NetBlockerService.this.reconnectPending) {
                                            throw new RestartSignalException();
                                        }
                                        readBuf.clear();
                                        if (NativeFuncs.waitEPoll(pfd.getFd()) < 0) {
                                            NativeFuncs.finishEPoll(pfd.getFd());
                                            DebugLog.log(true, NetBlockerService.this,
                                                    "in read wait error");
                                            throw new IOException(
                                                    "Socket EOF or Interrupted (2)");
                                        }
                                        int bytesRead =
                                                vpnIn.getChannel().read(readBuf);
                                        if (bytesRead < 0) {
                                            throw new IOException(
                                                    "Socket EOF or Interrupted");
                                        }
                                        if (bytesRead == 0) {
                                            // After a packet idleSleep is -1000, and each empty
                                            // read adds 100. Cleanup first runs on the tenth empty
                                            // read in a row and on every later one. The value then
                                            // alternates between 1000 and 1100.
                                            idleSleep =
                                                    idleSleep <= 1000 ? idleSleep + 100 : 1000;
                                            if (idleSleep >= 0) {
                                                synchronized (NetBlockerService.this.udpSessions) {
                                                    HashMap<String, UdpClient> sessions =
                                                            NetBlockerService.this.udpSessions;
                                                    Iterator<String> it = sessions.keySet().iterator();
                                                    while (it.hasNext()) {
                                                        UdpClient uc = sessions.get(it.next());
                                                        if (uc != null) {
                                                            // UDP relays past their deadline are closed,
                                                            // unregistered and removed. Null entries left by
                                                            // failed creations are dropped too.
                                                            if (System.currentTimeMillis() > uc.deadline) {
                                                                uc.close();
                                                                channelSelector.unregister(uc);
                                                                it.remove();
                                                            }
                                                        } else {
                                                            it.remove();
                                                        }
                                                    }
                                                }
                                                // TCP cleanup is done by the controller while the
                                                // map's monitor is held.
                                                synchronized (NetBlockerService.this.tcpSessions) {
                                                    NetBlockerService.this.controller
                                                            .cleanupConnections(
                                                                    NetBlockerService.this.tcpSessions,
                                                                    channelSelector);
                                                }
                                            }
                                            Thread.yield();
                                        } else {
                                            // The first 20 bytes, the fixed IPv4 header, are
                                            // copied into packetBuilder.header. The transport
                                            // header is then parsed from offset 20.
                                            readBuf.position(0);
                                            readBuf.limit(bytesRead);
                                            packetBuilder.header.clear();
                                            ByteBuffer headerCopy = readBuf.asReadOnlyBuffer();
                                            headerCopy.position(0);
                                            headerCopy.limit(20);
                                            packetBuilder.header.put(headerCopy);
                                            packetBuilder.header.flip();
                                            readBuf.position(20);
                                            // Byte 9 of the IPv4 header is the protocol number.
                                            // Packets that are neither TCP nor UDP are ignored.
                                            byte transport = (byte)
                                                    (packetBuilder.header.get(9) & 0xFF);
                                            if (transport == OsConstants.IPPROTO_TCP) {
                                                tcpSegment.parse(readBuf);
                                                // The buffer is rewound so the handler sees the
                                                // whole packet, IP header included.
                                                readBuf.position(0);
                                                NetBlockerService.this.handleTcpPacket(
                                                        channelSelector, readBuf, vpnOut,
                                                        packetBuilder, tcpSegment);
                                            } else if (transport == OsConstants.IPPROTO_UDP) {
                                                udpHeader.parse(readBuf);
                                                readBuf.position(0);
                                                NetBlockerService.this.handleUdpPacket(
                                                        channelSelector, readBuf, vpnOut,
                                                        packetBuilder, udpHeader);
                                            }
                                            // Any packet resets the idle count to -1000.
                                            idleSleep = -1000;
                                        }
                                    } catch (IOException e) {
                                        // Every exit from the loop passes here. Traffic totals are
                                        // saved, all TCP and UDP relays are closed and
                                        // unregistered, and the selector is stopped with a
                                        // 1-second join. Then epoll is finished and the tunnel
                                        // streams and descriptor are closed.
                                        NetBlockerService.this.systemIoDb.save();
                                        restartRequested =
                                                e instanceof RestartSignalException;
                                        synchronized (NetBlockerService.this.tcpSessions) {
                                            for (TcpClientConnection conn :
                                                    NetBlockerService.this.tcpSessions
                                                            .values()) {
                                                if (conn != null) {
                                                    conn.shutdown();
                                                    channelSelector.unregister(conn);
                                                }
                                            }
                                            NetBlockerService.this.tcpSessions.clear();
                                        }
                                        synchronized (NetBlockerService.this.udpSessions) {
                                            for (UdpClient uc :
                                                    NetBlockerService.this.udpSessions
                                                            .values()) {
                                                if (uc != null) {
                                                    uc.close();
                                                    channelSelector.unregister(uc);
                                                }
                                            }
                                            NetBlockerService.this.udpSessions.clear();
                                        }
                                        channelSelector.interrupt();
                                        try {
                                            channelSelector.join(1000L);
                                        } catch (InterruptedException ie) {
                                        }
                                        NativeFuncs.finishEPoll(pfd.getFd());
                                        try {
                                            vpnIn.close();
                                            vpnOut.close();
                                            pfd.close();
                                        } catch (IOException closeEx) {
                                            DebugLog.log(true,
                                                    NetBlockerService.this,
                                                    "At in close,Got "
                                                            + closeEx.toString());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    fatalError = true;
                }

                long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
                // Tether counting stops whenever the thread ends, including rebuilds; the next
                // thread registers again.
                NetBlockerService.this.systemIoDb.unregisterTetherReceiver();
                if (fatalError) {
                    DebugLog.log(true, this, "NetBlockerMain preparation failed.");
                    // Nothing reads the tunnel, so it is closed rather than left up.
                    try {
                        tunnelFd.close();
                    } catch (IOException closeEx) {
                        DebugLog.log(true, this, "tunnel close failed " + closeEx);
                    }
                } else if (restartRequested) {
                    // Rebuilds and ends this thread. The return skips the state-3 update below, so
                    // no state 3 is published between the two threads.
                    NetBlockerService.this.establishVpn();
                    return;
                }
                NetBlockerService.this.controller.updateWifiState(
                        NetBlockerService.serviceState, false);
                NetBlockerService.serviceState = 3;
                NetBlockerService.this.notifyStateChanged();
            }
        });
        this.blockerThread.start();
        return true;
    }

    /**
     * Called by the system when VPN permission is withdrawn, and by the binder's
     * LAST_CALL_TRANSACTION handler. The notification is shown only if a tunnel was running. The
     * started flag is cleared so onCreate will not rebuild. The final state is 999, even though
     * stopVpn passes through 3.
     */
    @Override
    public void onRevoke() {
        if (serviceState == 2) {
            this.controller.showVpnNotification();
        }
        VpnSessionManager.setServiceStarted(this, false);
        stopVpn();
        serviceState = 999;
        notifyStateChanged();
    }

    /**
     * Cancels any pending resume, stops the thread, publishes state 3 and empties the app lists.
     */
    public final void stopVpn() {
        this.controller.cancelResumeAlarm();
        tearDownVpnThread(false);
        serviceState = 3;
        notifyStateChanged();
        clearAppLists();
    }

    /**
     * threadDead true means there is no thread to stop, as from state 3 or from onCreate, so only
     * the stores are saved. With false, the thread is interrupted and joined for up to 3 s, and
     * the reference is dropped even if the thread is still alive then.
     */
    public final void tearDownVpnThread(boolean threadDead) {
        this.controller.updateWifiState(serviceState, false);
        if (!threadDead && this.blockerThread != null) {
            this.blockerThread.interrupt();
            try {
                this.blockerThread.join(3000L);
            } catch (InterruptedException ie) {
                DebugLog.log(true, this, "NetBlockerThread join interrupted.");
            }
            this.blockerThread = null;
        }
        this.blockLog.save();
        this.uidTrafficDb.save();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Order matters. The controller must exist before preferences and notifications use it, and
     * the stores before receivers can save them. serviceState must come from VpnService.prepare
     * before loadPreferences passes it to updateWifiState. After the receivers are registered, a
     * service flagged as started either restores a pending pause or brings the tunnel up if
     * something blocks.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    public void onCreate() {
        super.onCreate();
        TelephonyCheck.checkTelephony(this);
        this.controller = new VpnSessionManager(this);
        // Binder threads add and remove callbacks while other threads notify them.
        this.callbacks = new CopyOnWriteArrayList<>();
        this.logCallbacks = new CopyOnWriteArrayList<>();

        // Native lookup is started once for each protocol cache, matching the two shutdown calls
        // in onDestroy.
        NativeFuncs.startup();
        SharedState.lookupStarted = true;
        NativeFuncs.startup();
        UdpOwnerLookup.lookupStarted = true;

        Context ctx = getApplicationContext();
        // Below API 23, scheduled jobs are cancelled and BackgroundJobService is told to stop;
        // onDestroy schedules job 1000 again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancelAll();
            }
            BackgroundJobService.stopRequested = true;
        }

        this.controller.startForegroundNotification();
        // vpnListener is given to PassList, and onDestroy removes it from
        // PassList.packageListeners.
        this.appFilter = new PassList(this, 100,
                null, this.vpnListener, null);
        this.blockLog = new BlockLogStore(getApplicationContext());
        this.uidTrafficDb = new IoListDbHelper(getApplicationContext());
        this.tcpAppList = new ArrayList<>();
        this.udpAppList = new ArrayList<>();
        this.systemIoDb = new TetherTrafficCounter(
                getApplicationContext(), this, "system_io_list_new.db", true);
        this.trafficDb = new TotalTrafficStore(getApplicationContext());
        this.trafficDb.registerTetherReceiver();

        SharedPreferences common = getApplicationContext()
                .getSharedPreferences("common_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = common.edit();
        try {
            PackageInfo pi = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            editor.putLong("_version", pi.versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (common.getBoolean("_rebooted", false)) {
            editor.remove("_rebooted").apply();
        }

        // A boot start clears the marker and turns off Wi-Fi handling before consent is checked.
        if (common.getBoolean("_on_boot", false)) {
            editor.putBoolean("_on_boot", false).apply();
            this.controller.updateWifiState(serviceState, false);
            if (VpnService.prepare(getApplicationContext()) != null) {
                serviceState = 999;
            } else {
                serviceState = 1;
            }
        } else {
            try {
                if (VpnService.prepare(getApplicationContext()) != null) {
                    serviceState = 999;
                } else {
                    serviceState = 1;
                }
            } catch (Exception e) {
                DebugLog.log(true, this, "prepare failed exception=" + e);
                serviceState = 999;
            }
        }

        getApplicationContext()
                .getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this.prefListener);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(this.actionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.actionReceiver, filter);
        }

        // Flags and settings are loaded without reconciling, so the tunnel decision below is made
        // once.
        updateNetworkState(true);
        loadPreferences(null);
        refreshVpnState(true);

        if (VpnSessionManager.isServiceStarted(this)) {
            if (serviceState == 1) {
                // A flagged start becomes state 3. A saved _resume_time in the future restores the
                // pause with the remaining whole seconds: 90500 ms left gives 90. An expired time
                // is removed.
                serviceState = 3;
                long remaining = common.getLong("_resume_time", 0L)
                        - System.currentTimeMillis();
                if (remaining > 0L) {
                    int seconds = (int) (remaining / 1000L);
                    tearDownVpnThread(true);
                    this.controller.scheduleResumeAlarm(seconds);
                    serviceState = 10;
                    notifyStateChanged();
                    updateNetworkState(false);
                } else {
                    editor.remove("_resume_time").apply();
                }
            }
            // Skipped while paused. Otherwise the tunnel is built only when isBlockingActive.
            if (serviceState != 10 && isBlockingActive()
                    && !establishVpn()) {
                DebugLog.log(true, this, "onCreate start blocking failed");
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(this.widgetReceiver, new IntentFilter("FROM_WIDGET"));
        WidgetProvider2.enqueueUpdate(this, serviceState, -1);
        this.controller.startForegroundNotification();
    }

    /**
     * Handles intents that carry ALARM. 100 ends a pause, while 1 and 2 are the window edges.
     * Starts without ALARM, such as the one from startAndBind, change nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int alarm;
        if (intent != null
                && (alarm = intent.getIntExtra("ALARM", 0)) > 0) {
            // Only a paused service resumes. The tunnel is built if something blocks; otherwise
            // the state becomes 3.
            if (alarm == 100) {
                if (serviceState == 10) {
                    this.controller.cancelResumeAlarm();
                    if (isBlockingActive()) {
                        if (!establishVpn()) {
                            DebugLog.log(true, this, "resume start blocking failed");
                        }
                    } else if (serviceState == 2) {
                        stopVpn();
                    } else {
                        serviceState = 3;
                        notifyStateChanged();
                    }
                }
                updateNetworkState(false);
            } else {
                // reconcileVpn first applies the window edge that fired, and then that edge's
                // alarm is scheduled again.
                reconcileVpn();
                if (alarm == 1) {
                    loadMidnightStart();
                } else if (alarm == 2) {
                    loadMidnightEnd();
                }
            }
        }
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Releases what onCreate set up and saves every store. vpnListener is removed from PassList's
     * static set; when it was the last listener, the shared package receiver is unregistered from
     * the application. Native lookups are shut down and their started flags cleared, so a new
     * instance starts them again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        notifyStateChanged();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.widgetReceiver);
        this.callbacks.clear();
        this.logCallbacks.clear();
        this.controller.cancelDailyAlarms();
        this.controller.cancelResumeAlarm();
        this.controller.updateWifiState(serviceState, false);
        this.controller.stopForegroundNotification();
        getApplicationContext()
                .getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this.prefListener);
        this.unregisterReceiver(this.actionReceiver);
        this.blockLog.save();
        this.uidTrafficDb.save();
        this.systemIoDb.unregisterTetherReceiver();
        this.systemIoDb.save();
        this.trafficDb.unregisterTetherReceiver();
        this.trafficDb.save();
        CountryCidrFilter.clearAll();

        PassList filter = this.appFilter;
        if (filter != null) {
            HashSet<PassList.PackageChangeListener> listeners =
                    (HashSet<PassList.PackageChangeListener>) PassList.packageListeners;
            if (listeners.remove(this.vpnListener)) {
                PassList.listenersValid = false;
                if (listeners.isEmpty()) {
                    if (PassList.packageReceiver != null) {
                        MyApplication.instance.unregisterReceiver(PassList.packageReceiver);
                    }
                    PassList.packageReceiver = null;
                }
            }
            this.appFilter = null;
        }

        // Two shutdown calls match the two startup calls in onCreate.
        NativeFuncs.shutdown();
        SharedState.lookupStarted = false;
        NativeFuncs.shutdown();
        UdpOwnerLookup.lookupStarted = false;
        Context ctx = this.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                ComponentName name = new ComponentName(ctx, BackgroundJobService.class);
                // Job 1000 runs after at least one second, on any network, with a 30 s linear
                // backoff.
                scheduler.schedule(new JobInfo.Builder(1000, name).setMinimumLatency(1000L)
                        .setOverrideDeadline(0L).setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Handles one TCP segment from the tunnel according to its flags. A SYN opens a relay for an
     * allowed owner, or is answered through sendFinPacket for a refused one. An ACK feeds payload
     * to the matching relay, and FIN or RST drives the relay's close steps. Relays are found by
     * the app-side source port.
     */
    public final void handleTcpPacket(SelectorThread selector, ByteBuffer buffer,
                                      FileOutputStream vpnOut, PacketBuilder pkt,
                                      TcpSegment seg) {
        // 0x02 is the SYN bit in the TCP flags.
        if ((seg.getFlags() & 2) == 2) {
            int ownerUid = this.resolveOwnerUid(
                    seg.getSourcePort(), seg.getDestinationPort(),
                    pkt.getSourceAddress(), pkt.getDestAddress(), true);
            if (ownerUid >= 0) {
                TcpClientConnection existing = this.tcpSessions.get(
                        seg.getSourcePort());
                // A repeated SYN for a port that already has a relay is ignored, whether or not
                // that relay is reading or writing.
                if (existing != null) {
                    if (!existing.reading && !existing.writing) {
                        return;
                    }
                    DebugLog.log(true, this, "SYN header (duplicate)");
                    return;
                }
                try {
                    PassList list = this.appFilter;
                    boolean hasPattern = list != null ? list.hasNonStandardPattern() : false;
                    boolean countryFilter = EasyCountryFilterFragment.loadEnabledCountries();
                    // The relay is told whether it carries system traffic and whether any pattern
                    // or country filter is on.
                    boolean systemPort =
                            isSpecialPort(seg.getSourcePort(), seg.getDestinationPort())
                                    || isSystemUid(ownerUid);
                    TcpClientConnection conn = new TcpClientConnection(
                            this, vpnOut, ownerUid, pkt, seg,
                            this.onWifi, systemPort, hasPattern | countryFilter);
                    conn.setAck(seg.getOptions());
                    synchronized (this.tcpSessions) {
                        this.tcpSessions.put(seg.getSourcePort(), conn);
                    }
                    selector.register(conn);
                } catch (IOException e) {
                    // A failed relay setup gets the same sendFinPacket answer as a refused owner.
                    DebugLog.log(true, this, "SYN not accept. blocked.");
                    this.controller.sendFinPacket(true, true, false,
                            pkt, seg, vpnOut);
                }
            } else {
                // Refused: the attempt is counted and answered with sendFinPacket.
                this.recordBlockedPacket(ownerUid,
                        seg.getDestinationPort(), pkt);
                this.controller.sendFinPacket(true, true, false,
                        pkt, seg, vpnOut);
            }
        } else if (!seg.isFin() && !seg.isRst()) {
            if (seg.isAck()) {
                int port = seg.getSourcePort();
                TcpClientConnection conn = this.tcpSessions.get(port);
                if (conn != null) {
                    conn.setAck(seg.getOptions());
                    // Only established relays accept data. The first ACK, while pendingFlag is
                    // still false, calls resumeReading(-1).
                    if (conn.established) {
                        if (!conn.pendingFlag) {
                            conn.resumeReading(-1L);
                        }
                        conn.pendingFlag = true;
                        conn.updateWindow(seg.getWindowSize(),
                                seg.getAckNumber());
                        long expectedSeq = conn.sendSeq;
                        // There is payload when the packet is longer than the TCP header plus the
                        // 20 IP header bytes. Segments with a sequence number below sendSeq are
                        // ignored.
                        if (buffer.limit() > seg.getHeaderLength() + 20
                                && seg.getSequenceNumber() >= expectedSeq) {
                            int payloadLen;
                            // Same sequence number as the queued write, so this is a resend of
                            // data still pending; the relay is only marked writable again.
                            if (conn.writePending
                                    && conn.ackedCount
                                    == seg.getSequenceNumber()) {
                                conn.setWritable(true);
                            } else {
                                if (!conn.writePending) {
                                    conn.sendSeq = seg.getSequenceNumber();
                                }
                                buffer.position(
                                        seg.getHeaderLength() + 20);
                                long seqNum = seg.getSequenceNumber();
                                synchronized (conn.writeLock) {
                                    // Pending unsent bytes are kept by compacting. Otherwise the
                                    // buffer starts fresh and ackedCount records this sequence
                                    // number.
                                    if (conn.writePending) {
                                        conn.writeBuffer.compact();
                                    } else {
                                        conn.ackedCount = seqNum;
                                    }
                                    // Payload that does not fit is dropped whole, and the relay is
                                    // marked not writable.
                                    if (buffer.remaining()
                                            > conn.writeBuffer.remaining()) {
                                        DebugLog.log(true, conn,
                                                "setPayload overflow");
                                        payloadLen = 0;
                                    } else {
                                        conn.writeBuffer.put(buffer);
                                        conn.writeBuffer.flip();
                                        payloadLen =
                                                conn.writeBuffer.remaining();
                                        conn.writePending = true;
                                    }
                                }
                                if (payloadLen > 0) {
                                    conn.setWritable(true);
                                } else {
                                    conn.setWritable(false);
                                }
                            }
                        }
                    } else if (conn.isPastClose(seg.getAckNumber())) {
                        // Not established: an ACK past the close point moves the close on, and an
                        // ACK in close phase 0 is answered with sendFinPacket.
                        conn.sendSeq = seg.getSequenceNumber();
                        conn.closeStep(false, false, false);
                    } else if (conn.closePhase == 0) {
                        this.controller.sendFinPacket(false, true, false,
                                pkt, seg, vpnOut);
                    }
                } else {
                    // An ACK for a port with no relay is answered with sendFinPacket.
                    this.controller.sendFinPacket(false, true, false,
                            pkt, seg, vpnOut);
                }
            }
        } else {
            // FIN or RST segment.
            int port = seg.getSourcePort();
            TcpClientConnection conn = this.tcpSessions.get(port);
            if (conn != null) {
                conn.setAck(seg.getOptions());
                conn.sendSeq = seg.getSequenceNumber();
                if (conn.established) {
                    selector.unregister(conn);
                    // RST aborts at once and forgets the port. FIN calls closeStep and keeps the
                    // entry.
                    if (seg.isRst()) {
                        conn.abort();
                        synchronized (this.tcpSessions) {
                            this.tcpSessions.remove(port);
                        }
                    } else {
                        conn.closeStep(false, false, false);
                    }
                } else if (seg.isRst()) {
                    // After a half close, RST only forgets the port.
                    DebugLog.log(true, this, "RST after harf closed.");
                    synchronized (this.tcpSessions) {
                        this.tcpSessions.remove(port);
                    }
                } else if (seg.isAck()
                        && conn.isPastClose(seg.getAckNumber())) {
                    conn.closeStep(false, true, seg.isFin());
                } else {
                    conn.closeStep(false, false, seg.isFin());
                }
            } else if (seg.isFin()) {
                // A FIN for a port with no relay is still answered.
                this.controller.sendFinPacket(true, false, false,
                        pkt, seg, vpnOut);
            }
        }
    }

    public final void handleUdpPacket(SelectorThread selector, ByteBuffer buffer,
                                      FileOutputStream vpnOut, PacketBuilder pkt,
                                      UdpHeader udp) {
        StringBuilder sb = new StringBuilder(32);
        sb.append(String.valueOf(udp.srcPort)).append(":");
        StringBuilder addrBuilder = new StringBuilder(16);
        addrBuilder.setLength(0);
        byte[] addr = pkt.getDestAddress();
        pkt.destAddress = addr;
        // Builds the dotted-decimal text of the destination, then trims the trailing dot.
        for (int i = 0; i < addr.length; i++) {
            addrBuilder.append(String.valueOf(addr[i] & 255));
            addrBuilder.append(".");
        }
        addrBuilder.setLength(addrBuilder.length() - 1);
        sb.append(addrBuilder.toString());
        UdpClient session = this.udpSessions.get(sb.toString());
        if (session == null) {
            int ownerUid = this.resolveOwnerUid(udp.srcPort, udp.dstPort,
                    pkt.getSourceAddress(), pkt.getDestAddress(), false);
            if (ownerUid >= 0) {
                try {
                    boolean systemPort =
                            this.shouldPassUdpPorts(udp.srcPort, udp.dstPort)
                                    || this.isTrustedUid(ownerUid);
                    session = new UdpClient(this, vpnOut, ownerUid, pkt,
                            udp, this.onWifi, systemPort);
                } catch (IOException e) {
                    // A failed UdpClient is stored as null. The next packet for this key resolves
                    // the owner again, and idle cleanup drops the null entry.
                    session = null;
                }
                synchronized (this.udpSessions) {
                    this.udpSessions.put(sb.toString(), session);
                }
            } else {
                // Refused datagrams are counted on every packet, because no session is stored for
                // them.
                this.recordBlockedPacket(ownerUid, udp.dstPort, pkt);
            }
        }
        buffer.position(28);
        if (session != null) {
            session.handshake();
            synchronized (session.buffers) {
                // When every buffer is in use, the datagram is dropped and logged.
                if (session.bufferCount >= session.buffers.length) {
                    DebugLog.log(true, session, "setPayload overflow");
                } else {
                    session.buffers[session.bufferCount].put(buffer);
                    session.buffers[session.bufferCount].flip();
                    session.bufferCount++;
                }
            }
            selector.register(session);
        }
    }

    /**
     * DNS (53), echo (7) and time (37), on either side of the flow.
     */
    public final boolean isSpecialPort(int srcPort, int dstPort) {
        return srcPort == 53 || srcPort == 7 || srcPort == 37
                || dstPort == 53 || dstPort == 7 || dstPort == 37;
    }

    /**
     * A uid and package name pair placed in the tunnel's app lists; reconcileVpn compares entries
     * by packageName.
     */
    public static class AppEntry {
        public final int uid;
        public final String packageName;

        public AppEntry(int uid, String name) {
            this.uid = uid;
            this.packageName = name;
        }
    }

    /**
     * Thrown inside the tunnel loop to request a rebuild. As an IOException it shares the loop's
     * teardown, and its type tells the thread to call establishVpn afterwards.
     */
    public static class RestartSignalException extends IOException {}
}
