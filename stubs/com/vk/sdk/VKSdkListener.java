/* Stand-in for the VK SDK VKSdkListener (old API): the callbacks VKSdk reports authorization through. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public void onAcceptUserToken(VKAccessToken token) {
    }
}
