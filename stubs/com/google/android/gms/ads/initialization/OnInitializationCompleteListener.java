/*
 * Stand-in for the AdMob ads SDK (not served by the registries here): only what the app calls.
 * There is no ad network here, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
