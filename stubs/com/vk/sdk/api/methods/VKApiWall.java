/* Stand-in for the VK SDK wall methods: posting answers a new post id. */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKWallPostResult;

public class VKApiWall {

    private static int sPostCount = 0;

    /**
     * Answers a new positive post id when the parameters hold an owner id, a message and
     * attachments, and an error otherwise.
     */
    public VKRequest post(final VKParameters parameters) {
        return new VKRequest() {
            @Override
            protected Object answer() {
                // Stricter than VK, whose wall.post needs only a message or attachments and
                // defaults owner_id to the current user.
                if( (parameters.get(VKApiConst.OWNER_ID) == null) || (parameters.get(VKApiConst.MESSAGE) == null)
                        || (parameters.get(VKApiConst.ATTACHMENTS) == null) ) {
                    return new VKError("A wall post needs owner_id, message and attachments");
                }
                VKWallPostResult result = new VKWallPostResult();
                result.post_id = ++sPostCount;
                return result;
            }
        };
    }
}
