/* Stand-in for the VK SDK VKPhotoArray: the photos a photo request answers. */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
