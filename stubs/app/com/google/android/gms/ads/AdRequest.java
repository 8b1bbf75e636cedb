package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (ads are a host service; the served SDK cannot reach an
 * ad server here and only ever fails): a request for one ad.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
