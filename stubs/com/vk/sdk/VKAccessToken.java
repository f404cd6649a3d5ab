/* Stand-in for the VK SDK VKAccessToken: a token for one made-up user with a fixed-length numeric id. */
package com.vk.sdk;

import java.util.Random;

public class VKAccessToken {

    public String userId;

    VKAccessToken() {
        // The real token's user id comes from VK authorization, not from a random number.
        userId = String.valueOf(100000000 + new Random().nextInt(900000000));
    }
}
