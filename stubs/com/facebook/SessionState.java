/* Stand-in for the Facebook SDK 3.x SessionState: the states a Session passes through. */
package com.facebook;

/**
 * Only two of the SDK's states.
 */
public enum SessionState {
    CREATED,
    OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
