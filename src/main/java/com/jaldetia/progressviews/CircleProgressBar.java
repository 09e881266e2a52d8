/*
 * Draws the ring sized to the smaller side of the view and centred in it. Each setter stores its
 * value and calls invalidate, so onDraw rebuilds the oval every frame from the current size,
 * padding and stroke width.
 */
package com.jaldetia.progressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

// Round progress view: a grey ring, an arc for the progress (0..100) and a text in the middle.
public class CircleProgressBar extends View {

    private float progress;
    private String text = "";
    private int padding;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Six dp converted to pixels once; ring and arc share this width so the arc lies exactly
        // over the ring.
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        // Clamps to 0..100, so 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    // size in sp
    public void setText(String text, int size, int color) {
        this.text = text;
        // Converted from sp to pixels at call time, so a later font-scale change needs another
        // call.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        textPaint.setColor(color);
        invalidate();
    }

    // px between the view's edge and the ring
    public void setCircleViewPadding(int padding) {
        this.padding = padding;
        invalidate();
    }

    public void setRoundEdgeProgress(boolean round) {
        arcPaint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke is added so the stroke stays inside the view: a 200x100 view with
        // padding 10 and an 18 px stroke gives size 100, left 50, inset 19, oval (69, 19, 131,
        // 81).
        float inset = padding + ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, ringPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 25 gives a 90 degree arc.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, arcPaint);
        // Shifting the baseline by half of ascent plus descent centres the text vertically on the
        // oval.
        canvas.drawText(text, oval.centerX(), oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
