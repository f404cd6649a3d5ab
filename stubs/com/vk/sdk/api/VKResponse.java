/* Stand-in for the VK SDK VKResponse: a request's answer as its model object. */
package com.vk.sdk.api;

public class VKResponse {

    public Object parsedModel;
}
