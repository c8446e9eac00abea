// Stand-in for the Facebook Android SDK (no sign-in service here): the Graph response; it carries
// nothing.
package com.facebook;

public class Response {
}
