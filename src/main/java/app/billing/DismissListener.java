/*
 * Runs a cleanup chosen at construction when a dialog is dismissed. The constructor overload used
 * fixes kind, which selects between closing the purchase activity, clearing the adapter's busy
 * flag and unlocking the click guard.
 */
package app.billing;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.UI.ClickGuard;
import jp.co.galsalia.PackeSave.UI.PassListAdapter;
import jp.co.galsalia.PackeSave.UI.StatusFragment;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // Kind 2, from the StatusFragment constructor, falls to default, which does not read
        // target.
        switch (kind) {
            case 0: {
                final PurchaseLicense activity = (PurchaseLicense) this.target;
                activity.finish();
                return;
            }
            case 1:
                ((PassListAdapter) this.target).busy = false;
                return;
            default: {
                ClickGuard.setLocked(false);
                return;
            }
        }
    }

    public DismissListener(final PurchaseLicense target) {
        kind = 0;
        this.target = target;
    }

    public DismissListener(final StatusFragment target) {
        kind = 2;
        this.target = target;
    }

    public DismissListener(final PassListAdapter target) {
        kind = 1;
        this.target = target;
    }
}
