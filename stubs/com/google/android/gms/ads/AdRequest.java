/*
 * Stand-in for the AdMob ads SDK (not served by the registries here): only what the app calls.
 * There is no ad network here, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        mNetworkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mNetworkExtras);
        }
    }
}
