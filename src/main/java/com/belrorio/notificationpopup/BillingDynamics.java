package com.belrorio.notificationpopup;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The in-app purchase steps of a screen that sells a product: connect, query products and
 * purchases, buy, then acknowledge or consume.
 */
public interface BillingDynamics {

    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable runnable);

    void getBillingProducts();

    void querySkuDetailsAsync(String itemType, List<String> skuList);

    void queryPurchases(String itemType);

    void handlePurchase(Purchase purchase);

    void initiatePurchaseFlow(String sku);

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);

    void consumePurchase(String purchaseToken);

    void endBillingConnection();
}
