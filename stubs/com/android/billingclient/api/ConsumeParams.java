/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
