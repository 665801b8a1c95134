/*
 * Stand-in for the AdMob SDK's InterstitialAd (ads are not rebuilt here): an ad never loads, so
 * isLoaded() stays false and the app never shows one.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** No ad server is reached: the request is dropped and no listener is called. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing here; the SDK shows a loaded ad.
     */
    public void show() {
    }
}
