/*
 * Opens the first back-facing camera when the surface is created, chooses the supported preview
 * size nearest the screen turned on its side, and starts a preview rotated 90 degrees. That size,
 * or null when no camera opened, goes to the CameraSizeListener once per surface creation. Each
 * frame is throttled in onPreviewFrame before it reaches the PreviewFrameListener. The camera is
 * released when the surface is destroyed, and alterFlash works only between those two callbacks,
 * so listeners should be set before the surface exists.
 */
package com.minovel.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the back camera's preview in portrait and hands its NV21 frames on, at most one every
 * frameInterval milliseconds.
 */
public class CommonCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface CameraSizeListener {
        /** {width, height} of the landscape preview, or null when the camera could not open. */
        void setCameraSize(int[] cameraSize);
    }

    public interface PreviewFrameListener {
        void setPreviewFrame(byte[] data);
    }

    /**
     * The portrait screen size in pixels; it is used only to choose the preview size.
     */
    private final int screenWidth;
    private final int screenHeight;
    /**
     * The shortest gap, in milliseconds, between two frames that are passed on.
     */
    private final int frameInterval;
    /**
     * Uptime in milliseconds before which frames are dropped; it starts at 0, so the first frame
     * that arrives with a listener set gets through.
     */
    private long nextFrameTime;
    /**
     * Non-null only between a successful surfaceCreated and surfaceDestroyed.
     */
    private Camera camera;
    private CameraSizeListener cameraSizeListener;
    private PreviewFrameListener previewFrameListener;

    public CommonCameraView(Context context, int screenWidth, int screenHeight, int frameInterval) {
        super(context);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.frameInterval = frameInterval;
        getHolder().addCallback(this);
    }

    public void setOnCameraSizeListener(CameraSizeListener listener) {
        cameraSizeListener = listener;
    }

    public void setOnPreviewFrameListener(PreviewFrameListener listener) {
        previewFrameListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = openBackCamera();
        int[] cameraSize = null;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e("CommonCameraView", "setPreviewDisplay", e);
            }
            // The callback is registered, and the size applied, before startPreview, so frames
            // come from the first one on.
            camera.setPreviewCallback(this);
            camera.startPreview();
            cameraSize = new int[]{size.width, size.height};
        }
        if (cameraSizeListener != null) {
            cameraSizeListener.setCameraSize(cameraSize);
        }
    }

    private Camera openBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first back-facing camera is tried: if it fails to open the result is null and
        // later cameras are skipped, and with no back camera the loop ends with null.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    Log.e("CommonCameraView", "open camera " + i, e);
                    return null;
                }
            }
        }
        return null;
    }

    /** The preview is landscape and the screen portrait, so its width is set against the screen height. */
    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        // sizes must not be empty. A size replaces the current pick only when it is strictly
        // closer, so ties keep the earlier one. For example, on a 320x470 screen a 320x240 size
        // scores |320-470| + |240-320| = 230.
        Camera.Size nearest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (distance(size) < distance(nearest)) {
                nearest = size;
            }
        }
        return nearest;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - screenHeight) + Math.abs(size.height - screenWidth);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before stop and release so that no frame arrives for a
            // released camera; setting the field to null then makes alterFlash return false.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = SystemClock.uptimeMillis();
        // With frameInterval 333: a frame at 1000 ms passes and sets the next time to 1333, a
        // frame at 1200 is dropped, and one at 1333 passes. With no listener, frames are dropped
        // and the time doesn't move.
        if (now >= nextFrameTime && previewFrameListener != null) {
            nextFrameTime = now + frameInterval;
            previewFrameListener.setPreviewFrame(data);
        }
    }

    /** 3 turns the torch on, 2 turns it off; false without a camera or when it lacks the mode. */
    public boolean alterFlash(int mode) {
        if (camera == null || (mode != 3 && mode != 2)) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        String flashMode = mode == 3 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported == null || !supported.contains(flashMode)) {
            return false;
        }
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
        return true;
    }
}
