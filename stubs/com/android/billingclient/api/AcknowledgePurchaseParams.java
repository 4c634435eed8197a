/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
