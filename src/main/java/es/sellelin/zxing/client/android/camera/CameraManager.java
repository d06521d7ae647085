package es.sellelin.zxing.client.android.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the android.hardware.Camera used by the scanner: opens it on a surface, runs the preview
 * and hands single preview frames to a handler for decoding.
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Activity activity;
    private final int orientation;
    private Camera camera;
    private int requestedCameraId = -1;
    private boolean previewing;
    private boolean useAutoFocus;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private final Handler focusHandler = new Handler();

    /**
     * With FOCUS_MODE_AUTO the camera focuses once per autoFocus call, so a new one is made a
     * while after each finishes, for as long as the preview runs.
     */
    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            synchronized (CameraManager.this) {
                if (camera != null && previewing && useAutoFocus) {
                    try {
                        camera.autoFocus(autoFocusCallback);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Unexpected exception while focusing", e);
                    }
                }
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera theCamera) {
            focusHandler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
        }
    };

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value: PORTRAIT or LANDSCAPE
     */
    public CameraManager(Activity activity, int orientation) {
        this.activity = activity;
        this.orientation = orientation;
    }

    /**
     * Selects the camera to open. Takes effect on the next openDriver.
     */
    public synchronized void setManualCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera and shows its preview on the surface.
     *
     * @throws IOException if the camera cannot be opened or the surface cannot take the preview
     */
    public synchronized void openDriver(SurfaceView surfaceView, SurfaceHolder holder) throws IOException {
        if (camera == null) {
            int cameraId = requestedCameraId >= 0 ? requestedCameraId : 0;
            Camera theCamera = Camera.open(cameraId);
            if (theCamera == null) {
                throw new IOException("Camera " + cameraId + " could not be opened");
            }
            camera = theCamera;
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            setDesiredParameters();
        }
        camera.setPreviewDisplay(holder);
    }

    /**
     * Degrees the preview is turned so that it stands upright on the screen.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? 0 : 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Focus mode and torch from ZXingPreferences and FrontLightMode. A camera that refuses them
     * keeps its defaults.
     */
    private void setDesiredParameters() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (ZXingPreferences.KEY_AUTO_FOCUS) {
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (!ZXingPreferences.KEY_DISABLE_CONTINUOUS_FOCUS && focusModes != null
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    useAutoFocus = true;
                }
            }
            FrontLightMode mode = FrontLightMode.readPref(PreferenceManager.getDefaultSharedPreferences(activity));
            setFlashMode(parameters, mode == FrontLightMode.ON);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera rejected parameters", e);
        }
    }

    private static boolean setFlashMode(Camera.Parameters parameters, boolean on) {
        String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            return true;
        }
        return false;
    }

    /**
     * Turns the torch on or off, if the camera is open and has one.
     */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (setFlashMode(parameters, on)) {
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not set torch", e);
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            useAutoFocus = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            focusTask.run();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            focusHandler.removeCallbacks(focusTask);
            if (useAutoFocus) {
                try {
                    camera.cancelAutoFocus();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unexpected exception while cancelling focusing", e);
                }
            }
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as a message with the given what: obj holds the
     * NV21 bytes, arg1 the width and arg2 the height.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    private static final class PreviewCallback implements Camera.PreviewCallback {

        private Handler previewHandler;
        private int previewMessage;

        synchronized void setHandler(Handler previewHandler, int previewMessage) {
            this.previewHandler = previewHandler;
            this.previewMessage = previewMessage;
        }

        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            if (previewHandler != null && data != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
                previewHandler = null;
            } else {
                Log.d(TAG, "Got preview callback, but no handler for it");
            }
        }
    }
}
