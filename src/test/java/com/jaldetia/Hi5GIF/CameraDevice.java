package com.jaldetia.Hi5GIF;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.gifdemo.CameraBrust;
import com.obdero.utils.StorageDirs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the device's camera pipeline parts Robolectric lacks (registered in
 * robolectric.properties): a preview surface that exists, and the NV21-to-JPEG compressor.
 */
public final class CameraDevice {
    private CameraDevice() {
    }

    /**
     * The device's cameras: 0 faces back (sensor at 90 degrees), 1 faces front (270); a flash.
     * A device keeps one storage root for the app's process, Robolectric makes a new one for each
     * test: CameraBrust took its output folder from StorageDirs once, when its class loaded, so it
     * is pointed at this test's folder again.
     */
    public static void install() throws ReflectiveOperationException {
        Field outputDir = CameraBrust.class.getDeclaredField("outputDir");
        outputDir.setAccessible(true);
        // The stored path is this test's lazy list folder.
        outputDir.set(null, StorageDirs.lazyListDir.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
            info.facing = id;
            // 90 for id 0, 270 for id 1.
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * The camera's part: while it previews, one NV21 frame of the preview size every stepMs
     * (upper half brighter with each frame, lower half light grey), count times.
     */
    public static void deliverFrames(Camera camera, int count, long stepMs) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a Y plane of width × height bytes and then half as many interleaved V/U
        // bytes.
        int luma = size.width * size.height;
        for (int i = 0; i < count; i++) {
            // The clock moves on before each frame, so each one arrives stepMs after the last,
            // even when it is dropped.
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
            byte[] nv21 = new byte[luma * 3 / 2];
            // The first half of the Y plane is the upper rows; 30 + 4i stays below 256 up to i =
            // 56, beyond which the byte cast wraps.
            Arrays.fill(nv21, 0, luma / 2, (byte) (30 + i * 4));
            Arrays.fill(nv21, luma / 2, luma, (byte) 200);
            // Chroma 128 is neutral, so both halves are grey.
            Arrays.fill(nv21, luma, nv21.length, (byte) 128);
            // Frames that arrive while the camera is not previewing are dropped.
            if (shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(nv21);
            }
        }
    }

    /** A SurfaceView whose holder has a surface, created when the view is attached to a window. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewShadow extends ShadowSurfaceView {
        /**
         * One holder per view, so getHolder and getFakeSurfaceHolder return the same callbacks and
         * surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Iterates over a copy, so a callback may add or remove callbacks while it runs.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** YuvImage.compressToJpeg for NV21: BT.601 to RGB, then a JPEG of the rectangle. */
    @Implements(YuvImage.class)
    public static class YuvImageShadow {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int w = image.getWidth();
            int h = image.getHeight();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // After the Y plane, each 2×2 block shares one V,U pair, so the offset is w*h
                    // + (y/2)*w + even x; for x=5, y=3 it is w*h + w + 4.
                    int uv = w * h + (y / 2) * w + (x & ~1);
                    // Y is stored from 16 and chroma around 128, so both are moved to zero first.
                    float luma = (yuv[y * w + x] & 0xff) - 16;
                    float v = (yuv[uv] & 0xff) - 128;
                    float u = (yuv[uv + 1] & 0xff) - 128;
                    int r = clamp(1.164f * luma + 1.596f * v);
                    int g = clamp(1.164f * luma - 0.813f * v - 0.391f * u);
                    int b = clamp(1.164f * luma + 2.018f * u);
                    // Alpha is always opaque.
                    argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            // The quality argument is passed on unchanged to the JPEG compression.
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float c) {
            // Rounds and limits to 0–255, since the conversion can go out of range for saturated
            // colours.
            return Math.max(0, Math.min(255, Math.round(c)));
        }
    }
}
