// Stand-in for the Facebook Android SDK (no sign-in service here): nobody is signed in unless a
// test opens a session with new Session(accessToken, userId) and makes it the active one.
package com.facebook;

import android.app.Activity;

public class Session {
    private static Session activeSession;

    private final String userId;
    private String accessToken;
    private boolean opened;

    /** Stand-in constructor: an opened session for the given user (the only way to sign in). */
    public Session(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.opened = true;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Answers at once: OPENED with the active session if one is opened; otherwise, as there is no
     * sign-in service, CLOSED_LOGIN_FAILED with a null session.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = getActiveSession();
        if (session != null && session.isOpened()) {
            if (callback != null)
                callback.call(session, SessionState.OPENED, null);
            return session;
        }
        if (callback != null)
            callback.call(null, SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("No sign-in service in this build"));
        return null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return !opened;
    }

    /** Closes the session, clears its token and, if it is the active session, the active one. */
    public void closeAndClearTokenInformation() {
        opened = false;
        accessToken = null;
        synchronized (Session.class) {
            if (activeSession == this)
                activeSession = null;
        }
    }

    String getUserId() {
        return userId;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
