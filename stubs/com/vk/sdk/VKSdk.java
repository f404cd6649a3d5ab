/*
 * Stand-in for the VK SDK VKSdk (old API): authorization succeeds at once, handing the listener a
 * new token the first time and the same token afterwards.
 */
package com.vk.sdk;

public class VKSdk {

    private static VKSdkListener sListener = null;
    private static VKAccessToken sToken = null;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
    }

    /**
     * Answers the listener at once; the real authorize shows a VK login screen first.
     */
    public static void authorize(String... scope) {
        if( sToken == null ) {
            sToken = new VKAccessToken();
            if( sListener != null ) {
                sListener.onReceiveNewToken(sToken);
            }
        }
        else if( sListener != null ) {
            sListener.onAcceptUserToken(sToken);
        }
    }

    public static VKAccessToken getAccessToken() {
        return sToken;
    }
}
