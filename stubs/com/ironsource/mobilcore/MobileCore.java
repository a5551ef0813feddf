// Stand-in for MobileCore's interstitial ads: no network and no ad is ever ready. Each request to
// show an ad writes one log line.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

public final class MobileCore {
    public enum LOG_TYPE { PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL }

    private MobileCore() {
    }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS adUnit) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(Activity activity, Object callback) {
        Log.i("MobileCore", "showInterstitial: no ad");
    }
}
