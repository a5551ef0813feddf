/*
 * Keeps the time and battery text views of the given activity up to date. start registers one
 * receiver for minute ticks and battery changes. Each broadcast caches the battery intent when
 * there is one and calls update. stop unregisters the receiver. Because the receiver is registered
 * on the activity, start and stop must be paired with its lifecycle. show only makes the bar
 * visible.
 */
package com.ixvizo.dlauncher.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.ixvizo.dlauncher.R;

import java.util.Date;

/**
 * The launcher's own status bar in R.id.status_bar_ct: the time and the battery level.
 */
public class StatusBarController {
    private final Activity activity;
    /**
     * The last battery broadcast seen. It is null until one arrives, and then only the time is
     * shown.
     */
    private Intent batteryStatus;
    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A minute tick leaves the cached battery intent alone and only refreshes the shown
            // values.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                batteryStatus = intent;
            }
            update();
        }
    };

    public StatusBarController(Activity activity) {
        this.activity = activity;
    }

    /** Listens for the clock's minute ticks and for battery changes. */
    public void start() {
        if (listening) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky: its last value comes back at once.
        Intent sticky = activity.registerReceiver(receiver, filter);
        // Null when no battery broadcast has been sent yet; the earlier value, if any, is then
        // kept.
        if (sticky != null) {
            batteryStatus = sticky;
        }
        listening = true;
    }

    public void stop() {
        if (listening) {
            activity.unregisterReceiver(receiver);
            listening = false;
        }
    }

    public void update() {
        ((TextView) activity.findViewById(R.id.status_bar_time))
                .setText(DateFormat.getTimeFormat(activity).format(new Date()));
        if (batteryStatus != null) {
            // A missing level reads as -1, and a missing scale counts as 100.
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A negative level or a zero scale leaves the old text, which also avoids dividing by
            // zero. For example, level 40 of scale 200 gives 40 * 100 / 200 = 20%; the integer
            // division truncates.
            if (level >= 0 && scale > 0) {
                ((TextView) activity.findViewById(R.id.status_bar_battery)).setText(level * 100 / scale + "%");
            }
        }
    }

    public void show() {
        activity.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
    }
}
