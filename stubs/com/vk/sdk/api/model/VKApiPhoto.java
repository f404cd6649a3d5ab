/* Stand-in for the VK SDK VKApiPhoto: an uploaded photo. */
package com.vk.sdk.api.model;

public class VKApiPhoto {

    public int id;
}
