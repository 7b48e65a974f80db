// Stand-in for Google Mobile Ads' PublisherAdRequest (an ad service that is not rebuilt here).
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
