/* Stand-in for the VK SDK VKError: a failed request or authorization with its message. */
package com.vk.sdk.api;

public class VKError {

    public String errorMessage;

    public VKError(String message) {
        errorMessage = message;
    }
}
