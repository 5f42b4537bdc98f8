package jp.co.galsalia.PackeSave.Widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import app.ui.ImportExportDialogListener;

import b.e_2;

import d.i_2;

import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.ActivityResultHandler;

import q0.a_2;

import listener.DialogButtonListener;
import listener.DialogDismissListener;

/**
 * Frameless host for the widget's dialogs. The result leaves as a local ACTIVITY_RESULT_ACTION
 * broadcast carrying a "response" int, which ResponseReceiver picks up.
 */
public class WidgetSupportActivity extends i_2 {

    public final static int CMD_START_BLOCK_ALARM = 1;
    public static final String CMD_KEY = "CMD_KEY";
    /**
     * The value must stay identical to the filter that WidgetProvider2 registers, spelling
     * included.
     */
    public static final String ACTIVITY_RESULT_ACTION = "startActivtyForResult";
    public final static int CMD_STOP_BLOCK = 2;
    public static final int RESULT_NONE = 0;
    public int pendingCmd = -1;
    public final androidx.activity.result.c_2<Intent> resultLauncher = N(new e_2(), new ActivityResultHandler(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // An empty layout, so only the dialogs are visible.
        setContentView(layout);

        Intent intentStart = this.getIntent();
        // A missing extra reads as 0 and falls to the default branch, which answers -2.
        int cmdValue = intentStart.getIntExtra(CMD_KEY, 0);
        switch (cmdValue) {
            case CMD_START_BLOCK_ALARM:// start blocking
            {
                Intent vpnIntent = VpnSessionManager.prepareVpnIntent(getApplicationContext());
                // A null prepare intent gets the start confirmation with yes, no and menu choices.
                // Otherwise the OK button hands vpnIntent to ImportExportDialogListener.
                if (null == vpnIntent) {
                    androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(this);
                    builder.h(R.string.app_name_long);
                    builder.b(R.string.start_blocking_alert_txt);
                    builder.a.m = true;
                    builder.e(R.string.yes_button_text, new DialogButtonListener(this, 0));
                    builder.d(R.string.no_button_text, new DialogButtonListener(this, 1));
                    builder.a.n = new DialogDismissListener(this, 1);
                    builder.c(R.string.menu_button_text, new DialogButtonListener(this, 2));
                    builder.a().show();
                } else {
                    androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(this);
                    builder.h(R.string.app_name_long);
                    builder.b(R.string.confirm_vpn_test);
                    builder.a.m = true;
                    builder.e(R.string.ok_button_text, new ImportExportDialogListener(this, vpnIntent));
                    builder.a.n = new DialogDismissListener(this, 2);
                    builder.a().show();
                }

                break;
            }
            case CMD_STOP_BLOCK: {
                androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(this);
                builder.h(R.string.stop_blocking_alert_txt);
                builder.g(R.array.status_off_selections, -1, new DialogButtonListener(this, 3));
                builder.a.m = true;
                builder.e(R.string.ok_button_text, new DialogButtonListener(this, 4));
                builder.d(R.string.cancel_button_text, new DialogButtonListener(this, 5));
                builder.c(R.string.menu_button_text, new DialogButtonListener(this, 6));
                builder.a.n = new DialogDismissListener(this, 0);
                builder.a().show();

                break;
            }
            default: {
                // -2 is ignored by ResponseListener. ServiceResponseHandler binds and unbinds
                // without acting on it.
                this.finishWithResponse(-2);
            }
        }// end of switch
    }// end of onCreate()

    /**
     * The broadcast is sent before finishing, and each waiting receiver handles only the first
     * one.
     */
    public final void finishWithResponse(int responseId) {
        // send the broadcast
        Intent result = new Intent(WidgetSupportActivity.ACTIVITY_RESULT_ACTION);
        result.putExtra("response", responseId);
        a_2.a(this).c(result);

        // finish the dummy activity
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0); // turn off animation
    }
}
