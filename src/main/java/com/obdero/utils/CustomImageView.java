/*
 * Image view that draws its image, then paints a rounded rectangle filled with a chosen color over
 * the whole view, then adds a thin white rounded outline on top.
 */
package com.obdero.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {


    /**
     * Only the two-argument constructor sets this. Views built from XML keep 0, which is a fully
     * transparent color, so the fill draws nothing visible.
     */
    int color;


    public CustomImageView(Context context, int color) {
        super(context);
        this.color = color;
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getColor() {
        return color;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());


        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rect, 15f, 15f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawRoundRect(rect, 17f, 17f, paint);
    }
}
