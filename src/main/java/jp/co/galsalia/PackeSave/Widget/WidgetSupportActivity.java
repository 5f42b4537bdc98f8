/*
 * Runs as an activity with no visible content of its own and shows one dialog chosen by the int
 * extra under CMD_KEY. It shows a start confirmation, a VPN permission prompt or a stop-options
 * list. Button and cancel handlers receive this activity and a small id that tells the choices
 * apart. finishWithResponse posts the local broadcast that the widget's registered receiver waits
 * for, then closes without an animation. A missing or unknown command finishes at once with
 * response -2.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import app.ui.ImportExportDialogListener;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.ActivityResultHandler;

import listener.DialogButtonListener;
import listener.DialogCancelListener;

public class WidgetSupportActivity extends AppCompatActivity {

    public final static int CMD_START_BLOCK_ALARM = 1;
    public static final String CMD_KEY = "CMD_KEY";
    /**
     * The action that WidgetProvider2's receivers filter on. The reply value travels in the
     * "response" extra.
     */
    public static final String ACTIVITY_RESULT_ACTION = "startActivtyForResult";
    public final static int CMD_STOP_BLOCK = 2;
    public static final int RESULT_NONE = 0;
    public int pendingCmd = -1;
    /**
     * Registered in a field initializer, so the launcher exists before the activity is started, as
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The empty layout only gives the window content, since the dialogs are the only
        // interface.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        Intent intentStart = this.getIntent();
        // A missing extra reads as 0, which matches no command and goes to the default case.
        int cmdValue = intentStart.getIntExtra(CMD_KEY, 0);
        switch (cmdValue) {
            case CMD_START_BLOCK_ALARM:// start blocking
            {
                Intent vpnIntent = VpnSessionManager.prepareVpnIntent(getApplicationContext());
                // A null prepare intent shows a confirmation with three buttons and ids 0 to 2,
                // and a cancel with id 1. A non-null intent shows a dialog whose OK listener is
                // handed that intent, with a cancel id of 2.
                if (null == vpnIntent) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name_long);
                    builder.setMessage(R.string.start_blocking_alert_txt);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.yes_button_text, new DialogButtonListener(this, 0));
                    builder.setNeutralButton(R.string.no_button_text, new DialogButtonListener(this, 1));
                    builder.setOnCancelListener(new DialogCancelListener(this, 1));
                    builder.setNegativeButton(R.string.menu_button_text, new DialogButtonListener(this, 2));
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name_long);
                    builder.setMessage(R.string.confirm_vpn_test);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button_text, new ImportExportDialogListener(this, vpnIntent));
                    builder.setOnCancelListener(new DialogCancelListener(this, 2));
                    builder.create().show();
                }

                break;
            }
            case CMD_STOP_BLOCK: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.stop_blocking_alert_txt);
                // The list starts with nothing checked, and a row tap reports id 3 while OK,
                // Cancel and Menu report ids 4 to 6. A dialog cancel reports id 0.
                builder.setSingleChoiceItems(R.array.status_off_selections, -1, new DialogButtonListener(this, 3));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button_text, new DialogButtonListener(this, 4));
                builder.setNeutralButton(R.string.cancel_button_text, new DialogButtonListener(this, 5));
                builder.setNegativeButton(R.string.menu_button_text, new DialogButtonListener(this, 6));
                builder.setOnCancelListener(new DialogCancelListener(this, 0));
                builder.create().show();

                break;
            }
            default: {
                this.finishWithResponse(-2);
            }
        }// end of switch
    }// end of onCreate()

    /**
     * The broadcast is sent before finishing, so the receiver registered by the widget gets the
     * reply even though this activity is closing.
     */
    public final void finishWithResponse(int responseId) {
        // send the broadcast
        Intent result = new Intent(WidgetSupportActivity.ACTIVITY_RESULT_ACTION);
        result.putExtra("response", responseId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // finish the dummy activity
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish() on every close, including the one in finishWithResponse,
        // so none of them shows an exit animation.
        overridePendingTransition(0, 0); // turn off animation
    }
}
