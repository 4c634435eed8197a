/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mType;
    private final String mPrice;

    public SkuDetails(String sku, String type, String price) {
        mSku = sku;
        mType = type;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }
}
