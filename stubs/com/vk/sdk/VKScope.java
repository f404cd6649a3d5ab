/* Stand-in for the VK SDK VKScope: the access right names asked for in authorization. */
package com.vk.sdk;

public class VKScope {
    public static final String WALL = "wall";
    public static final String PHOTOS = "photos";
    public static final String FRIENDS = "friends";
}
