/*
 * Opens the front camera, picks a preview size and continuous focus, and streams the preview into
 * a SurfaceTexture so frames can be captured without a visible view. takePhoto then arms a
 * one-shot callback: the next frame arrives in onPreviewFrame, is converted from YUV to ARGB, and
 * is padded and resized into a square cropSize bitmap at the current rotation before being passed
 * to the ImageCallback. One of the two start methods must succeed before takePhoto, and stop
 * releases the camera. The rotation field is shared by the accelerometer handler and the
 * display-based setRotateion, and the latter runs last before each frame is used.
 */
package com.taldevex.unifacerec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLES11Ext;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

public class CameraProcessor implements Camera.PreviewCallback, SensorEventListener {//camera data

    private Activity activity;//相机工作的显示层
    private ImageCallback imageListener;//图片回调
    private Camera camera;//相机
    private SurfaceTexture surfaceTexture;
    /**
     * Degrees passed to padResizeToSquare; onSensorChanged writes it, but setRotateion overwrites
     * it at the start of every frame.
     */
    private int rotation = 0;
    private int cropSize;

    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * Allocated lazily on the first frame, sized from the preview dimensions that a start method
     * stored.
     */
    private Bitmap rgbFrameBitmap = null;
    /**
     * The same bitmap is refilled for every frame, so the callback receives one shared object each
     * time.
     */
    private Bitmap croppedBitmap = null;

    private int[] rgbBytes = null;

    public CameraProcessor(Activity activity, ImageCallback imageListener, int cropSize) {
        this.activity = activity;
        this.imageListener = imageListener;
        this.cropSize = cropSize;
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
    }

    public CameraProcessor(Activity activity, ImageCallback imageListener, int cropSize, SurfaceTexture surfaceTexture) {
        this.activity = activity;
        this.imageListener = imageListener;
        this.cropSize = cropSize;
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Returns the preview size actually applied, or null if attaching the texture failed.
     */
    public Camera.Size startPreviewCamera(final int width) {
        camera = Camera.open(getCameraId());

        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // pick the smallest preview width that is not below the requested one
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // The first listed size is the fallback when no size reaches the requested width. The
            // initial cut of 10000 also skips any size that overshoots by 10000 or more. For
            // example, a request of 640 against widths 1280, 720 and 800 picks 720, with a cut of
            // 80.
            Camera.Size s = sizes.get(0);
            int cut = 10000;
            for (int i = 0; i < sizes.size(); ++i) {
                Camera.Size tp = sizes.get(i);

                if (tp.width >= width) {
                    int ncut = tp.width - width;

                    if (ncut < cut) {
                        cut = ncut;
                        s = tp;
                    }
                }
            }

            parameters.setPreviewSize(s.width, s.height);

            // This only rotates the on-screen preview, not the bytes delivered to the preview
            // callback.
            camera.setDisplayOrientation(90);//设置为90°

            camera.setParameters(parameters);

            // The preview needs a target even when nothing is shown, so a texture is made if none
            // was supplied.
            if (surfaceTexture == null) {
               surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            }

            camera.setPreviewTexture(surfaceTexture);

        } catch (IOException exception) {
            exception.printStackTrace();
            // After a failed preview setup the camera is released and the field cleared, so stop()
            // does not release it again.
            camera.release();
            camera = null;

            return null;
        }

        Camera.Size ss = camera.getParameters().getPreviewSize();
        camera.addCallbackBuffer(new byte[ImageUtils.getYUVByteSize(ss.height, ss.width)]);

        // Stored so onPreviewFrame can size its buffers and decode the frame.
        previewWidth = ss.width;
        previewHeight = ss.height;

        camera.startPreview();

        return ss;
    }

    public void startCamera() {
        camera = Camera.open(getCameraId());

        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();

            if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // pick the preview size closest to the crop size
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size s = sizes.get(0);

            int cut = 10000;

            for (int i = 0; i < sizes.size(); ++i) {
                Camera.Size tp = sizes.get(i);

                // A size qualifies if either side reaches cropSize, and the score is the summed
                // overshoot, which can be negative. With a cropSize of 300, 320x240 scores
                // 20-60=-40 and 640x480 scores 520, so 320x240 wins.
                if (tp.height >= cropSize || tp.width >= cropSize) {
                    int ncut = tp.height - cropSize + tp.width - cropSize;

                    if (ncut < cut) {
                        cut = ncut;
                        s = tp;
                    }
                }
            }

            parameters.setPreviewSize(s.width, s.height);

            camera.setParameters(parameters);

            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            }

            camera.setPreviewTexture(surfaceTexture);

        } catch (IOException exception) {
            exception.printStackTrace();
            camera.release();
            camera = null;
            return;
        }

        Camera.Size ss = camera.getParameters().getPreviewSize();
        camera.addCallbackBuffer(new byte[ImageUtils.getYUVByteSize(ss.height, ss.width)]);

        previewWidth = ss.width;
        previewHeight = ss.height;

        camera.startPreview();
    }

    /**
     * Needs a camera opened by a successful start call; each call delivers exactly one frame to
     * onPreviewFrame.
     */
    public void takePhoto() {

        camera.setOneShotPreviewCallback(this);
    }

    /**
     * Returns the first front-facing camera index, or -1 when there is none.
     */
    private int getCameraId() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Because the field is nulled, a second call does nothing.
     */
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }


    @Override
    public void onPreviewFrame(byte[] bytes, final Camera camera) {
        // Refreshes rotation from the display orientation, replacing any accelerometer value
        // before the frame is used.
        setRotateion();

        try {
            // Any allocation exception drops this frame.
            if (rgbBytes == null) {
                rgbBytes = new int[previewWidth * previewHeight];
                rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            }
        } catch (final Exception e) {
            return;
        }

        // Fills rgbBytes with one ARGB int per pixel, rows previewWidth long.
        ImageUtils.convertYUV420SPToARGB8888(bytes, previewWidth, previewHeight, rgbBytes);

        rgbFrameBitmap.setPixels(rgbBytes, 0, previewWidth, 0, 0, previewWidth, previewHeight);

        // Writes the rotated frame, padded to a square, into croppedBitmap.
        ImageUtils.padResizeToSquare(rgbFrameBitmap, croppedBitmap, rotation);

        imageListener.onCameraImage(croppedBitmap);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType())
            return;
        double axisX = event.values[0];
        double axisY = event.values[1];
        // Threshold in m/s² on the accelerometer axes. A phone held upright reads about x=0 and
        // y=9.8, which gives 270.
        double G = 4.5;

        if (axisX < G && axisX >= -G && axisY >= G) {
            rotation = 270;
        } else if (axisX >= G && axisY < G && axisY >= -G) {
            rotation = 0;
        } else if (axisX <= -G && axisY < G && axisY >= -G) {
            rotation = 180;
        } else {
            rotation = 90;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Maps the display rotation to degrees; for example, ROTATION_0 gives 270 and ROTATION_90
     * gives 0.
     */
    private void setRotateion() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The front camera's info is filled in but not read.
        Camera.getCameraInfo(getCameraId(), info);

        int rotate = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotate) {
            case Surface.ROTATION_0:
                this.rotation = 270;
                break;
            case Surface.ROTATION_90:
                this.rotation = 0;
                break;
            case Surface.ROTATION_180:
                this.rotation = 90;
                break;
            case Surface.ROTATION_270:
                this.rotation = 180;
            default:
                break;
        }
    }


    public interface ImageCallback {
        void onCameraImage(Bitmap bitmap);
    }
}
