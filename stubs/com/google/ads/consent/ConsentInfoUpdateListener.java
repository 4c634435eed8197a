/*
 * Stand-in for the ads consent SDK (not served by the registries here): only what the app calls.
 * With no location server the region counts as unknown; the status is the one last chosen.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
