/* Stand-in for the VK SDK VKWallPostResult: the answer to a wall post. */
package com.vk.sdk.api.model;

public class VKWallPostResult {

    public int post_id;
}
