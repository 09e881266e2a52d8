/*
 * Drives PhotoView's touch handling with hand-built MotionEvents on a 400-pixel square view
 * holding one GIF item. After each gesture it checks the item's rectangle and angle, and once it
 * checks the drawn pixels.
 */
package com.obdero.multitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    /**
     * Builds an event at time 0 from x,y pairs and gives pointer i the id i; halving the length
     * drops an odd last value.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Compares each edge within 0.01, which allows for float rounding once the item is scaled.
     */
    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        assertEquals(left, rect.left, 0.01f);
        assertEquals(top, rect.top, 0.01f);
        assertEquals(right, rect.right, 0.01f);
        assertEquals(bottom, rect.bottom, 0.01f);
    }

    @Test
    public void oneFingerDragsTheItemItTouchesAndTwoFingersScaleAndTurnIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoView view = new PhotoView(context, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        view.addGif(context, new GifDrawable(context.getAssets(), "giffy3.gif"));
        PhotoView.ImageItem item = view.getImageList().get(0);
        // The item starts as a 160-pixel square centred in the 400-pixel view.
        assertRect(120, 120, 280, 280, item.getRect());

        // A touch at (10,10), outside the item, is not consumed, and the move that follows leaves
        // the item where it was.
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 40));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 60, 40));
        assertRect(120, 120, 280, 280, item.getRect());

        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 200));
        // Touching inside the item and moving by (50,30) shifts every edge by that amount: 120+50
        // = 170 and 120+30 = 150.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 230));
        assertRect(170, 150, 330, 310, item.getRect());
        Bitmap shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // After drawing, a point inside the moved item matches a first-frame pixel, while
        // (125,125), inside the old place but outside the new one, is left transparent.
        assertEquals(item.getGif().seekToFrameAndGet(0).getPixel(5, 5), shown.getPixel(325, 305));
        assertEquals(0, shown.getPixel(125, 125));

        // Pointer-down for pointer index 1, which sits in the bits above
        // ACTION_POINTER_INDEX_SHIFT.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(event(secondDown, 250, 230, 290, 230));
        // The fingers start 40 apart along x and end 80 apart along y, so the item doubles in size
        // and turns a quarter turn. The side of 160 becomes 320 about (250,230), giving 90..410
        // and 70..390, and the angle becomes PI/2 radians. That point is both the item's centre
        // and the still finger, so this check cannot tell which one is the pivot.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 230, 250, 310));
        assertRect(90, 70, 410, 390, item.getRect());
        assertEquals(Math.PI / 2, item.getAngle(), 1e-5);
    }
}
