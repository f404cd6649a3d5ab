/* Stand-in for the AppBrain SDK entry point: init must be called before ads are shown. */
package com.appbrain;

import android.content.Context;

public class AppBrain {

    static boolean sInitialized = false;

    private static final AdService sAds = new AdService();

    public static void init(Context context) {
        sInitialized = true;
    }

    public static AdService getAds() {
        return sAds;
    }
}
