/*
 * Shows a donation screen that sells one in-app product through the billing library. onCreate
 * inflates the layout, reads an optional message extra and builds the billing client. Once the
 * connection succeeds, the product's details are queried and its localized price is written into
 * the donate text. A tap on the donate view launches the purchase flow from those cached details.
 * The client then calls back into onPurchasesUpdated, where each purchased item is consumed and
 * thanked. Every billing call goes through executeBillingRequest, which reconnects first when the
 * shared connection flag is false.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationpopup.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own purchase listener and click listener, so billing results and taps all come back
 * into this one instance.
 */
public class DonateActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics {
    public static final String TAG = "DonateActivity";
    String donateMessage;
    TextView tDonate;
    View vDonate;
    private Activity activity;
    private BillingClient mBillingClient;
    /**
     * Set only by the connection callbacks; it decides whether executeBillingRequest runs a
     * request now or reconnects first.
     */
    private boolean mIsBillingServiceConnected;
    Resources res;
    /**
     * Filled by the details query; initiatePurchaseFlow needs it non-empty, so a tap before the
     * query answers closes the screen.
     */
    private List<SkuDetails> mSkuDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_donate);

        this.activity = this;
        res = getResources();

        // Views are bound before billing starts because the details callback writes the price into
        // tDonate.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                donateMessage = extras.getString("DONATE_MESSAGE");
            }
        }

        initBillingClient();
    }

    @Override
    public void initBillingClient() {
        // The listener set here is this activity, so every purchase update reaches
        // onPurchasesUpdated; pending purchases are enabled at build time.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The product query runs only after setup reports OK; on any other response code nothing
        // is queried and the price text keeps its layout value.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                DonateActivity.this.getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // Only an OK result marks the connection live and runs the callback; after a
                // failed setup the pending runnable is dropped, so the request it carried is never
                // made.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect instead of
                // calling the lost service.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable runnable) {
        // With the flag false, the runnable is handed to startBillingConnection, so it runs later
        // inside the setup callback, and only if setup succeeds.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.notificationpopup.inapp.donate");

        // The single product id is queried as an in-app, one-time product type.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        skuDetailsList != null) {
                                    // The whole returned list is cached so the purchase flow can
                                    // find the matching details later without another query.
                                    mSkuDetailsList = skuDetailsList;

                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();

                                        // getPrice returns the store's formatted price string, so
                                        // the donate text shows a currency symbol with an amount
                                        // rather than a raw number.
                                        if ("com.belrorio.notificationpopup.inapp.donate".equals(sku)) {
                                            tDonate.setText(price);
                                        } else if ("android.test.purchased".equals(sku)) {
                                        }
                                    }

                                }
                            }
                        });
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
        // No purchase can be launched without cached details, which is the case when the query
        // failed or has not answered yet; the user gets the not-online message and the screen
        // closes.
        if (mSkuDetailsList == null || mSkuDetailsList.isEmpty()) {
            Globals.showToastMessage(res.getString(R.string.not_online), activity);
            finish();
            return;
        }

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = null;
                // Linear search by product id that stops at the first match.
                for (SkuDetails details : mSkuDetailsList) {
                    if (sku.equals(details.getSku())) {
                        skuDetails = details;
                        break;
                    }
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // launchBillingFlow shows the store's purchase UI; the purchase outcome arrives
                // later in onPurchasesUpdated, not through this returned result.
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);

                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        break;

                    case BillingClient.BillingResponseCode.OK:
                        break;

                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        break;
                }
            }
        });
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Pending purchases are skipped here; only the PURCHASED state is consumed and thanked.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Consuming the purchase lets the same donation product be bought again; the thanks
            // toast is shown at once without waiting for the consume result.
            consumePurchase(purchase.getPurchaseToken());
            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    }
                };

                mBillingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    @Override
    public void queryPurchases(String skuType) {
    }

    @Override
    public void endBillingConnection() {
        // The connection is ended and the client dropped only when the client reports ready;
        // otherwise the field keeps its client.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // An OK result with a null list handles nothing; each purchase in a non-null list is
        // logged and passed to handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
        }
    }

    private void initViews() {
        vDonate = findViewById(R.id.vDonate);
        vDonate.setOnClickListener(this);
        tDonate = findViewById(R.id.tDonate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ending the billing connection on destroy keeps the service bound only while this screen
        // exists.
        releaseResources();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vDonate:
                initiatePurchaseFlow("com.belrorio.notificationpopup.inapp.donate");
                break;
        }
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }
}
