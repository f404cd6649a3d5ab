/* Stand-in for the VK SDK VKUIHelper: authorization shows no screens here, so the lifecycle calls do nothing. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Does nothing; the real one hands VK login results on to VKSdk.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
