// Stand-in for the Flurry Analytics SDK: sends nothing; it only prints each session start, end and
// event to standard output.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        System.out.println("FlurryAgent: session start (" + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        System.out.println("FlurryAgent: session end");
    }

    public static void logEvent(String eventId) {
        System.out.println("FlurryAgent: event " + eventId);
    }
}
