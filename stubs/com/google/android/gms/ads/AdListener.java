/*
 * Stand-in for the AdMob SDK's AdListener (ads are not rebuilt here): the callbacks that the app
 * overrides, each doing nothing. No ad ever loads, so none of them is called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
