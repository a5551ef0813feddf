// Stand-in for Fabric, the start of the Crashlytics crash-report kit: reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Empty here; Fabric.with starts the given kits.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}
