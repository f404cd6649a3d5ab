/* Stand-in for the VK SDK VKAttachments: the links and photos attached to a wall post. */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<Object> {
}
