package app.ui;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;

/**
 * A button of a dialog, by its owner. PurchaseLicense: OK only closes the alert, whose dismissal
 * finishes the activity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;

    public DialogClickListener(final PurchaseLicense activity) {
        target = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
