/* Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: reported when the user cancels. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
