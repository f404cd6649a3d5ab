/* Stand-in for the Facebook SDK 3.x Session: no account can be reached here, so opening succeeds at once. */
package com.facebook;

import android.app.Activity;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession = null;

    private SessionState mState = SessionState.CREATED;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Opens a new session, makes it the active one and reports the opened state to the callback.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // Ignores the activity and allowLoginUI, opens at once and calls back synchronously; the
        // SDK opens through login.
        Session session = new Session();
        session.mState = SessionState.OPENED;
        sActiveSession = session;
        if( callback != null ) {
            callback.call(session, session.mState, null);
        }
        return session;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }
}
