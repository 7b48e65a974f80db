// Stand-in for Google Mobile Ads' AdListener (an ad service that is not rebuilt here): only the
// member the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
