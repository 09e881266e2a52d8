// Stand-in for com.knef.stickerview.StickerImageView: an image sticker dragged with one finger, scaled and rotated with two; a tap tells the StickerListener host.
package com.knef.stickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.knef.stickerview.util.StickerListener;

import java.io.File;

public class StickerImageView extends ImageView {
    public final Rect imageRect = new Rect();
    public float scaleFactor = 1f;

    private final int margin;
    private final Paint borderPaint = new Paint();
    private Bitmap imageBitmap;
    private File path;
    private String text;
    private int color;
    private boolean controlItemsHidden;
    private float lastX, lastY, lastSpan, lastAngle;
    private boolean moved;

    public StickerImageView(Context context) {
        super(context);
        margin = (int) (15 * getResources().getDisplayMetrics().density);
        setPadding(margin, margin, margin, margin);
        setScaleType(ScaleType.FIT_XY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /** Sizes the image area to width x height; the view adds its margin on each side. */
    public void setImageSize(int width, int height) {
        imageRect.set(0, 0, width, height);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(0, 0);
        }
        lp.width = width + 2 * margin;
        lp.height = height + 2 * margin;
        setLayoutParams(lp);
    }

    public void setControlItemsHidden(boolean hidden) {
        controlItemsHidden = hidden;
        invalidate();
    }

    public void setPath(File path) {
        this.path = path;
    }

    public File getPath() {
        return path;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!controlItemsHidden) {
            canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // pointer positions in the parent's coordinates, so they don't move with this view
        float[] p = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
            p[2 * i] = event.getX(i);
            p[2 * i + 1] = event.getY(i);
        }
        getMatrix().mapPoints(p);
        for (int i = 0; i < p.length; i += 2) {
            p[i] += getLeft();
            p[i + 1] += getTop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                lastX = p[0];
                lastY = p[1];
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
                lastAngle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
                    float angle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
                    if (lastSpan > 0) {
                        scaleFactor *= span / lastSpan;
                        setScaleX(scaleFactor);
                        setScaleY(scaleFactor);
                    }
                    setRotation(getRotation() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                    moved = true;
                } else if (Math.hypot(p[0] - lastX, p[1] - lastY) > 4 || moved) {
                    setX(getX() + p[0] - lastX);
                    setY(getY() + p[1] - lastY);
                    lastX = p[0];
                    lastY = p[1];
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the pointer left behind carries on dragging from where it is
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = p[2 * keep];
                lastY = p[2 * keep + 1];
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                    if (getContext() instanceof StickerListener) {
                        ((StickerListener) getContext()).onStickerEvent();
                    }
                }
                break;
        }
        return true;
    }
}
