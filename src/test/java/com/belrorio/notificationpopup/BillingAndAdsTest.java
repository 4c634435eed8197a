/*
 * Drives the premium, donation and ad-consent screens under Robolectric. Each test first sets up
 * the billing client's products and purchases, then opens an activity and taps its rows. Every
 * test starts from reset state with both permissions granted. The outcome is checked two ways:
 * through the stored flags read by Globals.isPremiumUser and AdsHelper.isPersonalizedAds, and
 * through the visible text, toasts and banner visibility.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static com.belrorio.notificationpopup.StartAndPermissionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrorio.notificationpopup.util.AdsHelper;
import com.belrorio.notificationpopup.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11, 12 and 14: premium, donation, ads and consent through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingAndAdsTest {

    /**
     * Product ids the billing client is seeded with. A purchase of the first makes the user
     * premium, and a purchase of the second is consumed.
     */
    private static final String PREMIUM = "com.belrorio.notificationpopup.inapp.premium";
    private static final String DONATE = "com.belrorio.notificationpopup.inapp.donate";

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.grant(true, true);
    }

    /**
     * The title and message arrive as extras. The detail line is fixed text from the screen, as
     * the first test shows.
     */
    private PremiumActivity openPremium() {
        Intent intent = new Intent(app(), PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", "Unlimited apps").putExtra("PREMIUM_MESSAGE", "Choose them all");
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    @Test
    public void premiumScreenForFreeUserClosesWhenNoProductCameBack() {
        PremiumActivity premium = openPremium();
        assertEquals("Unlimited apps", text(premium, R.id.tPremiumTitle));
        assertEquals("Upgrade Notification Popup once and get: no ads and unlimited apps.", text(premium, R.id.tPremiumDetail));
        assertEquals("Choose them all", text(premium, R.id.tPremiumMessage));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.tPremiumControlAction).getVisibility());

        // No product was registered, so the tap shows the offline toast and closes the screen.
        premium.findViewById(R.id.vPremium).performClick();
        assertEquals("You are not online", AppTestSupport.latestToast());
        assertTrue(premium.isFinishing());
    }

    @Test
    public void purchaseFlowMakesTheUserPremium() {
        // The product is registered before the screen opens, so its price replaces the action
        // text.
        BillingClient.addProductForTest(new SkuDetails(PREMIUM, "inapp", "$1.99"));
        PremiumActivity premium = openPremium();
        assertEquals("$1.99", text(premium, R.id.tPremiumControlAction));

        // Without a purchase the store reports that billing is unavailable.
        premium.findViewById(R.id.vPremium).performClick();
        assertFalse(Globals.isPremiumUser(app()));

        Purchase purchase = new Purchase(PREMIUM, Purchase.PurchaseState.PURCHASED, "token");
        BillingClient.addPurchaseForTest(purchase);
        // The same tap now finds the purchase. It marks the user premium, acknowledges the
        // purchase, swaps the title and hides the price row.
        premium.findViewById(R.id.vPremium).performClick();
        assertTrue(Globals.isPremiumUser(app()));
        assertTrue(purchase.isAcknowledged());
        assertEquals("Premium user", text(premium, R.id.tPremiumTitle));
        assertEquals(View.GONE, premium.findViewById(R.id.tPremiumControlAction).getVisibility());
        assertEquals("Thank you for your support!", AppTestSupport.latestToast());
    }

    @Test
    public void recordedPurchaseShowsPremiumAndHidesTheBanners() {
        // A purchase that exists before any screen opens is enough: both list screens hide their
        // adView.
        BillingClient.addPurchaseForTest(new Purchase(PREMIUM, Purchase.PurchaseState.PURCHASED, "token"));
        assertEquals("Premium user", text(openPremium(), R.id.tPremiumTitle));

        Activity list = Robolectric.buildActivity(ListPackagesActivity.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(ListNotificationsActivity.class).setup().get()
                .findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void donationShowsPriceAndConsumesThePurchase() {
        BillingClient.addProductForTest(new SkuDetails(DONATE, "inapp", "$2.49"));
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertEquals("$2.49", text(donate, R.id.tDonate));

        // The purchase is added only after the price has loaded, so this tap completes a donation
        // rather than finding nothing.
        BillingClient.addPurchaseForTest(new Purchase(DONATE, Purchase.PurchaseState.PURCHASED, "gift"));
        donate.findViewById(R.id.vDonate).performClick();
        assertEquals("Thank you for your support!", AppTestSupport.latestToast());
        // Consumed: the store no longer holds it, so it can be bought again.
        donate.findViewById(R.id.vDonate).performClick();
        // A newly built client also reports no purchases, so the consumed state is not tied to the
        // donation screen's client.
        assertEquals(0, BillingClient.newBuilder(app()).build().queryPurchases("inapp").getPurchasesList().size());
    }

    @Test
    public void donationClosesWhenNoProductCameBack() {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        donate.findViewById(R.id.vDonate).performClick();
        assertEquals("You are not online", AppTestSupport.latestToast());
        assertTrue(donate.isFinishing());
    }

    @Test
    public void consentChoiceDecidesPersonalisedAds() {
        ListPackagesActivity list = Robolectric.buildActivity(ListPackagesActivity.class).setup().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The consent form offers three items. Item 0 chooses personalised ads, item 1
        // non-personalised ads, and item 2 opens the premium screen, as the steps below show.
        assertEquals(3, form.getListView().getAdapter().getCount());
        shadowOf(form).clickOnItem(0);
        assertTrue(AdsHelper.isPersonalizedAds(app()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.adView).getVisibility());

        // The menu is built by hand with RoboMenu so the visibility of the changeConsent item can
        // be checked.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.changeConsent).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.changeConsent));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(AdsHelper.isPersonalizedAds(app()));

        // The banner of the other screens follows the stored choice.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ListNotificationsActivity.class).setup().get()
                .findViewById(R.id.adView).getVisibility());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.changeConsent));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The premium screen is started through the application context, so it is read from the
        // application's shadow.
        assertEquals(PremiumActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedConsentIsUsedWithoutAsking() {
        // Both the app's own flag and the consent library's status are set, so the list screen has
        // a stored answer and shows no form. The check below accepts either no dialog at all or
        // one that is not showing.
        AdsHelper.setConsentStatus(app(), false);
        com.google.ads.consent.ConsentInformation.getInstance(app())
                .setConsentStatus(com.google.ads.consent.ConsentStatus.NON_PERSONALIZED);
        ListPackagesActivity list = Robolectric.buildActivity(ListPackagesActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.adView).getVisibility());
        assertFalse(AdsHelper.isPersonalizedAds(app()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
