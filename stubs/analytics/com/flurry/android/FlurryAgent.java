package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which is not served here: it keeps the two calls that
 * GameActivity makes, and they do nothing.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    /**
     * Empty here, unlike Flurry's SDK, whose call starts an analytics session.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
