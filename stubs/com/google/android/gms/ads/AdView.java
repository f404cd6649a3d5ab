/*
 * Stand-in for the Google Mobile Ads AdView: a banner view that shows nothing and only records
 * whether it was loaded, paused and destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private boolean mLoaded = false;
    private boolean mPaused = false;
    private boolean mDestroyed = false;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only sets the flag at once; the real AdView fetches an ad asynchronously over the network.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void destroy() {
        mDestroyed = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
