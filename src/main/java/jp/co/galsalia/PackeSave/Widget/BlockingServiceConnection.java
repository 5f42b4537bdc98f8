/*
 * Binds to the blocking service and, once connected, runs one start sequence chosen by the
 * response id given at construction, then unbinds. The connection is built around a
 * ResponseListener, whose provider and context fields are used for the start call and the unbind.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.galsalia.PackeSave.Service.INetBlocker;

public class BlockingServiceConnection implements ServiceConnection {

    public final ResponseListener listener;
    public final int response;

    public BlockingServiceConnection(ResponseListener listener, int responseId) {
        super();
        this.listener = listener;
        this.response = responseId;
    }

    /**
     * Response 1 skips the setPolicy(103, 0) call, response -3 skips startBlocking, and any other
     * id runs both. A RemoteException from setPolicy is printed, and the remaining steps,
     * including the unbind, are skipped.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        INetBlocker netBlockerService = INetBlocker.Stub.asInterface(service);

        try {
            if (1 != response) {
                netBlockerService.setPolicy(103, 0);
            }

            if (-3 != response) {
                WidgetProvider2.startBlocking(this.listener.provider, this.listener.context, netBlockerService);
            }
            this.listener.context.unbindService(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
