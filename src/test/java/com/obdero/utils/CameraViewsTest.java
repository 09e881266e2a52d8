package com.obdero.utils;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules CameraBrust's preview rests on: the preview size and the punch hole margin. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewsTest {
    @Test
    public void findBestSizeTakesWidestFourByThreeWithinTheLimit() {
        Camera camera = Camera.open();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(176, 144), camera.new Size(1280, 720),
                camera.new Size(320, 240), camera.new Size(960, 720), camera.new Size(640, 480));
        MySurfaceView view = new MySurfaceView(RuntimeEnvironment.getApplication());
        assertEquals(640, view.findBestSize(sizes, 719).width);
        assertEquals(960, view.findBestSize(sizes, 720).width);
        assertEquals(176, view.findBestSize(sizes, 200).width);
    }

    @Test
    public void computeOffsetIsTheMarginOutsideTheHole() {
        PunchholeCustomImageView punch = new PunchholeCustomImageView(RuntimeEnvironment.getApplication(), 0);
        punch.setHoleRatio(1.333F, 320);
        assertEquals(0, punch.computeOffset(240));
        punch.setHoleRatio(1.0F, 320);
        assertEquals(53, punch.getoffset());
        assertEquals(39, punch.computeOffset(240));
    }
}
