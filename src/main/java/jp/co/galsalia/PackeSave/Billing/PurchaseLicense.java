/*
 * Runs the purchase flow for a single in-app product, "permanent_license", and reports each
 * outcome in a dialog. onCreate starts a chain of asynchronous callbacks: connecting to the
 * billing service triggers a product-details query, which picks the matching SkuDetails and passes
 * it to BuyLauncher together with a query of owned in-app purchases. Purchase results come back
 * through the listener registered on the client, which checks the RSA signature, acknowledges and
 * records the license. A static flag lets only one instance run the flow at a time; the instance
 * that built the client clears the flag when destroyed, and callbacks that check it do nothing
 * afterwards.
 */
package jp.co.galsalia.PackeSave.Billing;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.billing.BuyLauncher;
import app.billing.DismissListener;
import app.billing.LicenseManager;
import app.daldelin.DebugLog;
import app.ui.DialogClickListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.co.galsalia.PackeSave.R;

public class PurchaseLicense extends AppCompatActivity {
    /**
     * Shared by all instances. The first onCreate sets it to true, and the owning instance's
     * onDestroy sets it back to false.
     */
    public static boolean active;
    /**
     * Set by the details callback when an entry's id matches the product. It stays null when no
     * entry matches.
     */
    public SkuDetails skuDetails = null;
    /**
     * Built only by the instance that got past the duplicate check. A duplicate leaves it null,
     * and onDestroy relies on that.
     */
    public BillingClient billingClient = null;

    // Billing answers off the main thread too, so the alert is shown on it.
    public final void showAlert(final int stringId, final Object... args) {
        runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With arguments the text is formatted from the resource, so a status such as -2 is
            // substituted into the error message; without arguments the resource is used as it
            // stands.
            if(args.length > 0) {
                builder.setMessage(getString(stringId, args));
            } else {
                builder.setMessage(stringId);
            }
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this));
            // The dialog cannot be cancelled, so it closes only through the OK button and reaches
            // the dismiss listener that way.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new DismissListener(this));
            dialog.show();
        });
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0); /* 消すとフェードアウト */
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchese);

        // A second instance finishes at once and never touches the billing client or the flag.
        if(active) {
            finish();
            return;
        }
        active = true;

    // 購入完了
    PurchasesUpdatedListener purchasesListener = (billingResult, list) -> {
        // Once onDestroy has cleared the flag, late purchase results are ignored.
        if (!active) return;
        switch (billingResult.getResponseCode()) {
            // 正常
            case BillingClient.BillingResponseCode.OK:
                // A successful response with no purchase is reported with status -2.
                if(list == null || list.isEmpty()) {
                    showAlert(R.string.googleplay_service_error_check_purchase_text, -2);
                    break;
                }

                // Only the first purchase in the list is examined.
                final Purchase purchase = list.get(0);

                // Verify the purchase signature with the app's public key
                final String signedData = purchase.getOriginalJson();
                final String signature = purchase.getSignature();
                final String encodedKey = "RqlltaKK2Cw4Ktr7uUv7ekgSik6V0M5TMrkLbOQWWbcCuCCKjK4+2SxNONbf9lojck0q9C8/kY81HFrPnGc6NTvLSuh2N6TjZoGTm+hOSczQ7Mr3k89vP3BLk0Hbrp4XPcCp26QN17x5zZG076EAHuY+4a4cZGYpU6/ZQAmwVFC+iaKG4AOnHPGPACKQXeDZlezuJBL+3hS1fnJiq2F9uaqb+Sw4evl3wCAxEhfGcXL5rke6Cu9mA6M8o0/y0AaA6wGi8CpDUAmQyqE4cP4JBHCbk7C7hyrckt53z5SF9BdbYkQYFewVDRImIrWwixmYWBp4GU8TSiFmQezbylyycarF22YapUoSjsJ1Pi6LqC/A2XkQjyNCkHfnphGmeeORRSw/h+wVLqLvM+JwPNQ1q/cTClLn1lZHmOVl5gRAhOjg5ETvnzT/KKv6o1z8LgCgU/iTpOOJhijDtQi2uZ47lDuimHTs7KNhvNWnI/pQMpvjFF8kiuY4zE23x7UfGABGT8TcNUc+o4LoATERqCKbOg==";
                // Ends up true only when all three strings are non-empty and the signature checks
                // out; every other path sets it to false, which leads to status -3.
                boolean verified;
                if(!TextUtils.isEmpty(signedData)
                        && !TextUtils.isEmpty(encodedKey)
                        && !TextUtils.isEmpty(signature)) {
                    // the stored key is kept encoded and decoded before use
                    final String keyString = LicenseManager.decryptBlowfish(encodedKey);
                    PublicKey publicKey;
                    try {
                        byte[] keyBytes = Base64.decode(keyString, Base64.DEFAULT);
                        // The decoded bytes must form an X.509 SubjectPublicKeyInfo RSA key.
                        // Failures here are rethrown as unchecked exceptions instead of producing
                        // status -3.
                        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    } catch (InvalidKeySpecException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "generatePublicKey: Invalid key specification.");
                        throw new IllegalArgumentException(e);
                    } catch (IllegalArgumentException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "generatePublicKey: IllegalArgumentExceptionn.");
                        throw new IllegalArgumentException(e);
                    }
                    try {
                        // SHA1withRSA is computed over the bytes of the purchase's original JSON
                        // and compared with the Base64-decoded signature.
                        Signature verifier = Signature.getInstance("SHA1withRSA");
                        verifier.initVerify(publicKey);
                        verifier.update(signedData.getBytes());
                        if(verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                            verified = true;
                        } else {
                            DebugLog.log(true, null, "CheckAndVerify", "verify: Signature verification failed.");
                            verified = false;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "verify: NoSuchAlgorithmException.");
                        verified = false;
                    } catch (InvalidKeyException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "verify: Invalid key specification.");
                        verified = false;
                    } catch (SignatureException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "verify: Signature exception.");
                        verified = false;
                    } catch (IllegalArgumentException e) {
                        DebugLog.log(true, null, "CheckAndVerify", "verify: Base64 decoding failed.");
                        verified = false;
                    }
                } else {
                    DebugLog.log(true, null, "CheckAndVerify", "verifyPurchase: nodata.");
                    verified = false;
                }
                if(!verified) {
                    showAlert(R.string.googleplay_service_error_check_purchase_text, -3);
                    break;
                }

                // Only the first product id of the purchase decides whether the license applies.
                final String firstSkuId = purchase.getSkus().get(0);

                // Both purchased (1) and pending (2) show the success text, but only purchased
                // marks the license. Any other state is shown as -100 minus the state, so state 0
                // gives -100.
                switch(purchase.getPurchaseState()) {
                    case 1: /// Purchase.PurchaseState.PURCHASED:
                    case 2: /// Purchase.PurchaseState.PENDING:
                        if(firstSkuId.equals("permanent_license")) {
                            if(purchase.getPurchaseState() == 1 /* Purchase.PurchaseState.PURCHASED */) {
                                // Acknowledgement is requested only once per purchase; Play
                                // Billing expects purchases to be acknowledged.
                                if(!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    billingClient.acknowledgePurchase(acknowledgeParams, ackResult -> {
                                        // the acknowledge result is not checked
                                    });
                                }
                                // The license is recorded right away, without waiting for the
                                // acknowledgement callback.
                                LicenseManager.markLicensed(this);
                            }
                        }
                        showAlert(R.string.googleplay_service_success_purchase_text);    /// 完了表示
                        break;
                    default:
                        showAlert(R.string.googleplay_service_error_check_purchase_text, -100 - purchase.getPurchaseState());
                        break;
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // An already-owned product is treated as licensed without any signature check.
                LicenseManager.markLicensed(this);
                showAlert(R.string.googleplay_service_already_purchase_text);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                showAlert(R.string.googleplay_service_cancel_purchase_text);
                break;
            default:
                // Billing response codes are shown as they are, unlike this class's own negative
                // statuses (-1, -2, -3, -100 and below).
                showAlert(R.string.googleplay_service_error_check_purchase_text, billingResult.getResponseCode());
                break;
        }
    };
    // Purchase results are delivered to the listener set here. The library requires
    // enablePendingPurchases before it will build the client.
    billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build();

    // 価格検索
    SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An empty result is reported with status -2.
                if (list.isEmpty()) {
                    showAlert(R.string.googleplay_service_error_pre_purchase_text, -2);
                    return;
                }
                // 適切なものを1つ選択
                for (SkuDetails details : list) {
                    if (details.getSku().equals("permanent_license")) {
                        PurchaseLicense.this.skuDetails = details;
                    }
                }
                SkuDetails selected = PurchaseLicense.this.skuDetails;
                if (selected == null) {
                    // With no matching product the activity closes without showing a message.
                    PurchaseLicense.this.finish();
                }
                else {
                    // The selected details go to BuyLauncher as the callback for the
                    // owned-purchases query.
                    billingClient.queryPurchasesAsync("inapp", new BuyLauncher(PurchaseLicense.this, selected));
                }
                break;
            default:
                DebugLog.log(true, this, "onSkuDetailsResponse error code=" + responseCode);
                // Errors from the details query are logged with their code but shown only as -1.
                showAlert(R.string.googleplay_service_error_pre_purchase_text, -1);
                break;
            }
        }
    };

    // サービスへの接続
    BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A setup result that arrives after onDestroy is ignored.
            if (!active) return;
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Asks for the details of the one in-app product.
                List<String> skuList = new ArrayList<>();
                skuList.add("permanent_license");
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType("inapp")
                        .build();
                billingClient.querySkuDetailsAsync(params, skuDetailsResponseListener);
            } else {
                DebugLog.log(true, this, "onServiceBind error response=" + responseCode);
                // Setup failures show the billing response code itself.
                showAlert(R.string.googleplay_service_error_text, responseCode);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
        }
    };
    // Returns at once; the rest of the flow continues in the setup callback.
    billingClient.startConnection(stateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the instance that connected clears the flag; a duplicate that closed at once leaves it.
        if(billingClient != null) {
            // Closes the connection before the flag is cleared, so any setup or purchase callback
            // that arrives later returns early.
            billingClient.endConnection();
            active = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

}
