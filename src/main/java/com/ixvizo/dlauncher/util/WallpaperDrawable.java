/*
 * Wraps another drawable. Whenever its own bounds change, it gives the wrapped one bounds that
 * cover them, keeping the aspect ratio and splitting the overflow evenly on both sides. draw clips
 * to the wrapper's own bounds. Alpha, colour filter and opacity pass straight through to the
 * wrapped drawable.
 */
package com.ixvizo.dlauncher.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a wallpaper scaled to cover its bounds, centred.
 */
public class WallpaperDrawable extends Drawable {
    private final Drawable wallpaper;

    public WallpaperDrawable(Drawable wallpaper) {
        this.wallpaper = wallpaper;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = wallpaper.getIntrinsicWidth();
        int height = wallpaper.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a plain colour, simply fills the bounds.
        if (width <= 0 || height <= 0) {
            wallpaper.setBounds(bounds);
            return;
        }
        // The larger factor makes both sides covered. For example, a 100 x 50 image in 400 x 800
        // bounds gives max(4, 16) = 16, so it is drawn at 1600 x 800 with left = (400 - 1600) / 2
        // = -600.
        float scale = Math.max((float) bounds.width() / width, (float) bounds.height() / height);
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        int left = bounds.left + (bounds.width() - scaledWidth) / 2;
        int top = bounds.top + (bounds.height() - scaledHeight) / 2;
        wallpaper.setBounds(left, top, left + scaledWidth, top + scaledHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // The scaled wallpaper overhangs the bounds on one axis, so drawing is clipped to them.
        canvas.clipRect(getBounds());
        wallpaper.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        wallpaper.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        wallpaper.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return wallpaper.getOpacity();
    }
}
