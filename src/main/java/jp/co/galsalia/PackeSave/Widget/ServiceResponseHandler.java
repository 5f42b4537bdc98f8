/*
 * Acts on the response id that WidgetSupportActivity broadcasts after its stop dialog closes. The
 * id is read from the intent's "response" extra. Response 20 only opens the main activity. Every
 * other id starts and binds the blocking service, and the chosen setPolicy calls run in the
 * connection callback once the binder arrives. The connection unbinds itself after acting, and a
 * stop can be followed by one more start-and-bind when VpnSessionManager asks for it.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.daldelin.DebugLog;
import app.ui.ErrorMessages;

import jp.co.galsalia.PackeSave.Activity.MainActivity;
import jp.co.galsalia.PackeSave.Service.INetBlocker;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;

public class ServiceResponseHandler implements WidgetProvider2.ResponseCallback {

    public final WidgetProvider2 provider;
    public final Context context;

    public ServiceResponseHandler(WidgetProvider2 provider, Context context) {
        super();
        this.provider = provider;
        this.context = context;
    }

    @Override
    public void onResponse(Intent result) {
        // A missing extra gives -1, which takes the bind path but matches no case, so the service
        // is bound and then unbound with no policy call.
        final int responseId = result.getIntExtra("response", -1);

        // Launching MainActivity with the "FROMWIDGET" action needs no service, so this branch
        // never binds.
        if (20 == responseId) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.setAction("FROMWIDGET");
            context.startActivity(launchIntent);

        } else {
            ServiceConnection connection = new ServiceConnection() {// Inner Anonymous Class

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    final INetBlocker netBlockerService = INetBlocker.Stub.asInterface(service);
                    // Ids other than 10, 11 and 12 fall through with no action before the unbind
                    // below.
                    switch (responseId) {
                        case 10:// stop blocking
                        {
                            WidgetProvider2 widgetProvider = ServiceResponseHandler.this.provider;
                            // With a null binder proxy, the progress display and policy 101 are
                            // skipped, but the service is still recorded as not started at the
                            // line after this block.
                            if (null != netBlockerService) {
                                widgetProvider.updateWidgetProgress(context, true);
                                try {
                                    // A zero result, a nonzero result and a RemoteException all
                                    // record the service as not started, so the stored flag does
                                    // not depend on the reply.
                                    if (netBlockerService.setPolicy(101, 0) == 0) {
                                        widgetProvider.setServiceBlocking(context, false);
                                    } else {
                                        widgetProvider.setServiceBlocking(context, false);
                                    }
                                } catch (RemoteException e) {
                                    DebugLog.log(true, widgetProvider, ErrorMessages.formatErrorMessage("stopBlocking(),Service communication error.\n", e));
                                    widgetProvider.setServiceBlocking(context, false);
                                }
                                // The spinner shown before the call is cleared only after the
                                // reply or exception, so the widget shows progress for the whole
                                // remote call.
                                widgetProvider.updateWidgetProgress(context, false);
                            }
                            ServiceResponseHandler.this.provider.setServiceBlocking(context, false);
                            if (null != netBlockerService) {
                                try {
                                    // Policy 200 is sent after policy 101 on the same binder, and
                                    // a failure here is only logged.
                                    netBlockerService.setPolicy(200, 0);
                                } catch (RemoteException e) {
                                    DebugLog.log(true, ServiceResponseHandler.this.provider, ErrorMessages.formatErrorMessage("stopService(),Service communication error.\n", e));
                                }
                            }
                            break;
                        }
                        case 11:// suspend blocking (300)
                        {
                            // Response 11 passes 300 and response 12 passes 600 as the seconds
                            // argument.
                            WidgetProvider2.suspendBlocking(ServiceResponseHandler.this.provider, netBlockerService, 300);
                            break;
                        }
                        case 12:// suspend blocking (600)
                        {
                            WidgetProvider2.suspendBlocking(ServiceResponseHandler.this.provider, netBlockerService, 600);
                            break;
                        }
                    }
                    // must unbind service
                    context.unbindService(this);
                    // This check runs after the unbind. When a stop meets shouldStartOnScreenOff,
                    // the service is started and bound again with a connection that unbinds as
                    // soon as it connects, so that bind does nothing but start the service.
                    if (10 == responseId && VpnSessionManager.shouldStartOnScreenOff(context)) {
                        NetBlockerService.startAndBind(context, new ServiceConnection() {// Inner Anonymous Class

                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                context.unbindService(this);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {

                            }
                        });
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

            };

            // This returns at once. All the switch work above runs later, in onServiceConnected,
            // only if the bind succeeds.
            NetBlockerService.startAndBind(context, connection);

        }
    }
}
