// Stand-in for StartApp's splash listener.
package com.startapp.android.publish.splash;

public interface SplashHideListener {
    void splashHidden();
}
