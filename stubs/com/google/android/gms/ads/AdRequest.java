/* Stand-in for the Google Mobile Ads AdRequest: a request for an ad, made with its Builder. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
