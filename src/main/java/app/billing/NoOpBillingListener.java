/*
 * Provides one shared acknowledgement listener that ignores the result, for calls that need a
 * callback but take no follow-up action.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;


public final class NoOpBillingListener implements AcknowledgePurchaseResponseListener {
    public static final NoOpBillingListener INSTANCE;

    static {
        INSTANCE = new NoOpBillingListener();
    }

    // The acknowledgement result is ignored.
    @Override
    public final void onAcknowledgePurchaseResponse(final BillingResult result) {
    }
}
