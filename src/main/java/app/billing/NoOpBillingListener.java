package app.billing;

import billingcore.AcknowledgeListener;
import billingcore.BillingResponse;
import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;

public final class NoOpBillingListener implements AcknowledgeListener {
    public static final NoOpBillingListener INSTANCE;

    static {
        INSTANCE = new NoOpBillingListener();
    }

    // The acknowledgement result is ignored.
    @Override
    public final void onBillingResult(final BillingResponse result) {
        boolean active = PurchaseLicense.active;
    }
}
