// Stand-in for the Facebook Android SDK (no sign-in service here): the error a failed sign-in
// reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
