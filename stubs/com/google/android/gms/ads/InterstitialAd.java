/* Stand-in for the Google Mobile Ads InterstitialAd: loading always succeeds and showing uses the ad up. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // Every unit id loads the same empty ad here.
    }

    /**
     * Loads at once; the real loadAd throws unless a unit id was set first.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Shows the ad only when it is loaded; afterwards it is no longer loaded.
     */
    public void show() {
        if( mLoaded ) {
            mLoaded = false;
        }
    }
}
