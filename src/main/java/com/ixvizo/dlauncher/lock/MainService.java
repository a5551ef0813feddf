/*
 * A started service whose only job is a screen-off receiver. Each broadcast sets lockScreenPending
 * and starts the lock screen activity. The receiver is registered in onCreate and unregistered in
 * onDestroy, so screen-offs count only while the service lives.
 */
package com.ixvizo.dlauncher.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ixvizo.dlauncher.MyApplication;

/**
 * Runs while the lock screen is on and shows it each time the screen turns off.
 */
public class MainService extends Service {
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MyApplication) getApplication()).lockScreenPending = true;
            // NEW_TASK is required because a Service has no task of its own to start an activity
            // in.
            startActivity(new Intent(MainService.this, IphoneLockscreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_SCREEN_OFF reaches only receivers registered at run time.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // After this, no screen-off reaches the receiver, so the flag is no longer set.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
