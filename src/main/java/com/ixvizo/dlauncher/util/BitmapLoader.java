/*
 * A static helper, never instantiated, that decodes an image and shrinks it in one pass to fit a
 * side limit and an area limit.
 */
package com.ixvizo.dlauncher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Loads images no larger than the screen needs.
 */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * Decodes the stream and scales the image, its aspect kept, so that its longer side is at most
     * targetSize and its area at most targetArea. A smaller image is returned as decoded.
     */
    public static Bitmap loadScaled(int targetSize, int targetArea, InputStream in, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller factor wins, so both limits hold. For a 90 x 160 image, targetSize 80 gives
        // 80 / 160 = 0.5, and targetArea 3600 gives sqrt(3600 / 14400) = 0.5; either way the
        // result is 45 x 80.
        double scale = Math.min((double) targetSize / Math.max(width, height),
                Math.sqrt((double) targetArea / ((double) width * height)));
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
        // The full-size decode is recycled once the scaled copy exists; only the copy goes back to
        // the caller.
        bitmap.recycle();
        return scaled;
    }
}
