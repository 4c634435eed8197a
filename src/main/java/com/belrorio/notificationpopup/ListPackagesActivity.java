/*
 * Shows the installed apps stored through PackageDAO as a searchable list in which a tap toggles
 * an app's status, and ties in-app billing, ad consent and ads to that screen. Startup runs as a
 * chain: onCreate loads the list and opens billing, a successful connection queries the premium
 * product and then the purchases, and queryPurchases stores the premium flag and calls initAds.
 * Non-premium users then go through the consent check, which ends in initAds(boolean) loading a
 * banner and, once a stored counter reaches three, an interstitial. LoadList builds the list off
 * the UI thread from the static mFullList cache or from PackageDAO and writes mListPackages, which
 * the adapter shows. The fullList flag records whether a search filter is active, so Back clears a
 * filter before it closes the screen.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationpopup.adapter.ListPackagesAdapter;
import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.App;
import com.belrorio.notificationpopup.util.AdsHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own listener for billing updates, list row taps and the search and cancel buttons,
 * so onClick routes on the clicked view id instead of using a separate listener object per button.
 */
public class ListPackagesActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemClickListener,
        View.OnClickListener {
    public static final String TAG = "ListPackagesActivity";
    // Dao
    private PackageDAO mPackageDao;
    private NotificationDAO mNotificationDao;
    // Views
    private ListView lPackages;
    private AutoCompleteTextView eSetText;
    private TextView tEmptyListPackages;
    private View lEmptyListPackages;
    private ImageButton bCancelText, bSearchApp;
    private Toolbar tTopBar;
    // List and Adapter
    private ListPackagesAdapter mAdapter;
    private ArrayAdapter<String> mAppNamesAdapter;
    // Activity
    private Activity activity;
    // Progress Dialog
    private ProgressDialog pDialog;
    // App Resources
    Resources res;
    // App Pack Manager
    PackageManager pm = null;
    // App's Info
    ApplicationInfo applicationInfo = null;
    // Ads
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * Kept in a field because the listener's onConsentFormLoaded must call show on the same
     * instance that load was called on.
     */
    private ConsentForm consentForm;
    // Data
    public static List<App> mListPackages = new ArrayList<App>();
    /**
     * Cache of every known app, used as the source for searches and suggestions; when it is empty
     * LoadList reads PackageDAO again, which is why reloadList clears it first.
     */
    public static List<App> mFullList = new ArrayList<App>();
    /**
     * False only after LoadList ran a keyword filter; onKeyDownAction reads it to decide whether
     * Back restores the full list or finishes.
     */
    private boolean fullList = true;
    /**
     * Holds the stored counter plus one in initAds(boolean) and decides whether an interstitial is
     * loaded on that pass.
     */
    private int interstitialAccesses = 0;
    //////////////////////////////////////
    //// In-App Purchase
    //////////////////////////////////////
    // The BillingClient, initialized once.
    private BillingClient mBillingClient;
    /**
     * Set by the connection callbacks and read by executeBillingRequest to choose between running
     * a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_packages);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // Init environment
        activity = this;
        res = getResources();
        pm = getPackageManager();
        // initViews runs before createList because onPostExecute and refreshList use the views it
        // looks up.
        initViews();
        // Init dao
        mPackageDao = new PackageDAO(this);
        mNotificationDao = new NotificationDAO(this);
        boolean isNLServiceRunning = Globals.isNLServiceRunning(activity);
        boolean canDrawOverlays = Globals.canDrawOverlays(activity);

        // The list and billing start only when both Globals checks pass; otherwise onStart, which
        // runs after onCreate, sends the user to the matching permission screen and finishes this
        // activity.
        if (isNLServiceRunning && canDrawOverlays) {
            // Init list
            createList(null, false);
            // Init billing process
            initBillingClient();
        }
    }

    /**
     * Builds the client with this activity as its purchase listener and connects; only a
     * successful setup leads on to getBillingProducts and from there to the purchase check and the
     * ads.
     */
    @Override
    public void initBillingClient() {
        // Initialize the BillingClient.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this)
                .build();
        // Start the setup of in-app purchases.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                // The BillingClient is ready. You can query and purchase here.
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // Connection is asynchronous: executeOnSuccess runs in the setup callback only when the
        // response code is OK, and any other code leaves the flag unchanged and drops the
        // runnable.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable executeOnSuccess) {
        // With a live connection the request runs at once; otherwise it is handed to
        // startBillingConnection, so it runs only if that reconnect succeeds.
        if (mIsBillingServiceConnected) {
            executeOnSuccess.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startBillingConnection(executeOnSuccess);
        }
    }

    @Override
    public void getBillingProducts() {
        List<String> inAppProducts = new ArrayList<>();
        // Only one in-app product is queried; its id is also the preference key under which
        // queryPurchases writes the premium flag.
        inAppProducts.add("com.belrorio.notificationpopup.inapp.premium");
        querySkuDetailsAsync(SkuType.INAPP, inAppProducts);
    }

    @Override
    public void querySkuDetailsAsync(@SkuType final String itemType, final List<String> skuList) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Purchases are queried only when the details lookup succeeds with a list;
                        // on any other result neither queryPurchases nor the initAds call inside
                        // it is reached from this chain.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            queryPurchases(itemType);
                        }
                    }
                });
            }
        };
        executeBillingRequest(queryRequest);
    }

    @Override
    public void queryPurchases(@SkuType final String itemType) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // This library call returns the cached purchases directly instead of through a
                // callback, so the result can be read on the next line.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(itemType);
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (purchases != null) {
                    // The flag is reset to false before the loop, so a purchase that is no longer
                    // returned clears premium. It becomes true only when the premium SKU is
                    // present in the PURCHASED state; a pending purchase, for example, leaves it
                    // false. A null list skips this step and keeps the previous value.
                    Globals.savePreferences("com.belrorio.notificationpopup.inapp.premium", false, SkuType.INAPP, activity);
                    for (Purchase purchase : purchases) {
                        final String purchasedSku = purchase.getSku();
                        final int purchaseState = purchase.getPurchaseState();
                        if ("com.belrorio.notificationpopup.inapp.premium".equals(purchasedSku)) {
                            Globals.savePreferences("com.belrorio.notificationpopup.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, SkuType.INAPP, activity);
                        } else if ("android.test.purchased".equals(purchasedSku)) {
                            // Test purchases are ignored
                        }
                    }
                }
                // Ads are set up after the premium flag is written, because initAds reads that
                // flag to choose between hiding the banner and asking for consent.
                initAds();
            }
        };
        executeBillingRequest(queryToExecute);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void endBillingConnection() {
        // Ending is skipped when the client was never built, as when onCreate stopped on a missing
        // permission, or when it is not ready; clearing the field afterwards turns a second call
        // into a no-op.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    //////////////////////////////////////
    //// End: In-App Purchase
    //////////////////////////////////////

    //////////////////////////////////////
    //// Advertisement Consent
    //////////////////////////////////////
    public void getConsentStatus() {
        String publisherId = "pub-0000000000000000";
        String[] publisherIds = {publisherId};
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // The update is asynchronous, and its callbacks decide whether ads load personalized,
        // non-personalized, after the form, or from the stored choice.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean isEEAorUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                // The EEA flag is stored for onCreateOptionsMenu, and invalidateOptionsMenu makes
                // the menu rebuild so the change consent item shows or hides according to the new
                // value.
                Globals.savePreferences("is_eea_or_unknown", isEEAorUnknown,
                        "preferences", activity);
                invalidateOptionsMenu();
                // Inside the EEA or an unknown region, the stored consent picks the ad type and an
                // unknown status opens the form; outside it, personalized ads are requested
                // without asking.
                if (isEEAorUnknown) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        default:
                            break;
                    }
                } else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // On failure the last saved consent choice is used instead, through
                // initDefaultAdsConfiguration.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://docs.app.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers personalized, non-personalized and ad-free options. Loading is
        // asynchronous and show is called only from onConsentFormLoaded, so the form appears only
        // after loading ends. The change consent menu item reuses this method.
        consentForm = new ConsentForm.Builder(this, privacyUrl).withListener(
                new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // If showing fails, non-personalized ads are loaded so the banner still
                        // appears even though no choice was recorded.
                        try {
                            consentForm.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the premium screen and still loads
                        // non-personalized ads for now; only a personalized or non-personalized
                        // answer is stored through AdsHelper for later fallbacks.
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy),
                                    res.getString(R.string.go_premium));
                            initAds(false);
                        } else {
                            boolean usePersonalized = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, usePersonalized);
                            initAds(usePersonalized);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A load error is only logged, so no ads are requested on this path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
        consentForm.load();
    }

    /**
     * Checks the preferences and initializes the ads depending on the
     * configuration.
     */
    public void initDefaultAdsConfiguration() {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean usePersonalized = AdsHelper.isPersonalizedAds(consentStatus);

        // UNKNOWN is treated as non-personalized, so with no saved answer the ads never default to
        // personalized; any other status is left to isPersonalizedAds.
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(usePersonalized);
        }
    }

    //////////////////////////////////////
    //// Begin Ad Block
    //////////////////////////////////////
    public void initAds() {
        // Premium users only get the banner hidden and nothing is loaded; all other users go
        // through the consent check, which leads to initAds(boolean).
        if (Globals.isPremiumUser(activity)) {
            /* 1. Disable ads for premium users */
            AdView mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        } else {
            /* 2. Consent status common use */
            this.getConsentStatus();
        }
    }

    public void initAds(boolean usePersonalized) {
        try {
            // Init ads
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Do nothing.
                }
            });
            // Init Banner
            mAdView = findViewById(R.id.adView);
            // Made visible here because the premium branch of initAds() and refreshAd hide the
            // same view.
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = AdsHelper.getAdRequest(usePersonalized);
            mAdView.loadAd(adRequest);

            // Load interstitial ad
            interstitialAccesses = Globals.loadIntPreferences("main_activity_accesses",
                    "preferences", activity, 0) + 1;
            // Load Interstitial Ad
            if (interstitialAccesses < 3) {
                // Each pass through here counts: a stored 0 becomes 1 and is saved, 1 becomes 2
                // the same way, and the method returns without an interstitial. A stored 2 gives
                // 3, which is not saved, so every later pass also reaches 3 and loads an
                // interstitial until showInterstitialAd shows one and resets the counter to 0.
                Globals.savePreferences("main_activity_accesses", interstitialAccesses, "preferences",
                        activity);
                return;
            }
            // A new InterstitialAd is built on each qualifying pass and replaces the one held
            // before; showInterstitialAd shows it only once loading has finished.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(res.getString(R.string.ads_main_interstitial_id));
            AdRequest interstitialRequest = AdsHelper.getAdRequest(usePersonalized);
            mInterstitialAd.loadAd(interstitialRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method in charge of refreshing data if the activity has ads.
     */
    public void refreshAd() {
        try {
            // Only a banner created by initAds(boolean) is touched. If the user has become premium
            // since then, the view is destroyed, hidden and dropped so later calls skip it;
            // otherwise the banner resumes after onPause paused it.
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView.setVisibility(View.GONE);
                    mAdView = null;
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showInterstitialAd() {
        if (Globals.isPremiumUser(activity)) {
            /* Disable ads for premium users */
            return;
        }
        try {
            // Nothing is shown when no interstitial was loaded, which is the case on passes where
            // the counter stayed below three; the counter resets only after an actual show.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                Globals.savePreferences("main_activity_accesses", 0,
                        "preferences", activity);
            } else {
                Log.d(TAG, "The interstitial wasn't loaded yet.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //////////////////////////////////////
    //// End Ad Block
    //////////////////////////////////////

    public void createList(final String keyword, boolean refresh) {
        // A null keyword asks for the full list, and refresh has an effect only when the full-list
        // cache is empty.
        new LoadList(keyword, refresh).execute();
    }

    @Override
    public void onClick(View view) {
        // The field text is read once, before the switch. A search with blank text only focuses
        // the field and opens the keyboard.
        final String text = eSetText.getText().toString();
        switch (view.getId()) {
            case R.id.bSearchApp:
                if (Globals.isValidValue(text)) {
                    createList(text, false);
                } else {
                    // The user has clicked search but does not enter any data.
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }
                break;
            // Cancel works in two steps: with text in the field it only clears the field and
            // leaves the list as it is, and a second tap on the empty field reloads the full list
            // and hides the keyboard.
            case R.id.bCancelText:
                if (Globals.isValidValue(text)) {
                    eSetText.setText("");
                } else {
                    createList(null, false);
                    Globals.hideKeyboard(activity, eSetText);
                }
                break;
            default:
                break;
        }
    }

    //////////////////////////////////////
    //// Start ProgressDialog
    //////////////////////////////////////
    public void setProgressDialog(boolean showing) {
        try {
            if (showing) {
                // A single dialog instance is reused across loads and only its settings are
                // applied again. It is not cancelable, so the user waits until onPostExecute hides
                // it; any exception is printed and does not stop the load.
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage(res.getString(R.string.loading));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden, which lets both onStop
     * and onPostExecute call it.
     */
    public void dismissProgressDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //////////////////////////////////////
    //// End ProgressDialog
    //////////////////////////////////////

    @Override
    protected void onStop() {
        super.onStop();
        // Dismiss the progress dialog when activity becomes invisible
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Builds mListPackages off the UI thread, from the cached mFullList when it can and from
     * PackageDAO otherwise, then hands the list to a new adapter on the UI thread; its type
     * parameters go unused because doInBackground always returns null.
     */
    class LoadList extends AsyncTask<Long, String, String> {
        String keyword;
        boolean refresh = false;

        public LoadList(String keyword, boolean refresh) {
            this.keyword = keyword;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset to true up front, so a task that returns early, for example a search over an
            // empty cache, leaves the screen treated as unfiltered.
            fullList = true;
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... params) {
            try {
                if (Globals.isValidValue(keyword)) {
                    // Nothing to filter if there are no items
                    if (!Globals.isValidValue(mFullList)) {
                        return null;
                    }
                    List<App> filterListPackages = new ArrayList<App>();
                    // Both sides are lowercased with the default locale, so the match is a
                    // case-insensitive substring test: the keyword "CAL" becomes "cal" and matches
                    // an app named "My Calendar".
                    String filter = keyword.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < mFullList.size(); i++) {
                        // Checked for every item, so a cancelled task stops before it replaces
                        // mListPackages.
                        if (isCancelled()) {
                            return null;
                        }
                        if (mFullList.get(i).getApp_name().toLowerCase(Locale.getDefault()).contains(filter)) {
                            filterListPackages.add(mFullList.get(i));
                        }
                    }
                    // The matches replace mListPackages in a single assignment; the ArrayList copy
                    // holds references to the same App objects that mFullList holds.
                    mListPackages = new ArrayList<App>(filterListPackages);
                    filterListPackages.clear();
                    fullList = false;
                } else {
                    mListPackages = new ArrayList<App>();
                    // With a cached full list, a copy of it is shown and PackageDAO is not
                    // queried, even when refresh is true; reloadList clears the cache so that
                    // refresh can reach the branch below.
                    if (Globals.isValidValue(mFullList)) {
                        mListPackages = new ArrayList<App>(mFullList);
                    } else {
                        // With no cache, refresh rescans the installed apps; otherwise the stored
                        // apps are read, and an empty store (for example when getAppsCount returns
                        // 0 on first launch) also falls back to a rescan.
                        if (refresh) {
                            // Refresh Database
                            mListPackages = mPackageDao.refreshInstalledApplications(activity);
                        } else {
                            // Find all
                            if (mPackageDao.getAppsCount() > 0) {
                                mListPackages = mPackageDao.getAllApps();
                            } else {
                                mListPackages = mPackageDao.refreshInstalledApplications(activity);
                            }
                        }
                        // The loaded list is copied into the cache so later searches and
                        // suggestions work from memory.
                        mFullList.clear();
                        mFullList = new ArrayList<App>(mListPackages);
                    }
                    fullList = true;
                }
            } catch (Exception e) {
                // Errors are only printed; mListPackages keeps what it held, and onPostExecute
                // still builds the adapter and hides the dialog.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A new adapter is created on every load instead of updating the old one, and
            // refreshList then switches between the list and the empty layout based on
            // mListPackages.
            mAdapter = new ListPackagesAdapter(activity, mListPackages);
            lPackages.setAdapter(mAdapter);
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            setProgressDialog(false);
        }
    }

    public void onKeyDownAction() {
        // After a search, Back restores the full list and clears the field instead of leaving;
        // with no filter active it finishes the activity.
        if (!fullList) {
            // Reload list
            createList(null, false);
            eSetText.setText("");
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed here so the default handling does not also close the
            // activity; every other key goes to the superclass.
            case KeyEvent.KEYCODE_BACK:
                onKeyDownAction();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The notification listener check comes first, so when both are missing the user is sent
        // to WelcomeActivity and the overlay screen is not opened in the same pass.
        if (sendToNotificationListenerSettings()) {
            return;
        }
        if (sendToSystemAlertWindowSettings()) {
            return;
        }
    }

    /**
     * Sends the user to WelcomeActivity when the notification listener service is not running
     */
    private boolean sendToNotificationListenerSettings() {
        try {
            if (!Globals.isNLServiceRunning(activity)) {
                Bundle b = new Bundle();
                b.putString("WELCOME_CONTEXT", "WELCOME");
                // The new activity is started and this one finishes, so it is not left beneath the
                // welcome screen; returning true stops onStart, and an exception counts as no
                // redirect.
                Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_NEW_TASK,
                        WelcomeActivity.class);
                finish();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the user to SystemAlertWindowPermissionActivity when the app cannot draw overlays
     */
    private boolean sendToSystemAlertWindowSettings() {
        try {
            // Same pattern as the listener check: a redirect returns true so onStart does nothing
            // more, and any exception makes the method return false.
            if (!Globals.canDrawOverlays(activity)) {
                Bundle bundle = new Bundle();
                bundle.putString("WELCOME_CONTEXT", "WELCOME");
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK,
                        SystemAlertWindowPermissionActivity.class);
                finish();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wires the list, both buttons and the search field to their listeners; lPackages and the
     * empty layout must be found here before any LoadList finishes.
     */
    private void initViews() {
        lPackages = findViewById(R.id.lPackages);
        tEmptyListPackages = findViewById(R.id.tEmptyListPackages);
        lEmptyListPackages = findViewById(R.id.lEmptyListPackages);
        // Click Listener
        lPackages.setOnItemClickListener(this);
        // Cancel Button
        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        // Search apps button
        bSearchApp = findViewById(R.id.bSearchApp);
        bSearchApp.setOnClickListener(this);
        // Auto complete to search apps by name
        eSetText = findViewById(R.id.eSetText);
        eSetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions are rebuilt on every text change from mFullList; blank text or no
                // match leaves the last adapter in place instead of clearing it.
                if (!Globals.isValidValue(s)) {
                    return;
                }
                String data[] = getAllAppNamesSuggestions(s.toString());
                if (!Globals.isValidValue(data)) {
                    return;
                }
                // A new ArrayAdapter is attached each time because the suggestion array is rebuilt
                // from scratch.
                mAppNamesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, data);
                mAppNamesAdapter.notifyDataSetChanged();
                eSetText.setAdapter(mAppNamesAdapter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion runs the search with the whole field text, which then holds
                // the chosen app name.
                String textSearch = null;
                try {
                    textSearch = eSetText.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                createList(textSearch, false);
            }
        });
    }

    public String[] getAllAppNamesSuggestions(String keyword) {
        // Uses the same case-insensitive substring test as LoadList over the cached full list, and
        // returns null when the cache or the matches are empty.
        if (!Globals.isValidValue(mFullList)) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        keyword = keyword.toLowerCase(Locale.getDefault());
        for (App app : mFullList) {
            if (app.getApp_name().toLowerCase(Locale.getDefault()).contains(keyword)) {
                list.add(app.getApp_name());
            }
        }

        if (!Globals.isValidValue(list)) {
            return null;
        }
        // Avoid duplicate suggestions
        Set<String> hs = new HashSet<>();
        // The HashSet drops repeated names, so two apps both labelled "Notes" give one suggestion,
        // but it also loses the list order, so suggestions come back in no fixed order.
        hs.addAll(list);
        return hs.toArray(new String[hs.size()]);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner field is set only by initAds(boolean), so it is still null for premium users
        // and before consent ends.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are redrawn in case statuses changed while the screen was away, then refreshAd
        // hides the banner for a user who has become premium in the meantime.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Check if need hide advertisement activities
        refreshAd();
    }

    //////////////////////////////////////
    //// Start of menu
    //////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_packages_activity, menu);
        MenuItem premium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);
        boolean isPremiumUser = Globals.isPremiumUser(this);
        // getConsentStatus calls invalidateOptionsMenu after saving its EEA flag, which rebuilds
        // this menu with the current values.
        boolean isEEAorUnknown = Globals.isRequestLocationInEeaOrUnknown(this);
        premium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // Change consent shows only for users in the EEA or an unknown region who are not premium,
        // because premium users never reach the consent flow in initAds().
        changeConsent.setVisible(isEEAorUnknown && !isPremiumUser);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One Bundle is created up front and only the help case fills it; every case ends by
        // returning false.
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            /**
             * Buy premium version.
             */
            case R.id.goPremium:
                startPremiumActivity(res.getString(R.string.go_premium_be_happy),
                        res.getString(R.string.go_premium));
                break;
            case R.id.donate:
                startDonateActivity();
                break;

            /**
             * Start notifications list
             */
            case R.id.notifications:
                // Both notification screens open only when at least one notification is stored;
                // otherwise a toast says there is none. The interstitial is offered after the new
                // screen is launched, and showInterstitialAd skips it for premium users or when
                // none is loaded.
                if (mNotificationDao.getNotificationsCount() > 0) {
                    // Evaluate is the popup activity is started
                    if (PopupActivity.activity != null) {
                        PopupActivity.activity.finish();
                    }
                    Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK,
                            ListNotificationsActivity.class);
                    showInterstitialAd();
                } else {
                    Globals.showToastMessage(res.getString(R.string.no_notification), activity);
                }
                return false;

            /**
             * Start Popup activity
             */
            case R.id.popup:
                if (mNotificationDao.getNotificationsCount() > 0) {
                    Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK,
                            PopupActivity.class);
                    showInterstitialAd();
                } else {
                    Globals.showToastMessage(res.getString(R.string.no_notification), activity);
                }
                return false;

            /**
             * Start theme selector activity
             */
            case R.id.theme:
                // Evaluate is the popup activity is started
                if (PopupActivity.activity != null) {
                    PopupActivity.activity.finish();
                }
                Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK,
                        ThemeActivity.class);
                return false;

            /**
             * Enable all
             */
            case R.id.enableAll:
                // Sets status 1 on every app straight through the DAO, then reloads from the DAO
                // so the rows show the new values.
                mPackageDao.updateAllApps(1, "status");
                Toast.makeText(activity, res.getString(R.string.services_enabled),
                        Toast.LENGTH_LONG).show();
                reloadList(false);
                return false;

            /**
             * Disable all
             */
            case R.id.disableAll:
                // Confirm
                showDialogConfirmation(new Runnable() {
                    // Runs only after the user confirms with the positive button of
                    // showDialogConfirmation.
                    @Override
                    public void run() {
                        disableAllServices();
                    }
                }, res.getString(R.string.disable_all),
                        res.getString(R.string.disable_all_services_confirmation));
                return false;

            /**
             * Refresh Data
             */
            case R.id.refresh:
                // Passing true makes LoadList rescan installed apps, since reloadList first
                // empties the cache.
                reloadList(true);
                return false;

            /**
             * TTS Setting
             */
            case R.id.ttsSettings:
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return false;

            /**
             * Notification Listener Setting
             */
            case R.id.notificationListenerSettings:
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                return false;

            /**
             * Screen overlay setting
             */
            case R.id.overlaySettings:
                // The overlay permission screen exists from Android M on; on older versions this
                // item does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
                return false;

            case R.id.emailSupport:
                // Email, rate and more apps first check connectivity and show the not online toast
                // instead when offline; share makes no such check.
                if (Globals.isConnected(activity)) {
                    Globals.startEmailActivity(activity, new String[]{"support@mail.example"},
                            Globals.getSupportEmailSubject(activity), "");
                } else {
                    Globals.showToastMessage(
                            Globals.getStringFromResources(R.string.not_online, activity), activity);
                }
                return false;

            case R.id.rate:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("market://details?id=com.belrorio.notificationpopup",
                            Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(
                            Globals.getStringFromResources(R.string.not_online, activity), activity);
                }
                return false;

            case R.id.share:
                Globals.startExternalActivity(
                        "https://play.google.com/store/apps/details?id=com.belrorio.notificationpopup",
                        activity);
                return false;

            case R.id.moreApps:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000",
                            Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(
                            Globals.getStringFromResources(R.string.not_online, activity), activity);
                }
                return false;

            case R.id.help:
                bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
                bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
                bundle.putString("HELP_LINK", "https://docs.app.example/p/troubleshooting-general.html");
                bundle.putString("HELP_LINK_TITLE", res.getString(R.string.troubleshooting));
                bundle.putString("HELP_LINK_DETAIL", "");
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK,
                        HelpActivity.class);
                return false;

            case R.id.changeConsent:
                // Opens the same consent form used on first run, so its callbacks store the new
                // choice and reload the ads.
                displayConsentForm();
                return false;


            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return false;
        }
        return false;
    }
    //////////////////////////////////////
    //// End of menu
    //////////////////////////////////////

    //////////////    Other functions     /////////////////////
    private void reloadList(boolean refresh) {
        // Clearing the cache is what forces LoadList to query PackageDAO again instead of showing
        // the cached copy; the search field is also emptied so the screen does not look filtered.
        mFullList.clear();
        eSetText.setText("");
        Globals.hideKeyboard(activity, eSetText);
        createList(null, refresh);
    }

    private void disableAllServices() {
        int enabledAppsCount = mPackageDao.getEnabledAppsCount();
        // With nothing enabled, a no data toast is shown and the DAO is not written.
        if (enabledAppsCount == 0) {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }
        mPackageDao.updateAllApps(0, "status");
        Toast.makeText(activity, res.getString(R.string.services_disabled), Toast.LENGTH_LONG).show();
        reloadList(false);
    }

    // Create in-app purchase activity
    public void startPremiumActivity(String title, String message) {
        // The title and message go out as the PREMIUM_TITLE and PREMIUM_MESSAGE extras, so each
        // caller can give its own reason, such as the three-app limit or the ad-free choice.
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK,
                PremiumActivity.class);
    }

    // Start donate activity
    public void startDonateActivity() {
        Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK,
                DonateActivity.class);
    }

    public void refreshList() {
        // A null or empty list shows the empty layout and hides the list, so a search with no
        // matches also ends on the empty layout.
        boolean emptyLayout = (mListPackages == null || mListPackages.isEmpty());
        lEmptyListPackages.setVisibility(emptyLayout ? View.VISIBLE : View.GONE);
        lPackages.setVisibility(emptyLayout ? View.GONE : View.VISIBLE);
    }

    // Toggles the notification status of the clicked app
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Rows come from the current adapter, so position indexes the list being shown, filtered
        // or not.
        final App clickedPackage = mAdapter.getItem(position);
        // This app's own package can never be toggled; tapping it only shows an error toast.
        if (clickedPackage.getPackage_name().equals("com.belrorio.notificationpopup")) {
            Toast.makeText(activity, res.getString(R.string.error), Toast.LENGTH_LONG).show();
            return;
        }
        // Any status other than 1 counts as off and toggles to 1.
        final int newStatus = (clickedPackage.getStatus() == 1) ? 0
                : 1;
        int enabledAppsCount = mPackageDao.getEnabledAppsCount();

        // Non-premium users may enable at most three apps: with 3 already enabled, tapping a
        // fourth opens the premium screen and nothing is written. Enabling under the limit applies
        // at once, while disabling always asks for confirmation first.
        if (newStatus == 1 && !Globals.isPremiumUser(activity) && enabledAppsCount >= 3) {
            // The user is not premium and has already enabled 3 or more apps
            startPremiumActivity(res.getString(R.string.unlimited_services),
                    res.getString(R.string.unlimited_services_detail));
        } else if (newStatus == 1) {
            managePackageNotifications(clickedPackage, newStatus,
                    res.getString(R.string.app_set_successfully));
        } else {
            // Disable package confirmation
            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {
                    managePackageNotifications(clickedPackage, 0,
                            res.getString(R.string.ignore_future_notifications_package_alert));
                }
            }, res.getString(R.string.ignore),
                    res.getString(R.string.ignore_future_notifications_package_confirmation));
        }
    }

    private void managePackageNotifications(App clickedPackage, int newStatus, String message) {
        // The DB row is updated by id, then the same App object is changed in memory; because the
        // cached and shown lists hold the same objects, the row redraws correctly without a
        // reload.
        mPackageDao.updateApp(newStatus, clickedPackage.get_id(), "status");
        clickedPackage.setStatus(newStatus);
        // Shows the result message
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void releaseResources() {
        // Runs from onDestroy: ends billing, destroys the banner if one was created and closes the
        // package DAO.
        this.endBillingConnection();

        if (mAdView != null) {
            mAdView.destroy();
        }
        mPackageDao.close();
    }

    private void showDialogConfirmation(final Runnable runnable, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The positive button runs the action before dismissing, and the neutral button only
        // dismisses, so cancelling changes no data.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }
                dialog.dismiss();
            }
        });

        // Add the buttons
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

}
