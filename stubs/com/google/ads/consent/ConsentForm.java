/*
 * Stand-in for the ads consent SDK (not served by the registries here): only what the app calls.
 * With no location server the region counts as unknown; the status is the one last chosen.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A plain dialog with the options the builder enabled; the choice goes to the listener. */
public class ConsentForm {

    private final Builder mBuilder;

    private ConsentForm(Builder builder) {
        mBuilder = builder;
    }

    /**
     * This stub reports the form as loaded at once, while the real SDK first loads the form into a
     * web view and reports load or error later.
     */
    public void load() {
        mBuilder.mListener.onConsentFormLoaded();
    }

    /**
     * This stub shows a plain list dialog even when load() never ran, while the real SDK reports
     * an error for a form that is not loaded.
     */
    public void show() {
        final List<ConsentStatus> statuses = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (mBuilder.mPersonalized) {
            statuses.add(ConsentStatus.PERSONALIZED);
            labels.add("Yes, show me relevant ads");
        }
        if (mBuilder.mNonPersonalized) {
            statuses.add(ConsentStatus.NON_PERSONALIZED);
            labels.add("No, show me ads that are less relevant");
        }
        if (mBuilder.mAdFree) {
            statuses.add(ConsentStatus.UNKNOWN);
            labels.add("Pay for the ad-free version");
        }
        new AlertDialog.Builder(mBuilder.mContext)
                .setTitle("Ads consent (" + mBuilder.mPrivacyUrl + ")")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = statuses.get(which);
                        ConsentInformation.getInstance(mBuilder.mContext).setConsentStatus(status);
                        mBuilder.mListener.onConsentFormClosed(status, status == ConsentStatus.UNKNOWN);
                    }
                })
                .show();
        mBuilder.mListener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context mContext;
        private final URL mPrivacyUrl;
        private ConsentFormListener mListener;
        private boolean mPersonalized;
        private boolean mNonPersonalized;
        private boolean mAdFree;

        public Builder(Context context, URL privacyUrl) {
            mContext = context;
            mPrivacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            mAdFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
