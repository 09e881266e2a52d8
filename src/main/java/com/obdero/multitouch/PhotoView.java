/*
 * Keeps a list of GIF items drawn over the ImageView's own image, later items on top. Each item
 * holds a centre, scale and angle; getRect gives its unturned bounds, and onDraw turns the canvas
 * about the centre before drawing it. A touch picks the topmost item under the first finger, then
 * one pointer moves it, while two pointers scale and turn it relative to the values captured when
 * the second finger landed. The view registers as each GIF's callback and accepts those GIFs in
 * verifyDrawable, so their frame updates redraw it.
 */
package com.obdero.multitouch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Shows its image as the background and GIF items over it. One finger drags the item it
 * touches; two fingers scale and turn it.
 */
public class PhotoView extends ImageView {

    private final List<ImageItem> items = new ArrayList<ImageItem>();
    private ImageItem active;
    private float lastX, lastY;
    private float startDistance, startTurn, startScale, startAngle;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the new item starts at the centre, at most half the view wide, each one a bit lower right
    public void addGif(Context context, GifDrawable gif) {
        ImageItem item = new ImageItem(gif);
        // Each existing item shifts the new one 40 px, so the third item lands at the centre plus
        // (80, 80).
        float offset = items.size() * 40;
        item.centerX = getWidth() / 2f + offset;
        item.centerY = getHeight() / 2f + offset;
        // Before layout the width is 0 and no limit applies; in a 600 px view a 400 px GIF gets
        // scale 300 / 400 = 0.75.
        if (getWidth() > 0 && item.width > getWidth() / 2f) {
            item.scale = getWidth() / 2f / item.width;
        }
        // Together with verifyDrawable this lets each GIF's frame changes invalidate the view,
        // which keeps the animation running.
        gif.setCallback(this);
        items.add(item);
        invalidate();
    }

    public List<ImageItem> getImageList() {
        // Returns the live list, so changes made by the caller show up in the view.
        return items;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        for (ImageItem item : items) {
            if (item.gif == who) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ImageItem item : items) {
            RectF rect = item.getRect();
            canvas.save();
            canvas.rotate((float) Math.toDegrees(item.angle), item.centerX, item.centerY);
            // Bounds are reset from the current rect before each draw, rounded to whole pixels.
            item.gif.setBounds(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
            item.gif.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                active = itemAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                // Returning false when no item is hit means the rest of this gesture is not
                // delivered to the view.
                return active != null;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger captures the start values; a third finger does not reset
                // them.
                if (active != null && event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startTurn = turn(event);
                    startScale = active.scale;
                    startAngle = active.angle;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active == null) {
                    break;
                }
                if (event.getPointerCount() >= 2) {
                    // Guards against dividing by zero when both fingers started on the same point;
                    // a start of 100 px now at 150 px takes scale 1 to 1.5.
                    if (startDistance > 0) {
                        active.scale = startScale * distance(event) / startDistance;
                    }
                    // atan2 gives radians, so the angle turns by exactly the change in the line
                    // between the first two pointers.
                    active.angle = startAngle + turn(event) - startTurn;
                } else {
                    // With one pointer the item moves by the change since the last event; lastX
                    // and lastY are not updated during two-finger moves, so ACTION_POINTER_UP
                    // resets them.
                    active.centerX += event.getX() - lastX;
                    active.centerY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the view carries on dragging from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture; the next ACTION_DOWN picks an item afresh.
                active = null;
                break;
        }
        return true;
    }

    // the topmost item under the point
    private ImageItem itemAt(float x, float y) {
        // Searches from the end because later items are drawn on top and should win a shared
        // point.
        for (int i = items.size() - 1; i >= 0; i--) {
            ImageItem item = items.get(i);
            // Turns the touch point by -angle about the item's centre into the item's unturned
            // frame, where getRect can test it; at angle 0 the point is unchanged.
            double cos = Math.cos(-item.angle), sin = Math.sin(-item.angle);
            float dx = x - item.centerX, dy = y - item.centerY;
            float px = (float) (dx * cos - dy * sin) + item.centerX;
            float py = (float) (dx * sin + dy * cos) + item.centerY;
            if (item.getRect().contains(px, py)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Pointer indices 0 and 1 are the first two fingers still down.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float turn(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    /** A GIF on the view: its centre, scale and angle (radians, about the centre). */
    public static class ImageItem {
        final GifDrawable gif;
        final float width, height;
        float centerX, centerY;
        float scale = 1f;
        float angle;

        ImageItem(GifDrawable gif) {
            this.gif = gif;
            // The GIF's intrinsic size, fixed here; on-screen size comes only from scale.
            width = gif.getIntrinsicWidth();
            height = gif.getIntrinsicHeight();
        }

        public GifDrawable getGif() {
            return gif;
        }

        // the bounds before the turn
        public RectF getRect() {
            // A 200 px wide item at scale 1.5 centred at x 300 spans 150 to 450.
            float halfWidth = width * scale / 2, halfHeight = height * scale / 2;
            return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        }

        /**
         * These bounds ignore the angle, so for a turned item they are not the extent of the drawn
         * shape.
         */
        public float getMinX() {
            return getRect().left;
        }

        public float getMaxX() {
            return getRect().right;
        }

        public float getMinY() {
            return getRect().top;
        }

        public float getMaxY() {
            return getRect().bottom;
        }

        public float getAngle() {
            return angle;
        }
    }
}
