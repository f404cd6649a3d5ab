/* Stand-in for the VK SDK VKApiLink: a link attachment. */
package com.vk.sdk.api.model;

public class VKApiLink {

    public String url;
}
