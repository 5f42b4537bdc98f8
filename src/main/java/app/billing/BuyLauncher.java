/*
 * Handles the reply to a query of owned purchases. It acknowledges a bought permanent licence if
 * needed, then launches the Play billing flow for the held SKU. The activity's billing client
 * makes both calls. Any launch result other than success is reported to the user through the
 * activity's alerts.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Objects;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.R;

public final class BuyLauncher implements PurchasesResponseListener {
    public final PurchaseLicense activity;
    public final SkuDetails skuDetails;

    public BuyLauncher(final PurchaseLicense activity, final SkuDetails details) {
        this.activity = activity;
        this.skuDetails = details;
    }

    // Called with the owned purchases: acknowledges a bought licence, then starts the buy flow.
    @Override
    public final void onQueryPurchasesResponse(final BillingResult result, final List<Purchase> purchases) {
        PurchaseLicense purchaseLicense = this.activity;
        SkuDetails skuDetails = this.skuDetails;
        boolean active = PurchaseLicense.active;
        Objects.requireNonNull(purchaseLicense);
        // Only the first returned purchase is examined. Response code 0 means the query succeeded,
        // and a null or empty list skips acknowledgement.
        if (result.getResponseCode() == 0 && purchases != null && purchases.size() > 0) {
            final Purchase purchase = purchases.get(0);
            // A bought license that is not acknowledged yet gets acknowledged here.
            if (skuDetails.getSku().equals("permanent_license") && purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                // Acknowledgement is asynchronous and its result is discarded, so the buy flow
                // below starts without waiting for it.
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                purchaseLicense.billingClient.acknowledgePurchase(params, NoOpBillingListener.INSTANCE);
            }
        }
        // The buy flow is launched whatever the query returned, including after an
        // acknowledgement.
        final BillingFlowParams instance = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        final BillingResult launchResult = purchaseLicense.billingClient.launchBillingFlow(purchaseLicense, instance);

        final int code = launchResult.getResponseCode();
        // Code 0 means the flow opened, so nothing is shown. Code 1 is a user cancel. Code 7 means
        // already owned, so the licence is recorded before the alert. Any other code is shown with
        // the error text.
        if (code != 0) {
            if (code != 1) {
                if (code != 7) {
                    purchaseLicense.showAlert(R.string.googleplay_service_error_purchase_text, code);
                }
                else {
                    LicenseManager.markLicensed(purchaseLicense);
                    purchaseLicense.showAlert(R.string.googleplay_service_already_purchase_text);
                }
            }
            else {
                purchaseLicense.showAlert(R.string.googleplay_service_cancel_purchase_text);
            }
        }
    }
}
