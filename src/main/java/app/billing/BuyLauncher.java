package app.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.R;

import org.json.JSONException;
import org.json.JSONObject;

import billingcore.AcknowledgeParams;
import billingcore.BillingResponse;
import billingcore.BillingResponses;
import billingcore.BuyIntentCall;
import billingcore.ExtraParamsBuyIntentCall;
import billingcore.FlowParams;
import billinglog.BillingLog;

public final class BuyLauncher {
    public final PurchaseLicense activity;
    public final SkuDetails skuDetails;

    public BuyLauncher(final PurchaseLicense activity, final SkuDetails details) {
        this.activity = activity;
        this.skuDetails = details;
    }

    public final void launchBillingFlow(final BillingResponse result, final List purchases) {
        PurchaseLicense purchaseLicense = this.activity;
        SkuDetails skuDetails = this.skuDetails;
        boolean active = PurchaseLicense.active;
        Objects.requireNonNull(purchaseLicense);
        if (result.responseCode == 0 && purchases != null && purchases.size() > 0) {
            final Purchase purchase = (Purchase)purchases.get(0);
            // A bought license that is not acknowledged yet gets acknowledged here.
            if (skuDetails.getSku().equals("permanent_license") && purchase.getPurchaseState() == 1 && !purchase.c.optBoolean("acknowledged", true)) {
                final String token = purchase.getPurchaseToken();
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                final AcknowledgeParams params = new AcknowledgeParams();
                params.purchaseToken = token;
                purchaseLicense.billingClient.a(params, NoOpBillingListener.INSTANCE);
            }
        }
        final ArrayList<SkuDetails> list = new ArrayList<SkuDetails>();
        list.add(skuDetails);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        for (int size = list.size(), i = 0; i < size; ++i) {
            if (list.get(i) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        if (list.size() > 1) {
            final SkuDetails first = list.get(0);
            final String type = first.getType();
            for (int size = list.size(), j = 0; j < size; ++j) {
                final SkuDetails other = list.get(j);
                if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !type.equals(other.getType())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            final String packageName = first.c();
            for (int size = list.size(), k = 0; k < size; ++k) {
                final SkuDetails other = list.get(k);
                if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !packageName.equals(other.c())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        final FlowParams instance = new FlowParams();
        instance.hasPackageName = !list.get(0).c().isEmpty();
        instance.accountId = null;
        instance.obfuscatedProfileId = null;
        instance.oldSkuPurchaseToken = null;
        instance.prorationMode = 0;
        instance.skuDetailsList = list;
        instance.vrPurchaseFlow = false;

        final BillingClientImpl client = (BillingClientImpl) purchaseLicense.billingClient;
        BillingResponse launchResult;
        Future future;

        label_2:
        {
            if (!client.isReady()) {
                launchResult = BillingResponses.SERVICE_DISCONNECTED;
                client.d(launchResult);
            } else {
                final ArrayList<SkuDetails> flowSkus = new ArrayList<SkuDetails>();
                flowSkus.addAll(instance.skuDetailsList);
                final SkuDetails firstSku = flowSkus.get(0);
                final String type = firstSku.getType();
                if (type.equals("subs") && !client.h) {
                    BillingLog.logWarn("BillingClient", "Current client doesn't support subscriptions.");
                    launchResult = BillingResponses.SUBSCRIPTIONS_NOT_SUPPORTED;
                    client.d(launchResult);
                } else {
                    int extraParams = 0;
                    if (instance.vrPurchaseFlow) {
                        extraParams = 1;
                    }
                    else {
                        if (instance.accountId != null) {
                            extraParams = 1;
                        }
                        if (instance.obfuscatedProfileId != null) {
                            extraParams = 1;
                        }
                        if (instance.prorationMode != 0) {
                            extraParams = 1;
                        }
                        if (instance.hasPackageName) {
                            extraParams = 1;
                        }
                    }
                    if (extraParams != 0 && !client.j) {
                        BillingLog.logWarn("BillingClient", "Current client doesn't support extra params for buy intent.");
                        launchResult = BillingResponses.EXTRA_PARAMS_NOT_SUPPORTED;
                        client.d(launchResult);
                    }
                    else if (flowSkus.size() > 1 && !client.o) {
                        BillingLog.logWarn("BillingClient", "Current client doesn't support multi-item purchases.");
                        launchResult = BillingResponses.MULTI_ITEM_NOT_SUPPORTED;
                        client.d(launchResult);
                    } else {
                        String skuNames = "";
                        for (int i = 0; i < flowSkus.size(); ++i) {
                            final String prefix = String.valueOf(skuNames);
                            final String item = String.valueOf(flowSkus.get(i));
                            skuNames = new StringBuilder(prefix.length() + item.length()).append(prefix).append(item).toString();
                            if (i < flowSkus.size() - 1) {
                                skuNames = String.valueOf(skuNames).concat(", ");
                            }
                        }
                        final String namesText = String.valueOf(skuNames);
                        final String typeText = String.valueOf(type);
                        BillingLog.logVerbose("BillingClient", new StringBuilder(namesText.length() + 41 + typeText.length()).append("Constructing buy intent for ").append(skuNames).append(", item type: ").append(type).toString());
                        if (client.j) {
                            final boolean k = client.k;
                            final boolean p2 = client.p;
                            final String libraryVersion = client.b;
                            final Bundle bundle = new Bundle();
                            bundle.putString("playBillingLibraryVersion", libraryVersion);
                            if (instance.prorationMode != 0) {
                                bundle.putInt("prorationMode", instance.prorationMode);
                            }
                            if (!TextUtils.isEmpty(instance.accountId)) {
                                bundle.putString("accountId", instance.accountId);
                            }
                            if (!TextUtils.isEmpty(instance.obfuscatedProfileId)) {
                                bundle.putString("obfuscatedProfileId", instance.obfuscatedProfileId);
                            }
                            if (instance.vrPurchaseFlow) {
                                bundle.putBoolean("vr", true);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                            }
                            if (!TextUtils.isEmpty(instance.oldSkuPurchaseToken)) {
                                bundle.putString("oldSkuPurchaseToken", instance.oldSkuPurchaseToken);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("paymentsPurchaseParams", null);
                            }
                            if (k && p2) {
                                bundle.putBoolean("enablePendingPurchases", true);
                            }
                            final ArrayList<String> detailsTokens = new ArrayList<String>();
                            final ArrayList<String> offerIdTokens = new ArrayList<String>();
                            final ArrayList<String> offerIds = new ArrayList<String>();
                            final ArrayList<Integer> offerTypes = new ArrayList<Integer>();
                            final ArrayList<String> serializedDocids = new ArrayList<String>();
                            final int skuCount = flowSkus.size();
                            int hasOfferIdTokens = 0;
                            int hasOfferIds = 0;
                            int hasOfferTypes = 0;
                            int hasSerializedDocids = 0;
                            for (int i = 0; i < skuCount; ++i) {
                                final SkuDetails details = flowSkus.get(i);
                                if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                    detailsTokens.add(details.b.optString("skuDetailsToken"));
                                }
                                String offerIdToken = "";
                                try {
                                    offerIdToken = new JSONObject(details.a).optString("offer_id_token");
                                }
                                catch (JSONException ex) {
                                    // unparsable details keep an empty offer token
                                }
                                final String offerId = details.b.optString("offer_id");
                                final int offerType = details.b.optInt("offer_type");
                                final String serializedDocid = details.b.optString("serializedDocid");
                                offerIdTokens.add(offerIdToken);
                                hasOfferIdTokens = (hasOfferIdTokens | (TextUtils.isEmpty(offerIdToken) ? 0 : 1));
                                offerIds.add(offerId);
                                hasOfferIds = (hasOfferIds | (TextUtils.isEmpty(offerId) ? 0 : 1));
                                offerTypes.add(offerType);
                                hasOfferTypes = (hasOfferTypes | ((offerType != 0) ? 1 : 0));
                                hasSerializedDocids |= (TextUtils.isEmpty(serializedDocid) ? 0 : 1);
                                serializedDocids.add(serializedDocid);
                            }
                            int packageNameSet = 0;
                            if (!detailsTokens.isEmpty()) {
                                bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
                            }
                            if (hasOfferIdTokens != 0) {
                                if (!client.m) {
                                    launchResult = BillingResponses.OFFER_ID_TOKEN_NOT_SUPPORTED;
                                    client.d(launchResult);
                                    break label_2;
                                }
                                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                            }
                            if (hasOfferIds != 0) {
                                bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                            }
                            if (hasOfferTypes != 0) {
                                bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                            }
                            if (hasSerializedDocids != 0) {
                                bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                            }
                            if (!TextUtils.isEmpty(firstSku.c())) {
                                bundle.putString("skuPackageName", firstSku.c());
                                packageNameSet = 1;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("accountName", null);
                            }
                            if (flowSkus.size() > 1) {
                                final ArrayList<String> additionalSkus = new ArrayList<String>(flowSkus.size() - 1);
                                final ArrayList<String> additionalSkuTypes = new ArrayList<String>(flowSkus.size() - 1);
                                for (int i = 1; i < flowSkus.size(); ++i) {
                                    additionalSkus.add(flowSkus.get(i).getSku());
                                    additionalSkuTypes.add(flowSkus.get(i).getType());
                                }
                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                            }
                            if (!TextUtils.isEmpty(purchaseLicense.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                final String stringExtra = purchaseLicense.getIntent().getStringExtra("PROXY_PACKAGE");
                                bundle.putString("proxyPackage", stringExtra);
                                try {
                                    bundle.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                }
                                catch (PackageManager.NameNotFoundException ex2) {
                                    bundle.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // Billing API version requested for the buy intent
                            final boolean packageNameSupported = client.n;
                            int apiVersion = 6;
                            if (packageNameSupported && packageNameSet != 0) {
                                apiVersion = 15;
                            }
                            else if (client.k) {
                                apiVersion = 9;
                            } else if (instance.vrPurchaseFlow) {
                                apiVersion = 7;
                            }
                            final ExtraParamsBuyIntentCall buyIntentCall = new ExtraParamsBuyIntentCall(client, apiVersion, firstSku, type, instance, bundle);

                            future = client.f(buyIntentCall, 5000L, null, client.c);
                        }
                        else {
                            future = client.f(new BuyIntentCall(client, firstSku, type), 5000L, null, client.c);
                        }

                        try {
                            final Bundle buyBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            final int responseCode = BillingLog.getResponseCode(buyBundle, "BillingClient");
                            BillingLog.getDebugMessage(buyBundle, "BillingClient");
                            if (responseCode != 0) {
                                BillingLog.logWarn("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(responseCode).toString());
                                launchResult = new BillingResponse();
                                launchResult.responseCode = responseCode;
                                client.d(launchResult);
                                break label_2;
                            }
                            final Intent intent = new Intent(purchaseLicense, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) buyBundle.getParcelable("BUY_INTENT"));
                            purchaseLicense.startActivity(intent);
                        }
                        catch (TimeoutException | CancellationException ex3) {
                            final String skus = String.valueOf(skuNames);
                            final StringBuilder sb = new StringBuilder(skus.length() + 68);
                            sb.append("Time out while launching billing flow: ; for sku: ").append(skus);
                            sb.append("; try to reconnect");
                            BillingLog.logWarn("BillingClient", sb.toString());
                            launchResult = BillingResponses.SERVICE_TIMEOUT;
                            client.d(launchResult);
                            break label_2;
                        }
                        catch (Exception ex4) {
                            final String skus = String.valueOf(skuNames);
                            final StringBuilder sb2 = new StringBuilder(skus.length() + 69);
                            sb2.append("Exception while launching billing flow: ; for sku: ").append(skus);
                            sb2.append("; try to reconnect");
                            BillingLog.logWarn("BillingClient", sb2.toString());

                            launchResult = BillingResponses.SERVICE_DISCONNECTED;
                            client.d(launchResult);
                            break label_2;
                        }
                        launchResult = BillingResponses.OK;
                    }
                }
            }
        }

        final int code = launchResult.responseCode;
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
