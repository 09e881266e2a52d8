/*
 * Image view that covers its image with black, then clears a full-width rectangle to transparent.
 * This leaves a window whose height is holeRatio times the width, centred in an area 1.333 times
 * as tall as the width.
 */
package com.obdero.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PunchholeCustomImageView extends ImageView {
    float holeRatio;
    int offset;
    RectF holeRect;

    public PunchholeCustomImageView(Context context, int color) {
        super(context);
    }

    public PunchholeCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PunchholeCustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int computeOffset(int width) {
        return (int) ((width * 1.333f - width * holeRatio) * 0.5f);
    }

    public void setHoleRatio(float ratio, int width) {
        holeRatio = ratio;
        // Same formula as computeOffset: width 300 and ratio 1 give (399.9 - 300) * 0.5 = 49.95,
        // truncated to 49, so the hole spans y 49 to about 350.9.
        offset = (int) ((width * 1.333f - width * holeRatio) * 0.5f);
        holeRect = new RectF(0, offset, width, width * 1.333f - offset);
        invalidate();
    }

    public int getOffset() {
        return offset;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // holeRect is set only by setHoleRatio, so that call is needed before the first draw.
        canvas.drawRect(holeRect, clearPaint);

    }

}
