/*
 * Camera preview surface built on the android.hardware.Camera API. initialize stores the caller as
 * the listener and registers for surface callbacks. When the surface is created, the view picks
 * the widest 4:3 preview and picture sizes within the height limits, reports the preview size to
 * the listener, and starts the preview turned 90 degrees. Preview frames that reach onPreviewFrame
 * are passed on to the same listener.
 */
package com.obdero.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

public class MySurfaceView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = MySurfaceView.class.getSimpleName();
    /**
     * Height caps in pixels for the chosen preview and picture sizes. Because they are static,
     * they apply to every instance.
     */
    public static int previewLimit = 864;
    public static int pictureLimit = 864;
    public SurfaceHolder holder;
    public Camera camera;
    public Camera.Parameters parameters;
    PreviewListener listener;
    Camera.Size previewSize;
    private Context context;

    public MySurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MySurfaceView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        return findBestSize(parameters.getSupportedPreviewSizes(), previewLimit);
    }

    @SuppressLint("NewApi")
    private Camera.Size findPictureSize(Camera.Parameters parameters) {
        return findBestSize(parameters.getSupportedPictureSizes(), pictureLimit);
    }

    // Widest 4:3 size whose height fits the limit; falls back to the first size
    protected Camera.Size findBestSize(List<Camera.Size> sizes, int limit) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Integer division makes the 4:3 test approximate: 1152x864 gives 288 == 288 and
            // passes, while 1280x720 gives 320 vs 240 and fails.
            if ((size.width / 4 == size.height / 3) && (best == null || size.width > best.width) && size.height <= limit)
                best = size;
        }
        // If no size matches, the first listed size is used; an empty list makes get(0) throw.
        return best == null ? sizes.get(0) : best;
    }

    public void initialize(Context context, Camera camera) {
        this.context = context;
        // The context must implement PreviewListener, or this cast throws ClassCastException. A
        // null camera leaves any earlier camera in place, so a camera must already be set before
        // the surface is created.
        listener = (PreviewListener) context;
        if (camera != null)
            this.camera = camera;
        requestLayout();
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setKeepScreenOn(true);
    }


    @SuppressLint("NewApi")
    protected int getRotationDegrees() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }
        // Example: sensor orientation 90 with the display at ROTATION_270 gives (90 - 270 + 360) %
        // 360 = 180. Adding 360 keeps the result non-negative. The info always comes from camera
        // 0.
        return (info.orientation - degrees + 360) % 360;
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        listener.onFrame(data, camera);
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (this.holder.getSurface() != null) {
            try {
                parameters = camera.getParameters();
                previewSize = findPreviewSize(parameters);
                Camera.Size pictureSize = findPictureSize(parameters);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // The listener hears the chosen preview size before the parameters are applied to
                // the camera.
                listener.onPreviewSizeSet(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.set("orientation", "portrait");
                requestLayout();
                camera.setParameters(parameters);
                camera.setPreviewDisplay(this.holder);
                camera.setDisplayOrientation(90);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while configuring releases the camera and clears the field, so later
                // code using this view finds no camera.
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public interface PreviewListener {
        public void onPreviewSizeSet(int width, int height);

        public void onFrame(byte[] data, Camera camera);
    }

}
