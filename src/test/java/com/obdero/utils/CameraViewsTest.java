/*
 * Checks three camera-screen helpers: MySurfaceView.findBestSize choosing a preview size under a
 * height limit, PunchholeCustomImageView's margin around its hole, and ImageViewRotated turning a
 * bitmap to fit its view.
 */
package com.obdero.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The preview size and punch hole margin that CameraBrust's preview rests on, and the rotated image view. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewsTest {
    @Test
    public void findBestSizeTakesWidestFourByThreeWithinTheLimit() {
        // Camera.Size is an inner class, so an open Camera is needed to build the sizes.
        Camera camera = Camera.open();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(176, 144), camera.new Size(1280, 720),
                camera.new Size(320, 240), camera.new Size(960, 720), camera.new Size(640, 480));
        MySurfaceView view = new MySurfaceView(RuntimeEnvironment.getApplication());
        // The limit bounds the height. At 719, 960x720 is out and 640x480 is the widest 4:3 size
        // left. At 720, 960x720 wins, while 1280x720 is as tall but not 4:3. At 200 no 4:3 size
        // fits, and 176x144 is returned.
        assertEquals(640, view.findBestSize(sizes, 719).width);
        assertEquals(960, view.findBestSize(sizes, 720).width);
        assertEquals(176, view.findBestSize(sizes, 200).width);
    }

    @Test
    public void computeOffsetIsTheMarginOutsideTheHole() {
        PunchholeCustomImageView punch = new PunchholeCustomImageView(RuntimeEnvironment.getApplication(), 0);
        punch.setHoleRatio(1.333F, 320);
        // With ratio 1.333 a height of 240 leaves no margin; at ratio 1.0 the margin is 53 for the
        // 320 given to setHoleRatio and 39 for 240.
        assertEquals(0, punch.computeOffset(240));
        punch.setHoleRatio(1.0F, 320);
        assertEquals(53, punch.getOffset());
        assertEquals(39, punch.computeOffset(240));
    }

    @Test
    public void imageViewRotatedOutlivesALayoutWithNoHeight() {
        ImageViewRotated view = new ImageViewRotated(RuntimeEnvironment.getApplication(), null);
        // The zero-height layout comes first and must not throw before the real 40x30 layout.
        view.layout(0, 0, 40, 0); // the layout gives it no height
        view.layout(0, 0, 40, 30);
        Bitmap source = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        view.setBitmap(source);
        Bitmap rotated = view.getBitmap();
        // The 30x40 source comes back 40 wide, turned to the view's shape, and is still blue near
        // its lower left corner.
        assertEquals(40, rotated.getWidth());
        assertEquals(Color.BLUE, rotated.getPixel(2, 27));
    }
}
