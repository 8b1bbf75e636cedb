package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (ads are a host service; the served SDK cannot reach an
 * ad server here and only ever fails): what an {@link AdView} tells about its ad. Override the
 * callbacks of interest.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
