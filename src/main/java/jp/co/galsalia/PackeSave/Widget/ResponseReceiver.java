/*
 * Receives the local ACTIVITY_RESULT_ACTION broadcast sent by
 * WidgetSupportActivity.finishWithResponse and hands the result intent to a ResponseCallback.
 * WidgetProvider2 registers a new instance, paired with ResponseListener or
 * ServiceResponseHandler, before each start of that activity.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ResponseReceiver extends BroadcastReceiver {

    public final WidgetProvider2.ResponseCallback callback;

    public ResponseReceiver(WidgetProvider2 provider, WidgetProvider2.ResponseCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent result) {
        // one-shot receiver: unregister before handling the result
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        this.callback.onResponse(result);
    }
}
