/*
 * Stand-in for Google Play Billing (not served by the registries here): only what the app calls.
 * It answers unpaid: no products and no purchases unless a test registers them.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
