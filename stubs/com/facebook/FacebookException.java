/* Stand-in for the Facebook SDK 3.x FacebookException: the unchecked error a Facebook call or dialog reports. */
package com.facebook;

public class FacebookException extends RuntimeException {

    /**
     * Only the message constructor is given; the SDK class also has constructors that take a
     * cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
