// Stand-in for Google Mobile Ads' PublisherInterstitialAd (an ad service that is not rebuilt here):
// there is no ad server, so each request ends at once without an ad and none is ever loaded.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private String adUnitId;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The listener is ignored, so no ad callback ever runs, unlike the library.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("Ads", "no ad for " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
