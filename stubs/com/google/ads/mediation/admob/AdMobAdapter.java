/*
 * Stand-in for the AdMob ads SDK (not served by the registries here): only what the app calls.
 * There is no ad network here, so nothing is ever loaded or shown.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network whose extras carry the non-personalised choice ("npa"). */
public class AdMobAdapter {
}
