/*
 * Handles the result broadcast after the widget asked WidgetSupportActivity to start blocking.
 * Response 20 opens MainActivity with action FROMWIDGET. Responses -3, 0 and 1 start and bind the
 * blocking service through a BlockingServiceConnection that carries the code. Any other value,
 * including the -1 read when the extra is absent, is ignored.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.Context;
import android.content.Intent;

import jp.co.galsalia.PackeSave.Activity.MainActivity;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

public class ResponseListener implements WidgetProvider2.ResponseCallback {

    public final WidgetProvider2 provider;
    public final Context context;

    public ResponseListener(WidgetProvider2 provider, Context context) {
        super();
        this.provider = provider;
        this.context = context;
    }

    @Override
    public void onResponse(Intent result) {
        int responseId = result.getIntExtra("response", -1);

        if (20 == responseId) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.setAction("FROMWIDGET");
            context.startActivity(launchIntent);

        } else if (-3 == responseId || 0 == responseId || 1 == responseId) {
            BlockingServiceConnection connection = new BlockingServiceConnection(this, responseId);
            NetBlockerService.startAndBind(this.context, connection);

        }
    }
}
