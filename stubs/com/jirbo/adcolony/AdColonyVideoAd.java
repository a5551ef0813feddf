// Stand-in for AdColony's video ad: never ready; show writes one log line.
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyVideoAd {
    public boolean isReady() {
        return false;
    }

    public void show() {
        Log.i("AdColony", "show: no ad");
    }
}
