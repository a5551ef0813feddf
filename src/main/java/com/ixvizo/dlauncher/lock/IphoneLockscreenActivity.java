/*
 * A lock screen activity. onResume fills in the clock and the date. Dragging the slider to its
 * maximum clears the application's lockScreenPending flag and finishes the activity. Letting go
 * early, or pressing back, keeps it shown.
 */
package com.ixvizo.dlauncher.lock;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvizo.dlauncher.MyApplication;
import com.ixvizo.dlauncher.R;

import java.util.Date;

/**
 * The full-screen lock screen: the time, the date and a slider that unlocks at its end.
 */
public class IphoneLockscreenActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen);
        ((SeekBar) findViewById(R.id.unlock_slider)).setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than only at creation, so the time is current each time the
        // screen comes back; it does not tick while the screen is shown.
        Date now = new Date();
        ((TextView) findViewById(R.id.lock_time)).setText(DateFormat.getTimeFormat(this).format(now));
        ((TextView) findViewById(R.id.lock_date)).setText(DateFormat.format("EEEE, MMMM d", now));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the slider's maximum unlocks. The flag is cleared before finish so that Home, which
        // shows the lock screen again while the flag is set, does not bring it back.
        if (progress == seekBar.getMax()) {
            ((MyApplication) getApplication()).lockScreenPending = false;
            finish();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Let go before the end: the slider springs back.
        seekBar.setProgress(0);
    }

    @Override
    public void onBackPressed() {
        // Back does not dismiss the lock screen.
    }
}
