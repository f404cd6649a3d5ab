/* Stand-in for the VK SDK VKCaptchaDialog: no captcha is asked here, so showing it does nothing. */
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    public VKCaptchaDialog(VKError captchaError) {
    }

    /**
     * The real dialog shows the captcha image and sends the typed answer.
     */
    public void show() {
        // no captcha is asked here
    }
}
