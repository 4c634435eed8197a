package com.belrorio.notificationpopup.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * The user's ads consent, kept in the "preferences" store, and the ad requests that follow it.
 */
public class AdsHelper {

    private static final String CONSENT_STATUS = "consent_status";

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        return consentStatus == ConsentStatus.PERSONALIZED;
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    /**
     * The consent last chosen, UNKNOWN before any choice.
     */
    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentStatus.valueOf(Globals.loadStringPreferences(CONSENT_STATUS, "preferences", context,
                ConsentStatus.UNKNOWN.name()));
    }

    public static void setConsentStatus(Context context, boolean personalized) {
        ConsentStatus consentStatus = personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        Globals.savePreferences(CONSENT_STATUS, consentStatus.name(), "preferences", context, ConsentStatus.UNKNOWN.name());
    }

    /**
     * A request for personalised ads, or one that asks for non-personalised ads ("npa").
     */
    public static AdRequest getAdRequest(boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
