/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** What the store offers and what it has recorded as bought; empty unless a test adds to it. */
    private static final List<SkuDetails> sProducts = Collections.synchronizedList(new ArrayList<SkuDetails>());
    private static final List<Purchase> sPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    /** For tests only: the store offers this product. */
    public static void addProductForTest(SkuDetails skuDetails) {
        sProducts.add(skuDetails);
    }

    /** For tests only: the store records this purchase. */
    public static void addPurchaseForTest(Purchase purchase) {
        sPurchases.add(purchase);
    }

    /** For tests only: back to an empty store. */
    public static void resetForTest() {
        sProducts.clear();
        sPurchases.clear();
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : new ArrayList<>(sProducts)) {
            if (params.getSkusList().contains(details.getSku()) && params.getType().equals(details.getType())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(sPurchases));
    }

    /**
     * Delivers the recorded purchase of the product to the listener; without one, billing is
     * unavailable.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : new ArrayList<>(sPurchases)) {
            if (params.getSkuDetails() != null && purchase.getSku().equals(params.getSkuDetails().getSku())) {
                BillingResult result = new BillingResult(BillingResponseCode.OK);
                mListener.onPurchasesUpdated(result, Collections.singletonList(purchase));
                return result;
            }
        }
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        mListener.onPurchasesUpdated(result, null);
        return result;
    }

    /** A consumed purchase is no longer recorded, so the product can be bought again. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : new ArrayList<>(sPurchases)) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                sPurchases.remove(purchase);
            }
        }
        if (listener != null) {
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken());
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : new ArrayList<>(sPurchases)) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
            }
        }
        if (listener != null) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
