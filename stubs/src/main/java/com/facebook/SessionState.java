// Stand-in for the Facebook Android SDK (no sign-in service here): the states a stand-in Session
// reports.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED,
    CLOSED_LOGIN_FAILED
}
