package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which is not served here: it keeps the two calls that
 * GameActivity makes and sends nothing. It only counts the open sessions.
 */
public final class FlurryAgent {
    private static int sessions;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static void onEndSession(Context context) {
        sessions--;
    }
}
