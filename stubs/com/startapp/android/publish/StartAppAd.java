// Stand-in for StartApp's interstitial ads: no network and no ad is ever ready. Each request to
// load or show an ad writes one log line, so a tap that falls back to ads can be seen.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

public class StartAppAd {
    private static final String TAG = "StartApp";

    public StartAppAd(Context context) {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config,
            AdPreferences preferences, SplashHideListener listener) {
        Log.i(TAG, "showSplash: no splash ad");
        listener.splashHidden();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd: no ad");
    }

    public void loadAd(AdEventListener listener) {
        Log.i(TAG, "loadAd: no ad");
        // Fails at once, with a null ad, on the calling thread; StartApp reports only after
        // loading and passes its ad.
        listener.onFailedToReceiveAd(null);
    }

    public void showAd() {
        Log.i(TAG, "showAd: no ad");
    }
}
