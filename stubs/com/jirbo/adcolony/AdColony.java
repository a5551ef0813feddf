// Stand-in for AdColony's SDK: no network, nothing to set up.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
    private AdColony() {
    }

    /**
     * Empty here; AdColony's configure starts the SDK and its ad loading.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
