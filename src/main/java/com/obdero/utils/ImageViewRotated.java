/*
 * Custom view that keeps an offscreen bitmap the size of the view and draws it at the origin on
 * each draw. onSizeChanged must run before onDraw or getBitmap, because it creates the buffer and
 * its canvas. setBitmap must supply a source before getBitmap is called.
 */
package com.obdero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewRotated extends View {

    Canvas bufferCanvas;
    Bitmap buffer;
    Bitmap sourceBitmap;

    int color;


    public ImageViewRotated(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ImageViewRotated(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getColor() {
        return color;
    }

    /**
     * Draws the source turned a quarter turn into the buffer, over whatever the buffer already
     * held. It then marks the buffer centre with a red point and returns the buffer object itself.
     */
    public Bitmap getBitmap() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        Matrix m = new Matrix();
        m.postRotate(90, buffer.getWidth() * 0.5f, buffer.getHeight() * 0.5f);

        // For a 400x300 buffer, the turn is about (200, 150), and this shift is 200 - 150 = 50 on
        // both axes.
        m.postTranslate(buffer.getWidth() * 0.5f - buffer.getHeight() * 0.5f, buffer.getWidth() * 0.5f - buffer.getHeight() * 0.5f);

        bufferCanvas.drawBitmap(sourceBitmap, m, null);
        bufferCanvas.drawPoint(buffer.getWidth() * .5f, buffer.getHeight() * .5f, paint);

        return buffer;

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(buffer, 0.0f, 0.0f, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new buffer is created on every size change, which drops everything drawn earlier.
        // A bitmap needs a side of at least one pixel, also when the layout gives the view none.
        buffer = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);


    }

    public void setBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

}
