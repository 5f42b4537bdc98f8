/*
 * Shows the service status as text on a button with a matching icon. onResultReceived maps a
 * status code and three boolean flags to a string resource and a drawable. showStatus then styles
 * that text with colour and size spans depending on licence, orientation and a stored setting.
 * showStatus remembers the last status and restricted flag, so onHiddenChanged and
 * onServiceConnected can redraw by passing -1. A tap on the button or the icon locks ClickGuard
 * and opens a dialog chosen by currentState, whose buttons are handled by
 * StatusDialogClickListener with a mode code and whose dismissal goes to a DismissListener.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.DismissListener;
import androidx.appcompat.app.AlertDialog;
import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.PassList;
import app.ui.NoOpDialogListener;

public class StatusFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreateView and nulled in onDestroyView; the status callbacks find their views
     * through it.
     */
    public View statusView = null;

    public static final int STATE_NONE = 0;
    /**
     * Last code from onResultReceived with the 10000 offset removed; onClick chooses the dialog
     * from it.
     */
    public int currentState = STATE_NONE;
    /**
     * Reset to -1 each time the stop dialog opens, matching the -1 checked item so nothing starts
     * selected.
     */
    public int selectedOption = -1;

    /**
     * -1 means nothing has been shown yet, so a redraw request with -1 returns without drawing.
     */
    public int lastStatus = -1;
    public boolean lastRestricted = false;

    /**
     * Compares display width with height instead of reading the configuration; a square display
     * counts as portrait because x <= y, and 1080 by 1920 gives portrait.
     */
    public final int getOrientation() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int orientation = point.x <= point.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    /**
     * Only the three running texts can be changed, and only when their resource has a newline
     * after position 0. If the reloaded pass list has a non-standard pattern, the filter notice is
     * spliced in just before that first newline, so "A\nB" becomes "A" + notice + "\nB". Every
     * other resource is returned as is.
     */
    public final String getStatusText(int resId) {
        String str;
        if (resId == jp.co.galsalia.PackeSave.R.string.status_running_wifi
                || resId == jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_off
                || resId == jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_on) {
            str = getResources().getString(resId);
            int pos = str.indexOf('\n');
            if (pos > 0) {
                PassList passList = getPassList();
                // Reloaded before the check so the notice follows the current pass list contents.
                passList.reloadPassList();
                if (passList.hasNonStandardPattern()) {
                    // Insert the filter notice after the first line
                    String appendStr = getString(jp.co.galsalia.PackeSave.R.string.filter_apply_text);
                    StringBuilder sb = new StringBuilder();
                    sb.append(str.substring(0, pos));
                    sb.append(appendStr);
                    sb.append(str.substring(pos));
                    return sb.toString();
                }
            }
        } else {
            str = getResources().getString(resId);
        }
        return str;
    }

    public final void showStatus(TextView statusBtnTxt, int statusResId, boolean restricted) {
        // -1 redisplays the last shown status
        if (statusResId != -1) {
            // A real status is remembered with its flag so a later call with -1 can replay it
            // exactly.
            lastStatus = statusResId;
            lastRestricted = restricted;
        } else {
            if (lastStatus == -1) {
                return;
            }
            statusResId = lastStatus;
            restricted = lastRestricted;
        }

        // Plain status text is shown when the status is not restricted or a licence is held;
        // otherwise the restricted-mode notice is added on a new line.
        if (!restricted || LicenseManager.isLicensed(activity)) {
            if (statusResId == jp.co.galsalia.PackeSave.R.string.status_not_prepared) {
                String text = getString(statusResId);
                int enterPos = text.indexOf("\n");
                SpannableString spannableString = new SpannableString(text);
                // The first line is coloured red (ARGB 0xFFC00000); only in portrait is everything
                // after the first newline shrunk to 75%.
                spannableString.setSpan(new ForegroundColorSpan(0xFFC00000), 0, enterPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.75f);
                    spannableString.setSpan(relativeSizeSpan, enterPos + 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                statusBtnTxt.setText(spannableString);
            } else if (statusResId == jp.co.galsalia.PackeSave.R.string.status_suspending
                    || statusResId == jp.co.galsalia.PackeSave.R.string.status_stopped) {
                String text = getStatusText(statusResId);
                SharedPreferences pref = activity.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
                // With the screen-off start setting on, the reconnect-option text is appended and
                // only that tail, from the original text length to the end, is drawn at 80% size
                // in blue (0xFF4040C0).
                if (pref.getBoolean("_start_packesave_at_screen_off", false)) {
                    StringBuilder sb = new StringBuilder(text);
                    String append = getString(jp.co.galsalia.PackeSave.R.string.status_append_vpn_reconnect_option);
                    sb.append(append);
                    SpannableString spannableString = new SpannableString(sb.toString());

                    spannableString.setSpan(new RelativeSizeSpan(0.8f), text.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(0xFF4040C0), text.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    statusBtnTxt.setText(spannableString);
                } else {
                    statusBtnTxt.setText(text);
                }
            } else {
                String text = getStatusText(statusResId);
                statusBtnTxt.setText(text);
            }
        } else {
            String text = getStatusText(statusResId)
                    + "\n"
                    + getString(jp.co.galsalia.PackeSave.R.string.status_restricted_mode);
            // In portrait the text after the last newline, which is the end of the restricted
            // notice, is shrunk to 90%; landscape keeps one size.
            if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                SpannableString spannableString = new SpannableString(text);
                RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.9f);
                spannableString.setSpan(relativeSizeSpan, text.lastIndexOf("\n") + 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                statusBtnTxt.setText(spannableString);
            } else {
                statusBtnTxt.setText(text);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = inflater.inflate(jp.co.galsalia.PackeSave.R.layout.status_fragment, container, false);
        Button statusBtn = (Button) statusView.findViewById(jp.co.galsalia.PackeSave.R.id.statusButton);
        // The button and the state icon both route taps to this fragment's onClick.
        statusBtn.setOnClickListener(this);

        ImageView truckView = (ImageView) statusView.findViewById(jp.co.galsalia.PackeSave.R.id.imageView1);
        truckView.setOnClickListener(this);

        return statusView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment does not keep the destroyed view hierarchy.
        statusView = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible the remembered status is redrawn; -1 makes showStatus use the stored
        // restricted flag and ignore the false passed here.
        if (!hidden) {
            TextView statusBtnTxt = statusView.findViewById(jp.co.galsalia.PackeSave.R.id.statusButtonText);
            showStatus(statusBtnTxt, -1, false);
        }
    }

    @Override
    public void onServiceConnected() {
        TextView statusBtnTxt = statusView.findViewById(jp.co.galsalia.PackeSave.R.id.statusButtonText);
        // Redraws the remembered status once the service connects, again through the -1 replay
        // path.
        showStatus(statusBtnTxt, -1, false);
    }

    @Override
    public void onResultReceived(int status, boolean[] params) {
        // Statuses above 10000 carry an offset of 10000
        if (status > 10000) {
            // A code of 10002 becomes 2, while exactly 10000 is left unchanged.
            status = status - 10000;
        }
        TextView txtView = statusView.findViewById(jp.co.galsalia.PackeSave.R.id.statusButtonText);
        ImageView stateIcon = statusView.findViewById(jp.co.galsalia.PackeSave.R.id.imageView1);
        // The old image is cleared, plus the drawing cache below API P, before the new state icon
        // is set.
        stateIcon.setImageDrawable(null);
        stateIcon.setImageBitmap(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            stateIcon.setDrawingCacheEnabled(false);
            stateIcon.destroyDrawingCache();
        }

        // Stored before the switch, so onClick also sees codes that are not recognised and fall to
        // the default case.
        currentState = status;
        switch (status) {
            case 999: // not prepared
                showStatus(txtView, jp.co.galsalia.PackeSave.R.string.status_not_prepared, false);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_van_non_perm);
                break;
            // params[2] wins and gives the midnight text. With it false, params[1] true gives
            // Wi-Fi, and params[0] false with params[1] false gives screen-on. params[0] true with
            // params[1] false keeps the screen-off default, so {true,false,false} shows
            // screen-off. This case reads three params entries.
            case 2: { // running
                int messageResId = jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_off;
                boolean restricted = true;
                if (params[2])
                    messageResId = jp.co.galsalia.PackeSave.R.string.status_running_midnight;
                else if (params[0]) {
                    if (params[1])
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_wifi;
                } else {
                    if (params[1])
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_wifi;
                    else
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_on;
                }
                showStatus(txtView, messageResId, restricted);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_operation);
            }
            break;

            // Reads only params[0] and params[1] and uses the unlimited texts; restricted is still
            // passed as true, so these texts also go through the licence check in showStatus.
            case 3: { // running without restriction
                int messageResId = jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_off;
                boolean restricted = true;
                if (params[0]) {
                    if (params[1])
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_wifi_unlimited;
                } else {
                    if (params[1])
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_wifi_unlimited;
                    else
                        messageResId = jp.co.galsalia.PackeSave.R.string.status_running_3g_screen_on_unlimited;
                }
                showStatus(txtView, messageResId, restricted);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_operation);
            }
            break;

            case 10: // temporarily suspended
                showStatus(txtView, jp.co.galsalia.PackeSave.R.string.status_suspending, false);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_temp_dis);
                break;

            case 998: // VPN error
                showStatus(txtView, jp.co.galsalia.PackeSave.R.string.status_vpn_error, false);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_van_non_perm);
                break;

            // Every other code, including 0 and 1, shows the stopped text and icon.
            default:
                showStatus(txtView, jp.co.galsalia.PackeSave.R.string.status_stopped, false);
                stateIcon.setImageResource(jp.co.galsalia.PackeSave.R.drawable.ic_stop);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // A locked ClickGuard ignores the tap; it is locked before the dialog is built so a second
        // tap cannot open another one.
        if (ClickGuard.isLocked()) return;
        ClickGuard.setLocked(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Running states (2, 3) get a single-choice stop menu, using listener mode 0 for item
        // picks and 1 for OK. Other states except 999, including 998 and 10, get a start prompt
        // with mode 3. State 999 gets the VPN test prompt with mode 2 and no negative button.
        if (currentState == 2 || currentState == 3) {
            selectedOption = -1;
            builder.setTitle(jp.co.galsalia.PackeSave.R.string.stop_blocking_alert_txt);
            builder.setSingleChoiceItems(jp.co.galsalia.PackeSave.R.array.status_off_selections, -1,
                    new StatusDialogClickListener(this, 0));
            builder.setCancelable(true);
            builder.setPositiveButton(jp.co.galsalia.PackeSave.R.string.ok_button_text,
                    new StatusDialogClickListener(this, 1));
            builder.setNegativeButton(jp.co.galsalia.PackeSave.R.string.cancel_button_text, NoOpDialogListener.statusAck);
        } else if (currentState != 999) {
            builder.setMessage(jp.co.galsalia.PackeSave.R.string.start_blocking_alert_txt);
            builder.setCancelable(true);
            builder.setPositiveButton(jp.co.galsalia.PackeSave.R.string.yes_button_text,
                    new StatusDialogClickListener(this, 3));
            builder.setNegativeButton(jp.co.galsalia.PackeSave.R.string.no_button_text, NoOpDialogListener.statusDefault);
        }else{
            builder.setMessage(jp.co.galsalia.PackeSave.R.string.confirm_vpn_test);
            builder.setCancelable(true);
            builder.setPositiveButton(jp.co.galsalia.PackeSave.R.string.ok_button_text,
                    new StatusDialogClickListener(this, 2));
        }
        // The dismiss listener is attached before show() so any way the dialog closes reaches it.
        Dialog ad = showDialog(builder);
        ad.setOnDismissListener(new DismissListener(this));
        ad.show();
    }
}
