// Stand-in for AdColony's video ad, under the name that AppGridFragment uses: b() tells whether an
// ad is ready (never here), f() shows it and writes one log line.
package com.jirbo.adcolony;

import android.util.Log;

public class s {
    public boolean b() {
        return false;
    }

    public void f() {
        Log.i("AdColony", "show: no ad");
    }
}
