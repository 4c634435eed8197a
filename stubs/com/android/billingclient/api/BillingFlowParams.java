/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
