/*
 * Draws the home-screen widgets and turns their button taps into service actions. Button 1 opens
 * WidgetSupportActivity with a start or stop command and registers a local receiver whose callback
 * handles the reply. Button 2 opens the main activity. Redraws go through updateWidgets, which
 * builds one RemoteViews per widget id from the status code and list id. Those two values are kept
 * in static fields shared by every instance and call. refreshWidgets throttles repeated identical
 * redraws, and enqueueUpdate collects requests into a locked queue and posts an UpdateRunnable on
 * a fresh HandlerThread.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import app.daldelin.DebugLog;
import app.daldelin.TimePickerCompat;
import app.ui.ErrorMessages;

import jp.co.galsalia.PackeSave.Activity.MainActivity;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Service.INetBlocker;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WidgetProvider2 extends AppWidgetProvider {

    /**
     * Button actions are this prefix plus BTN1 or BTN2, giving "CLICK_BTN1" and "CLICK_BTN2",
     * which onReceive matches.
     */
    private final static String BTN_ACTION_NAME = "CLICK_BTN";
    private final static String BTN1 = "1";
    private final static String BTN2 = "2";
    /**
     * 0 means not yet set. The code sets it to 1 or 999 on first update. updateWidgets draws 1, 2
     * or 3, and 10 with their own icons, and any other value with the no-vpn icon.
     */
    public static int blockingState = 0;
    /**
     * -1 means no list chosen yet, and refreshWidgets never stores -1. -999 tells updateWidgets to
     * hide the list label and icon.
     */
    public static int listId = -1;
    /**
     * Set only when refreshWidgets sees the same status and list id again, and used to drop
     * repeats within 1000 ms.
     */
    public static long lastRefreshTime = 0;
    /**
     * Every read and write in enqueueUpdate happens inside synchronized on this list.
     */
    public static final LinkedList<PendingUpdate> pendingUpdates = new LinkedList<>();
    /**
     * Replaced on each enqueueUpdate, and the previous thread is quit first.
     */
    public static HandlerThread updateThread = null;

    public WidgetProvider2() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // handle widget button clicks
        String action = (intent != null) ? intent.getAction() : null;
        if (null != action) {
            switch (action) {
                case BTN_ACTION_NAME + BTN1: {// vpn service start/stop
                    Context appContext = context.getApplicationContext();
                    // States 2 and 3 mean blocking is on or active, so a tap asks to stop and the
                    // reply goes to ServiceResponseHandler. Any other state takes the start path
                    // through launchSupportActivity.
                    switch (blockingState) {
                        case 2:
                        case 3: {// start-->stop
                            Intent intentTemp = new Intent(appContext, WidgetSupportActivity.class);
                            intentTemp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentTemp.putExtra(WidgetSupportActivity.CMD_KEY, WidgetSupportActivity.CMD_STOP_BLOCK);
                            ResponseCallback responseCallback = new ServiceResponseHandler(this, appContext);
                            // A new receiver is registered on every tap, and it must be in place
                            // before the activity starts so the activity's reply broadcast is not
                            // missed.
                            LocalBroadcastManager.getInstance(appContext).registerReceiver(new ResponseReceiver(this, responseCallback), new IntentFilter(WidgetSupportActivity.ACTIVITY_RESULT_ACTION));
                            appContext.startActivity(intentTemp);
                            break;
                        }
                        default: {
                            launchSupportActivity(appContext);
                            break;
                        }
                    }
                    break;
                }
                case BTN_ACTION_NAME + BTN2: {
                    Context appContext = context.getApplicationContext();
                    Intent intentSetting = new Intent(appContext, MainActivity.class);
                    intentSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentSetting.setAction("FROMWIDGET2");
                    appContext.startActivity(intentSetting);
                    break;
                }
                // Any other action, including the standard widget update and delete broadcasts,
                // goes to AppWidgetProvider, which dispatches them to onUpdate and the other
                // callbacks below.
                default:
                    super.onReceive(context, intent);
                    break;
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // when user change widget size
        // On first use, a non-null prepare intent maps to 999 (no-vpn icon) and null maps to 1
        // (stopped).
        if (0 == WidgetProvider2.blockingState) {// first start
            Intent vpnIntent = VpnSessionManager.prepareVpnIntent(context);
            if (vpnIntent != null) WidgetProvider2.blockingState = 999;// no vpn
            else WidgetProvider2.blockingState = 1;
        }

        // Only the resized widget is redrawn, so its layout can switch between the narrow and wide
        // variants.
        updateWidgets(context, appWidgetManager, new int[]{appWidgetId}, listId, WidgetProvider2.blockingState, false);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (0 == WidgetProvider2.blockingState) {// first start
            Intent vpnIntent = VpnSessionManager.prepareVpnIntent(context);
            if (vpnIntent != null) WidgetProvider2.blockingState = 999;// no vpn
            else WidgetProvider2.blockingState = 1;
        }
        // Unlike the resize path, this redraws every widget through refreshWidgets, so the
        // one-second throttle and the stored list id apply here.
        refreshWidgets(context.getApplicationContext(), listId, WidgetProvider2.blockingState);

        // notify local listeners that the widget was updated
        Intent intentUpdate = new Intent("FROM_WIDGET");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intentUpdate);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Each widget id gets its own RemoteViews, built from the given list id and status, not from
     * the static fields. progress only decides whether the spinner is shown.
     */
    public static void updateWidgets(Context context, AppWidgetManager widgetManager, int[] appWidgetIds, int listId, int status, boolean progress) {
        for (int appWidgetId : appWidgetIds) {
            int minWidth = widgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int layoutId = R.layout.widget_screen2;
            // A widget reported narrower than 110 gets the compact layout. For example, a min
            // width of 100 selects widget_screen, and 110 keeps widget_screen2.
            if (110 > minWidth) {
                layoutId = R.layout.widget_screen;
            }
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
            // set listener for button 1
            Intent intent1 = new Intent(context.getApplicationContext(), WidgetProvider2.class);
            intent1.setAction(BTN_ACTION_NAME + BTN1);
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent1;
            // FLAG_IMMUTABLE exists from API 23. Using appWidgetId as the request code gives each
            // widget its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on every
            // redraw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteViews.setOnClickPendingIntent(R.id.statusButton, pendingIntent1);

            // setImageViewResource for status button
            int resourceId = R.drawable.wg_novpn;
            switch (status) {
                case 1:
                    resourceId = R.drawable.wg_stop;
                    break;
                case 2:
                case 3:
                    resourceId = R.drawable.wg_operation;
                    break;
                case 10:
                    resourceId = R.drawable.wg_pause;
                    break;
            }
            remoteViews.setImageViewResource(R.id.statusButton, resourceId);

            // set listener for button 2
            Intent intent2 = new Intent(context.getApplicationContext(), WidgetProvider2.class);
            intent2.setAction(BTN_ACTION_NAME + BTN2);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent2;
            // This shares its request code with button 1's intent, but the two actions differ, so
            // the system keeps them as separate PendingIntents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteViews.setOnClickPendingIntent(R.id.blockListButtonLayout, pendingIntent2);

            // set list name by list id
            if (-999 == listId) {
                remoteViews.setViewVisibility(R.id.blockListButton1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.blockListButton2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.blockListButton2Image, View.INVISIBLE);
            } else {
                String listLabelStr = AppListUtil.getAppLabel(listId);
                if (null == listLabelStr) {
                    remoteViews.setViewVisibility(R.id.blockListButton1, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.blockListButton2, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.blockListButton2Image, View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.blockListButton1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.blockListButton2, View.VISIBLE);

                    // set app icon
                    int letterDrawable = 16;
                    // If no icon is found, the fallback launcher drawable is tried, and only when
                    // both are null is the icon view hidden.
                    Drawable iconDrawable = AppListUtil.getIconOrDefault(listId, (byte) letterDrawable);
                    if (null == iconDrawable) {
                        iconDrawable = TimePickerCompat.loadDrawable(context.getApplicationContext(), R.drawable.ic_launcher_none);
                    }

                    if (null != iconDrawable) {
                        remoteViews.setViewVisibility(R.id.blockListButton2Image, View.VISIBLE);
                        Bitmap iconBitmap;
                        if (iconDrawable instanceof BitmapDrawable) {
                            iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                        } else {
                            int sourceWidth = iconDrawable.getIntrinsicWidth();
                            // Drawables with no intrinsic size report -1, and createBitmap rejects
                            // sizes of 0 or less, so each side is clamped to 1 pixel.
                            if (0 >= sourceWidth) sourceWidth = 1;
                            int sourceHeight = iconDrawable.getIntrinsicHeight();
                            if (0 >= sourceHeight) sourceHeight = 1;
                            Bitmap.Config sourceConfig = Bitmap.Config.ARGB_8888;
                            iconBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, sourceConfig);
                            Canvas sourceCanvas = new Canvas(iconBitmap);
                            iconDrawable.setBounds(0, 0, sourceCanvas.getWidth(), sourceCanvas.getHeight());
                            iconDrawable.draw(sourceCanvas);
                        }
                        // Bitmap icons are used directly and other drawables are painted onto an
                        // ARGB canvas, then both are scaled to 16×16 before being sent to the
                        // widget.
                        remoteViews.setImageViewBitmap(R.id.blockListButton2Image, Bitmap.createScaledBitmap(iconBitmap, 16, 16, true));
                    } else {
                        remoteViews.setViewVisibility(R.id.blockListButton2Image, View.INVISIBLE);
                    }

                    // set list name
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
                    remoteViews.setTextViewText(R.id.blockListButton1, dateFormat.format(new Date()));
                    remoteViews.setTextViewText(R.id.blockListButton2, listLabelStr);

                }
            }
            // Only updateWidgetProgress passes true, and every other caller draws with the spinner
            // gone.
            if (progress) {
                remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
            }else  {
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
            }
            widgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Stores the new status and list id in the static fields, then redraws every instance of this
     * widget from those fields.
     */
    public static void refreshWidgets(Context context, int listId, int newStatus) {
        // Status values above 10000 carry an offset that is removed here. For example, 10002 is
        // stored and drawn as 2.
        if (newStatus > 10000) {
            newStatus -= 10000;
        }
        // skip repeated identical refreshes within one second
        if (WidgetProvider2.blockingState == newStatus && -1 != listId && listId == WidgetProvider2.listId) {
            long curTime = System.currentTimeMillis();
            if (WidgetProvider2.lastRefreshTime + 1000 >= curTime) {
                return;
            }
            WidgetProvider2.lastRefreshTime = curTime;
        }
        WidgetProvider2.blockingState = newStatus;
        // A list id of -1 keeps the stored list, so status-only callers do not clear it.
        if (-1 != listId) {
            WidgetProvider2.listId = listId;
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider2.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        updateWidgets(context, appWidgetManager, allWidgetIds, WidgetProvider2.listId, WidgetProvider2.blockingState, false);
    }

    /**
     * One queued redraw request. timestamp is in whole seconds, so it groups requests made in the
     * same second.
     */
    public static class PendingUpdate {
        public final int listId;
        public final int status;
        public final long timestamp;

        public PendingUpdate(int listId, int status, long timestamp) {
            this.listId = listId;
            this.status = status;
            this.timestamp = timestamp;
        }
    }

    /**
     * Queues a redraw request, then debounces it: each call quits the previous HandlerThread and
     * schedules a single UpdateRunnable on a new one.
     */
    public static void enqueueUpdate(Context context, int status, int listId) {
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider2.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // With no widgets placed, nothing is queued or scheduled.
        if (null == allWidgetIds || allWidgetIds.length <= 0) return;

        // If status is 0, keep current status
        if (0 == status) status = WidgetProvider2.blockingState;
        else if (status == WidgetProvider2.blockingState && -1 == listId) return;

        // batch updates within same second
        long secondStamp = System.currentTimeMillis() / 1000;

        synchronized (pendingUpdates) {
            Iterator<PendingUpdate> iterator = pendingUpdates.iterator();
            while (iterator.hasNext()){
                PendingUpdate queued = iterator.next();
                // Earlier entries with the same list, status and second are removed before this
                // one is appended, so each such triple appears at most once.
                if (queued.listId == listId && queued.status == status && queued.timestamp == secondStamp) {
                    iterator.remove();
                }
            }
            pendingUpdates.add(new PendingUpdate(listId, status, secondStamp));

            // Quitting the looper drops its pending messages, so the runnable posted by the
            // previous call does not run and only the latest schedule survives.
            if (null != updateThread) updateThread.quit();
            updateThread = new HandlerThread("enqueueUpdate");
            updateThread.start();

            // The delay is 750 ms when a list id is given and 100 ms for status-only requests.
            int timeValue = 750;
            if (-1 == listId) timeValue = 100;// status only, update sooner
            try {
                new Handler(updateThread.getLooper()).postDelayed(new UpdateRunnable(), timeValue);
            } catch (IllegalStateException ex) {
                DebugLog.log(false, null, "updateStatus(),enqueueUpdate exception:" + ex);
            }
        }
    }

    /**
     * The start path sends CMD_START_BLOCK_ALARM. Its reply goes to a ResponseListener, which
     * BlockingServiceConnection later uses for its provider and context.
     */
    public final void launchSupportActivity(Context context) {
        Intent intentTemp = new Intent(context, WidgetSupportActivity.class);
        intentTemp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentTemp.putExtra(WidgetSupportActivity.CMD_KEY, WidgetSupportActivity.CMD_START_BLOCK_ALARM);
        ResponseCallback responseCallback = new ResponseListener(this, context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new ResponseReceiver(this, responseCallback), new IntentFilter(WidgetSupportActivity.ACTIVITY_RESULT_ACTION));
        context.startActivity(intentTemp);
    }

    public final void setServiceBlocking(Context context, boolean serviceBlocking) {
        if (serviceBlocking) {
            VpnSessionManager.setServiceStarted(context, true);
        } else {
            VpnSessionManager.setServiceStarted(context, false);
        }
    }

    public interface ResponseCallback {
        void onResponse(Intent result);
    }

    /**
     * The spinner is shown for the whole remote call. Policy result 0 records the service as
     * started and any other result as not started. A RemoteException is logged and leaves the
     * stored flag unchanged, and the spinner is cleared in every case.
     */
    public static void startBlocking(WidgetProvider2 provider, Context appContext, INetBlocker netBlockerService) {
        if (null == netBlockerService) {
            return;
        }
        provider.updateWidgetProgress(appContext, true);

        try {
            if (netBlockerService.setPolicy(100, 0) == 0) {// done
                provider.setServiceBlocking(appContext, true);
            } else {//failed
                DebugLog.log(true, provider, "startBlocking(),Service error. not started");
                provider.setServiceBlocking(appContext, false);
            }
        } catch (RemoteException ex) {
            DebugLog.log(true, provider, ErrorMessages.formatErrorMessage("startBlocking(),Service communication error.\n", ex));
        }

        provider.updateWidgetProgress(appContext, false);
    }

    /**
     * Redraws all widgets from the stored list id and status, changing only whether the spinner is
     * visible.
     */
    public final void updateWidgetProgress(Context appContext, boolean progress) {
        ComponentName thisWidget = new ComponentName(appContext, WidgetProvider2.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        WidgetProvider2.updateWidgets(appContext, appWidgetManager, allWidgetIds, WidgetProvider2.listId, WidgetProvider2.blockingState, progress);
    }

    /**
     * The seconds argument is passed through as given. A null service is ignored, and a
     * RemoteException is only logged.
     */
    public static void suspendBlocking(WidgetProvider2 provider, INetBlocker netBlockerService, int seconds) {
        if (null != netBlockerService) {
            try {
                netBlockerService.setPolicy(300, seconds);
            } catch (RemoteException ex) {
                DebugLog.log(true, provider, ErrorMessages.formatErrorMessage("suspendBlocking(),Service communication error.\n", ex));
            }
        }

    }
}
