/* Stand-in for the VK SDK VKApiConst: request parameter names. */
package com.vk.sdk.api;

public class VKApiConst {
    public static final String OWNER_ID = "owner_id";
    public static final String ATTACHMENTS = "attachments";
    public static final String MESSAGE = "message";
}
