/*
 * Robolectric test of the camera screen's video burst. It installs a fake camera, opens
 * CameraBrust from the home screen, switches camera, turns on torch and the resize option, then
 * feeds preview frames. It checks the frame images saved in lazyListDir, the GIF's frame count and
 * square size, and a watermark colour near its corner. It also checks that the GIF is opaque and
 * on top on screen, and that flash is turned off afterwards.
 */
package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;

import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.CameraDevice;
import com.jaldetia.Hi5GIF.R;
import com.obdero.utils.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

/** CameraBrust turns the camera's preview frames into the preview GIF. */
@RunWith(RobolectricTestRunner.class)
public class CameraBurstTest {
    /** Home, camera panel, video: CameraBrust with its preview running. */
    static CameraBrust openCamera() throws Exception {
        // The fake camera is installed before launch so the app opens it.
        CameraDevice.install();
        Activity main = AppHost.launch();
        // Waits up to 10 s for a sample file, so startup work is done before the camera opens.
        AppHost.waitFor(() -> new File(StorageDirs.hi5gifDir, "sample_270.png").exists(), 10000);
        main.findViewById(R.id.cameraeditor).performClick();
        main.findViewById(R.id.video).performClick();
        // The activity is built from the intent the video button started.
        return Robolectric.buildActivity(CameraBrust.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void videoBurstOnFrontCameraBecomesSquareWatermarkedGif() throws Exception {
        CameraBrust cam = openCamera();
        cam.findViewById(R.id.flip_cam).performClick();
        // Flipping reopens the camera with id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        cam.findViewById(R.id.flash).performClick();
        // The flash button switches the camera parameters to torch mode.
        assertEquals("torch", cam.surfaceView.camera.getParameters().getFlashMode());
        cam.findViewById(R.id.resize).performClick();

        cam.findViewById(R.id.video_button).performClick();
        // Frames are pushed into the preview of the camera the screen opened.
        CameraDevice.deliverFrames(cam.surfaceView.camera, 60, 100);
        ImageView gifView = cam.findViewById(R.id.gif_image);
        // Up to 20 s for encoding to finish and the drawable to be set.
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != null, 20000));

        // 5 s at a frame per 500 ms: 10 images, one GIF frame each; 320x240 cropped square
        assertTrue(new File(StorageDirs.lazyListDir, "10.png").exists());
        // No eleventh image, so the burst stopped at ten.
        assertFalse(new File(StorageDirs.lazyListDir, "11.png").exists());
        GifDrawable gif = (GifDrawable) gifView.getDrawable();
        assertEquals(10, gif.getNumberOfFrames());
        assertEquals(240, gif.getIntrinsicWidth());
        assertEquals(240, gif.getIntrinsicHeight());
        int watermark = gif.seekToFrameAndGet(0).getPixel(235, 235);
        // Pixel (235, 235) sits 5 pixels inside the bottom-right corner of the 240 square, where
        // the first frame carries a strongly red mark.
        assertTrue(Color.red(watermark) > 200 && Color.green(watermark) < 150);
        int own = AppHost.drawn(gifView).getPixel(gifView.getWidth() / 2, gifView.getHeight() / 2);
        // Full alpha at the view's centre shows the GIF is opaque there.
        assertTrue(Color.alpha(own) == 255);
        assertEquals(own, AppHost.windowPixelAtCentre(gifView)); // the GIF shows above the punch layer
        assertFalse(cam.findViewById(R.id.flash).isEnabled());
        // After the burst the flash button is disabled and the camera's flash mode is off.
        assertEquals("off", cam.surfaceView.parameters.getFlashMode());
    }
}
