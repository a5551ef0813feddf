/*
 * A SurfaceView that hands its surface to the given camera. The preview starts when the surface is
 * created and restarts on every size or format change. Releasing the camera is left to the caller.
 */
package com.ixvizo.dlauncher.launcher;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview behind the launcher for the "transparent" wallpaper. With no camera
 * (null) it shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Surface events come back to this view's callbacks, and those callbacks drive the
        // preview.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change can arrive before the surface exists, and without a camera there is nothing to
        // restart.
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        // The running preview is stopped before the display is set again, so the new surface takes
        // effect.
        camera.stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Home releases the camera when it pauses.
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraPreview", "Failed to start the camera preview " + e);
        }
    }
}
