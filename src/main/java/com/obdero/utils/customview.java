/*
 * Draws one string, white and 30 dp by default, at the centre of the view. Each setter changes
 * text, colour, typeface, rotation or scale and asks for a redraw. onDraw and getBitmap both go
 * through drawText, so the exported bitmap matches what the screen shows.
 */
package com.obdero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

// Text overlay drawn in the middle of the view, turned and scaled about its centre.
public class customview extends View {

    private String text = "";
    private final Paint paint;
    private float rotation;
    private float scale = 1f;

    public customview(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // dpToPx turns 30 density-independent pixels into device pixels, so the text keeps its
        // physical size across screen densities.
        paint.setTextSize(AppUtils.dpToPx(context, 30));
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    // degrees
    public void setTextRotation(float degrees) {
        rotation = degrees;
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    // the overlay alone, on a transparent bitmap of the view's size
    public Bitmap getBitmap() {
        // Uses the current laid-out size; before layout, getWidth and getHeight are 0 and
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawText(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // save and restore bracket the rotate and scale so that neither carries over to anything
        // drawn on the same canvas afterwards.
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        canvas.scale(scale, scale, cx, cy);
        // baseline placed so the text is centred vertically
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        canvas.restore();
    }
}
