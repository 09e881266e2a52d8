/*
 * Image view that draws a bitmap decoded from a resource, clipped to a rounded rectangle and
 * framed by a rounded stroke. The border color comes from setPaint and is white by default.
 */
package com.obdero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundBoradImageView extends ImageView {

    Bitmap image;
    Paint borderPaint;

    public RoundBoradImageView(Context context, int imageRes) {
        super(context);
        init(context, imageRes);
    }

    public RoundBoradImageView(Context context, AttributeSet attrs, int imageRes) {
        super(context, attrs);
        init(context, imageRes);
    }

    private void init(Context context, int res) {
        image = BitmapFactory.decodeResource(context.getResources(), res);
        setPaint(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is never called, so the view's own drawable is not drawn. Only the decoded
        // bitmap appears, stretched into a rectangle inset 2 pixels at the top and left.
        Path clippingPath = new Path();
        RectF rect = new RectF(2, 2, this.getWidth(), this.getHeight());
        clippingPath.addRoundRect(rect, 7, 7, Path.Direction.CW);
        canvas.clipPath(clippingPath, Region.Op.INTERSECT);
        canvas.drawBitmap(image, null, rect, null);
        // The border sits one pixel inside the clip at the top-left and two pixels in from the
        // right and bottom edges, with the 3-pixel stroke centred on that line.
        RectF borderRect = new RectF(3f, 3f, this.getWidth() - 2, this.getHeight() - 2);
        canvas.drawRoundRect(borderRect, 7f, 7f, borderPaint);
    }

    public void setPaint(int color) {
        // The first call, from init, creates the paint. Later calls only change its color and
        // invalidate, so the border is redrawn.
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3.0f);
            borderPaint.setColor(color);
            borderPaint.setAntiAlias(true);
        } else {
            borderPaint.setColor(color);
            invalidate();
        }
    }

}
