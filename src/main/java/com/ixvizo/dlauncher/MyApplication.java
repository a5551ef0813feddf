/*
 * Application-wide fields that Home, the grid pages, the lock screen and its service read and
 * write directly. It also holds one keyguard lock, made on the first request and handed back on
 * every later call.
 */
package com.ixvizo.dlauncher;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * The launcher's application: holds the state that Home, the grid pages and the lock screen share.
 */
public class MyApplication extends Application {
    /** Set when the screen turns off while the lock screen is on; cleared by unlocking. */
    public boolean lockScreenPending;
    /** Delete mode, shared by every grid page. */
    public boolean deleteMode;

    private KeyguardManager.KeyguardLock keyguardLock;

    public KeyguardManager.KeyguardLock getKeyguardLock() {
        // Made lazily and cached, so every caller works on the same lock object, tagged with this
        // package's name.
        if (keyguardLock == null) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock(getPackageName());
        }
        return keyguardLock;
    }
}
