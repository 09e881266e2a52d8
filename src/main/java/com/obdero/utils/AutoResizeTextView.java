/*
 * Before each measure with a bounded width and height, steps the text size down from the size set
 * at construction until a StaticLayout of the text fits the height, then lets TextView measure at
 * that size. Text changes request a new layout, which redoes the fit.
 */
package com.obdero.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

// A TextView that shrinks its text size until the text fits in the view.
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8f;
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each fit starts again from this size, so text that becomes shorter grows back.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Skipped when either dimension is UNSPECIFIED or no room is left, since there is no bound
        // to fit.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0 && height > 0) {
            fitText(width, height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fitText(int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Steps of 1 px; with a maximum of 20 and no fit, sizes 20 down to 9 are tried and 8 is
        // used untested.
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height) {
                break;
            }
            size -= 1f;
        }
        // Skipped when unchanged, because setTextSize asks for another layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
