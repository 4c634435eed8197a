/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private List<String> mSkus;
    private String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkus;
    }

    String getType() {
        return mType;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
