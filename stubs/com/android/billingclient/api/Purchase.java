/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class Purchase {

    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String mSku;
    private final int mPurchaseState;
    private final String mPurchaseToken;
    private boolean mAcknowledged;

    public Purchase(String sku, int purchaseState, String purchaseToken) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    void acknowledge() {
        mAcknowledged = true;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        PurchasesResult(List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
