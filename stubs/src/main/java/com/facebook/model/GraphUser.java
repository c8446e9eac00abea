// Stand-in for the Facebook Android SDK (no sign-in service here): the signed-in user, reduced to
// its id.
package com.facebook.model;

public interface GraphUser {
    String getId();
}
