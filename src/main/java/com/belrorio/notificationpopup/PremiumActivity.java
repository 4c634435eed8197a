/*
 * Shows a premium-upgrade screen and sells a single in-app product through the Play Billing
 * client. On creation the activity builds its views, reads a title and message from the launching
 * intent, draws the screen from the stored premium flag and then connects the billing client. Once
 * connected it fetches the product's details, shows the price, and reconciles the stored premium
 * flag with the purchases the client reports, then redraws. Tapping the premium panel starts the
 * purchase flow, and the client's purchase callback stores the flag, acknowledges the purchase and
 * redraws again. Every billing call goes through executeBillingRequest, which reconnects first
 * when the service has dropped.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationpopup.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own purchase listener, click listener and billing helper, so the purchase callback,
 * the click and every billing step share the fields below.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics {

    public static final String TAG = "PremiumActivity";
    /**
     * Holds this activity, used as the Context for the Globals helpers and for launching the
     * billing flow.
     */
    private Activity activity;
    /**
     * Cached in onCreate before refreshViews runs, since refreshViews and both resource lookups
     * read it.
     */
    Resources res;

    ImageView iPremiumHeader;
    TextView tPremiumTitle;
    TextView tPremiumDetail;
    TextView tPremiumMessage;

    View vPremium;
    ImageView iPremiumControl;
    TextView tPremiumControlTitle;
    TextView tPremiumControlDetail;
    TextView tPremiumControlMessage;
    TextView tPremiumControlAction;

    /**
     * Filled from the intent extras; both stay null when the intent carries no extras bundle.
     */
    String premiumTitle;
    String premiumMessage;

    /**
     * Created in initBillingClient and cleared by endBillingConnection, but only if the client was
     * ready at that moment.
     */
    private BillingClient mBillingClient;
    /**
     * Set true only on an OK setup and false on disconnect; executeBillingRequest reads it to
     * choose between running a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Replaced by each successful details query; initiatePurchaseFlow treats null or empty as
     * being offline.
     */
    private List<SkuDetails> mSkuDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_premium);

        activity = this;
        res = getResources();

        // Must run before refreshViews, which uses every view field it assigns.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                //initialize values
                premiumTitle = bundle.getString("PREMIUM_TITLE", "");
                premiumMessage = bundle.getString("PREMIUM_MESSAGE", "");
            }
        }

        // Draws from the stored flag at once so the screen is filled before billing answers;
        // queryPurchases redraws later with the reconciled value.
        refreshViews(Globals.isPremiumUser(activity));

        initBillingClient();
    }

    @Override
    public void initBillingClient() {

        // The billing library requires pending purchases to be enabled; setListener routes
        // purchase results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        //service disconnects if it is inactive for a long period of time.
        //when another request is made, onBillingSetupFinished() is called again
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // The given runnable runs only when setup returns OK; for any other code, such as billing
        // being unavailable, it is dropped and the connected flag is left unchanged.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if ( responseCode == BillingClient.BillingResponseCode.OK) {

                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before it runs
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable runnable) {

        // When disconnected, the request is deferred to a successful setup, so if setup fails the
        // request never runs.
        if (mIsBillingServiceConnected)
            runnable.run();
        else
            startBillingConnection(runnable);
    }

    @Override
    public void getBillingProducts() {

        // Only the premium product is queried, as an in-app (one-time) item.
        List<String> mSkuList = new ArrayList<>();
        mSkuList.add("com.belrorio.notificationpopup.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, mSkuList);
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
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> returnedSkuList) {

                                int responseCode = billingResult.getResponseCode();
                                // Both checks must pass; otherwise the cached list and the price
                                // label keep their previous values.
                                if (responseCode == BillingClient.BillingResponseCode.OK && returnedSkuList != null) {

                                    // Stored for initiatePurchaseFlow, which searches it for the
                                    // SKU it is asked to buy.
                                    mSkuDetailsList = returnedSkuList;

                                    for (SkuDetails skuDetails : returnedSkuList) {

                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();

                                        // Only the premium SKU updates the label, which then shows
                                        // the store-formatted price string, e.g. "$1.99".
                                        if ("com.belrorio.notificationpopup.inapp.premium".equals(sku))
                                            tPremiumControlAction.setText(price);
                                        else if ("android.test.purchased".equals(sku)) {
                                        }
                                    }

                                    // Chained after the details arrive, so purchase state is
                                    // reconciled with the same item type only after a successful
                                    // details query.
                                    queryPurchases(itemType);

                                }
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {

        executeBillingRequest(new Runnable() {

            @Override
            public void run() {

                // This query reads the client's local purchase cache synchronously inside the
                // runnable rather than through a callback.
                Purchase.PurchasesResult queryResult =
                        mBillingClient.queryPurchases(itemType);
                List<Purchase> purchasesList = queryResult.getPurchasesList();

                //null value implies that no purchases can be restored at the moment
                if (purchasesList != null) {

                    //reset all flags
                    Globals.savePreferences("com.belrorio.notificationpopup.inapp.premium", false, BillingClient.SkuType.INAPP, activity);

                    for (Purchase purchase : purchasesList) {

                        String sku = purchase.getSku();
                        int purchaseState = purchase.getPurchaseState();

                        if ("com.belrorio.notificationpopup.inapp.premium".equals(sku))
                            Globals.savePreferences("com.belrorio.notificationpopup.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, BillingClient.SkuType.INAPP, activity);
                        else if ("android.test.purchased".equals(sku)) {

                        }
                    }
                }

                // Redraws even when the list is null, using whatever flag is already stored.
                refreshViews(Globals.isPremiumUser(activity));
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {

        // Without product details no purchase can be started, so the user is told the app is
        // offline and the screen closes.
        if (mSkuDetailsList == null || mSkuDetailsList.isEmpty()) {

            Globals.showToastMessage(res.getString(R.string.not_online), activity);

            //must close activity
            finish();

        } else {

            executeBillingRequest(new Runnable() {

                @Override
                public void run() {

                    SkuDetails skuDetails = null;
                    // Linear search over the cached details; the first entry whose SKU matches is
                    // used.
                    for (SkuDetails tempSkuDetails : mSkuDetailsList) {
                        if (sku.equals(tempSkuDetails.getSku())) {

                            skuDetails = tempSkuDetails;

                            break;
                        }
                    }

                    final BillingFlowParams billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    // Opens the store's purchase screen; the outcome arrives later through
                    // onPurchasesUpdated, not in this result.
                    final BillingResult result = mBillingClient.launchBillingFlow(activity, billingParams);
                    final int responseCode = result.getResponseCode();
                }
            });
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {

        // Only completed purchases are handled here; a pending one is left for a later
        // queryPurchases to pick up.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Already-acknowledged purchases are skipped so each token is acknowledged once.
            if (!purchase.isAcknowledged()) {
                // Acknowledgment runs asynchronously and its response goes to a listener that
                // ignores it.
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }

            // The flag is stored without waiting for the acknowledgment result.
            String productId = purchase.getSku();
            if ("com.belrorio.notificationpopup.inapp.premium".equals(productId)) {

                Globals.savePreferences("com.belrorio.notificationpopup.inapp.premium", true, BillingClient.SkuType.INAPP, activity);
            } else if ("android.test.purchased".equals(productId)) {

            }

            //update the UI with latest values
            refreshViews(Globals.isPremiumUser(activity));

            // The thanks toast follows the redraw, so the screen already shows the premium state
            // when it appears.
            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {

        // Consuming a token makes the product purchasable again; no listener is passed, so the
        // response is not observed.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
                consumeParamsBuilder.setPurchaseToken(purchaseToken);

                mBillingClient.consumeAsync(consumeParamsBuilder.build(), null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // The token identifies the purchase handlePurchase passed in.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {

        // Only a ready client is ended and cleared; after clearing, any further billing call would
        // need a new client from initBillingClient.
        if (mBillingClient != null && mBillingClient.isReady()) {

            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Cancelled or failed purchases, and a null list, are ignored without any message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {

                // Each returned purchase is logged and then handled one by one.
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        }
    }

    private void initViews() {

        iPremiumHeader = (ImageView) findViewById(R.id.iPremiumHeader);
        tPremiumTitle = (TextView) findViewById(R.id.tPremiumTitle);
        tPremiumDetail = (TextView) findViewById(R.id.tPremiumDetail);
        tPremiumMessage = (TextView) findViewById(R.id.tPremiumMessage);

        // The panel is the only view given a click handler; onClick routes on its id.
        vPremium = (View) findViewById(R.id.vPremium);
        vPremium.setOnClickListener(this);
        iPremiumControl = (ImageView) findViewById(R.id.iPremiumControl);
        tPremiumControlTitle = (TextView) findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = (TextView) findViewById(R.id.tPremiumControlDetail);
        tPremiumControlMessage = (TextView) findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = (TextView) findViewById(R.id.tPremiumControlAction);
    }

    private void refreshViews(boolean isPremiumUser) {

        //header
        iPremiumHeader.setImageResource(getImageResource(activity, isPremiumUser, "ic_verified_user_black_48dp", "ic_lock_black_48dp"));
        if (isPremiumUser) {

            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));

        } else {

            tPremiumTitle.setText(premiumTitle);
            // The template's #APP_NAME# and #PREMIUM_BENEFITS# placeholders are replaced with the
            // app name and the benefits text.
            tPremiumDetail.setText(res.getString(R.string.go_premium_detail).replace("#APP_NAME#", res.getString(R.string.app_name)).replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits)));
        }
        tPremiumMessage.setText(premiumMessage);

        // The intent-supplied message is shown only to non-premium users.
        tPremiumMessage.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);

        //body
        vPremium.setBackgroundResource(getBackgroundResource(activity, isPremiumUser, "green_500_standard_drawable", "blue_500_standard_drawable"));
        iPremiumControl.setImageResource(getImageResource(activity, isPremiumUser, "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));
        if (isPremiumUser) {

            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));

        } else {

            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));

        }

        // The price label and control title are hidden once the user is premium, since there is
        // nothing left to buy.
        tPremiumControlTitle.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
        tPremiumControlAction.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ending the billing connection here keeps the client from outliving the activity.
        releaseResources();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.vPremium) {
            //handle the input of premium user

            if (!Globals.isPremiumUser(activity))
                initiatePurchaseFlow("com.belrorio.notificationpopup.inapp.premium");
            else {

                Globals.showToastMessage(Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity), activity);
            }
        }
    }

    @Override
    public void releaseResources() {

        endBillingConnection();
    }

    public int getBackgroundResource(Context context, boolean isPremiumUser, String imageName, String obtainableImageName) {

        // Stays 0 when the lookup throws; getIdentifier itself also returns 0 for a name it cannot
        // find.
        int resourceId = 0;

        try {

            String imageFile = (isPremiumUser) ? imageName : obtainableImageName;
            // Names are resolved as drawables in the app's own package.
            resourceId = res.getIdentifier(imageFile, "drawable", context.getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resourceId;
    }

    public int getImageResource(Context context, boolean isPremiumUser, String imageName, String obtainableImageName) {

        int resourceId = 0;

        try {

            String imageFile = (isPremiumUser) ? imageName : obtainableImageName;
            // Unlike getBackgroundResource, names here are resolved as mipmap resources.
            resourceId = res.getIdentifier(imageFile, "mipmap", context.getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resourceId;
    }

    /**
     * Passed by handlePurchase to acknowledgePurchase; the acknowledgment result is received but
     * not acted on.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };
}
