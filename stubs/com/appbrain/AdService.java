/* Stand-in for the AppBrain SDK ad service: counts the interstitials it was asked to show after init. */
package com.appbrain;

import android.content.Context;

public class AdService {

    private int mShownCount = 0;

    AdService() {
    }

    /**
     * Answers whether the interstitial was shown, which happens only once AppBrain.init was called.
     */
    public boolean showInterstitial(Context context) {
        if( !AppBrain.sInitialized ) {
            return false;
        }
        ++mShownCount;
        return true;
    }

    public int shownCount() {
        return mShownCount;
    }
}
