// Stand-in for the Flurry analytics SDK: the calls the launcher makes, sending nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    /**
     * Empty here, so no session is tracked; the real FlurryAgent starts its analytics here.
     */
    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
