/*
 * Opens the first back-facing camera and sizes its preview and frame rate to the builder's
 * request. It shows the preview on a SurfaceHolder and feeds each preview buffer to a Detector on
 * its own worker thread. start registers a preview callback that hands frames to a FrameProcessor,
 * which the camera thread fills and the worker drains, and two callback buffers circulate between
 * the camera and the processor. cameraLock keeps start, stop and the flash calls from overlapping.
 * stop must end the worker before the camera is released, and release also frees the detector for
 * good.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Back camera (android.hardware.Camera) that shows its preview on a surface and hands the preview
 * frames (NV21) to a vision detector on a worker thread. Only the latest frame is kept while the
 * detector is busy. Unlike the play-services CameraSource, it can switch the flash (torch).
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = CameraSource.class.getSimpleName();

    /**
     * Always the application context, set by Builder.
     */
    private final Context context;
    private final Detector<?> detector;
    private final int requestedPreviewWidth;
    private final int requestedPreviewHeight;
    private final float requestedFps;
    private final String focusMode;

    private final Object cameraLock = new Object();
    private Camera camera;
    /**
     * Set by configure; it gives the buffer size and the dimensions of every frame built by the
     * worker.
     */
    private Camera.Size previewSize;
    /** Frame.ROTATION_* value of the frames, from the sensor and the display orientations. */
    private int frameRotation;

    private Thread processingThread;
    /**
     * Both fields belong to the current start and are cleared by stop.
     */
    private FrameProcessor frameProcessor;

    private CameraSource(Builder builder) {
        this.context = builder.context;
        this.detector = builder.detector;
        this.requestedPreviewWidth = builder.requestedPreviewWidth;
        this.requestedPreviewHeight = builder.requestedPreviewHeight;
        this.requestedFps = builder.requestedFps;
        this.focusMode = builder.focusMode;
    }

    /**
     * Opens the back camera, starts its preview on the holder's surface and the detection of its
     * frames. Does nothing if already started.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running keeps the existing camera and surface.
            if (camera != null) {
                return this;
            }
            int cameraId = getBackCameraId();
            if (cameraId < 0) {
                throw new IOException("No back camera");
            }
            // Opened outside the try, so a failing open leaves nothing to release.
            Camera openedCamera = Camera.open(cameraId);
            try {
                configure(openedCamera, cameraId);
                openedCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException | RuntimeException e) {
                // The camera is released if configuring fails, and the field stays null, so start
                // can be called again.
                openedCamera.release();
                throw e;
            }
            camera = openedCamera;

            FrameProcessor processor = new FrameProcessor();
            frameProcessor = processor;
            // The lambda captures this start's processor, so frames never reach a processor from
            // an earlier start.
            camera.setPreviewCallbackWithBuffer((data, cam) -> processor.setNextFrame(data));
            // Two buffers: one filled by the camera while the detector reads the other.
            int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);

            // The worker starts before the preview, so the first frame already has a consumer.
            processingThread = new Thread(processor, "CameraSourceFrames");
            processingThread.start();
            camera.startPreview();
        }
        return this;
    }

    /** Stops the preview and the detection and frees the camera; start may be called again. */
    public void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                // Wakes the worker so it leaves its wait; after this, returnBuffer gives no buffer
                // back to the camera.
                frameProcessor.setActive(false);
            }
            if (processingThread != null) {
                try {
                    // Waits for a frame being detected to finish. The worker never takes
                    // cameraLock, so joining while holding it cannot block on it.
                    processingThread.join();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the camera is still freed.
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            frameProcessor = null;

            if (camera != null) {
                // The preview is stopped first, so no callback fires while the callback and
                // surface are detached.
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear the preview surface", e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and frees the detector; the source is not usable afterwards. */
    public void release() {
        stop();
        // The detector is freed only after the worker has ended, so no frame reaches it
        // afterwards.
        detector.release();
    }

    /** Flash mode of the running camera (Camera.Parameters.FLASH_MODE_*), or null. */
    public String getFlashMode() {
        synchronized (cameraLock) {
            // Read fresh from the camera's parameters on every call.
            return camera != null ? camera.getParameters().getFlashMode() : null;
        }
    }

    /** Sets the flash mode when the camera runs and supports it; returns whether it was set. */
    public boolean setFlashMode(String flashMode) {
        synchronized (cameraLock) {
            if (camera != null && flashMode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supportedModes = parameters.getSupportedFlashModes();
                // A null list means the camera has no flash modes at all.
                if (supportedModes != null && supportedModes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    camera.setParameters(parameters);
                    return true;
                }
            }
            return false;
        }
    }

    private static int getBackCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The first back-facing camera wins; -1 means there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    private void configure(Camera camera, int cameraId) {
        Camera.Parameters parameters = camera.getParameters();

        previewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
        // Without reported ranges, the camera keeps its own default rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        // An unsupported or unset focus mode leaves the camera's default.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }

        // The preview follows the display; the frames keep the sensor's orientation and carry the
        // rotation the detectors must apply.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Example: a sensor at 90° with the display at 0 gives 90; with the display at 90 it gives
        // 0.
        int angle = (cameraInfo.orientation - getDisplayRotationDegrees() + 360) % 360;
        camera.setDisplayOrientation(angle);
        parameters.setRotation(angle);
        // The angle is a multiple of 90, so 90 maps to 1, 180 to 2 and 270 to 3.
        frameRotation = angle / 90;

        camera.setParameters(parameters);
    }

    private int getDisplayRotationDegrees() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // Also covers Surface.ROTATION_0.
                return 0;
        }
    }

    /**
     * The camera's sizes are landscape, so the requested size is compared long side to long side;
     * the closest size wins.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        int requestedLong = Math.max(requestedPreviewWidth, requestedPreviewHeight);
        int requestedShort = Math.min(requestedPreviewWidth, requestedPreviewHeight);
        // Starts from the first size; an empty list makes get(0) throw.
        Camera.Size selected = sizes.get(0);
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Example: a request of 1024×768 gives 1280×720 a diff of 256 + 48 = 304 and 960×720 a
            // diff of 64 + 48 = 112, so 960×720 wins; on a tie the earlier size stays.
            int diff = Math.abs(Math.max(size.width, size.height) - requestedLong)
                    + Math.abs(Math.min(size.width, size.height) - requestedShort);
            if (diff < minDiff) {
                selected = size;
                minDiff = diff;
            }
        }
        return selected;
    }

    /** The supported range closest to the requested rate (ranges are in frames per 1000 s). */
    private int[] selectFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Example: 30 fps becomes 30000, so [15000, 30000] scores 15000 and [30000, 30000] scores
        // 0; on a tie the earlier range stays.
        int requested = (int) (requestedFps * 1000f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                selected = range;
                minDiff = diff;
            }
        }
        return selected;
    }

    /** Hands the latest preview frame to the detector, then gives the buffer back to the camera. */
    private class FrameProcessor implements Runnable {

        private final Object frameLock = new Object();
        /**
         * Volatile because returnBuffer reads it outside frameLock, from the worker's finally
         * block.
         */
        private volatile boolean active = true;
        /**
         * Holds at most one frame waiting for the worker; the camera holds the other buffer.
         */
        private byte[] pendingData;
        /**
         * Counts the frames handed to the detector, from 0; only the worker thread touches it.
         */
        private int frameId = 0;

        void setActive(boolean active) {
            synchronized (frameLock) {
                this.active = active;
                frameLock.notifyAll();
            }
        }

        /** Called on the camera's thread; a frame not yet read is dropped for the newer one. */
        void setNextFrame(byte[] data) {
            synchronized (frameLock) {
                if (pendingData != null) {
                    // The unread older buffer goes straight back, so the camera always has one to
                    // fill.
                    returnBuffer(pendingData);
                }
                pendingData = data;
                frameLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (frameLock) {
                    // Loops so that a wake-up without a frame or a stop just waits again.
                    while (active && pendingData == null) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the worker.
                            return;
                        }
                    }
                    // Once inactive, the worker exits even if a frame is pending; that buffer is
                    // not returned, since the camera is being released.
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    // The slot is emptied before leaving the lock, so the camera thread can store
                    // the next frame while this one is detected.
                    pendingData = null;
                }

                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(frameRotation)
                            .build();
                    // Detection runs outside frameLock, so a slow detector never blocks the camera
                    // thread.
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    // A detector error is logged, and the loop goes on with the next frame.
                    Log.e(TAG, "Frame detection failed", e);
                } finally {
                    // The buffer is handed back on every path, even when detection fails.
                    returnBuffer(data);
                }
            }
        }

        private void returnBuffer(byte[] data) {
            // Only while this processor is the running one: after stop the camera is released.
            if (active) {
                // A local copy, because stop may set the field to null at any time.
                Camera runningCamera = camera;
                if (runningCamera != null) {
                    runningCamera.addCallbackBuffer(data);
                }
            }
        }
    }

    public static class Builder {

        private final Context context;
        private final Detector<?> detector;
        /**
         * Defaults when the builder is not told otherwise: 1024×768 at 30 fps, with the camera's
         * own focus mode.
         */
        private int requestedPreviewWidth = 1024;
        private int requestedPreviewHeight = 768;
        private float requestedFps = 30.0f;
        private String focusMode = null;

        public Builder(Context context, Detector<?> detector) {
            // The application context is kept, so the source never holds on to an Activity.
            this.context = context.getApplicationContext();
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.requestedPreviewWidth = width;
            this.requestedPreviewHeight = height;
            return this;
        }

        /** One of Camera.Parameters.FOCUS_MODE_*, used when the camera supports it. */
        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
