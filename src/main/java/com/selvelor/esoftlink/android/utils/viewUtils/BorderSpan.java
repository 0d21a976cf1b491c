/*
 * Draws a span's text with a drawable stretched around it, its bounds widened by a fixed padding
 * on every side.
 */
package com.selvelor.esoftlink.android.utils.viewUtils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class BorderSpan extends ReplacementSpan {

    private Drawable mDrawable;
    private int mPadding;

    public BorderSpan(Drawable drawable, int padding){
        mDrawable = drawable;
        mPadding = padding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // Example: x 10, text width 40 and padding 4 give left 6 and right 54; the int casts below
        // truncate these edges.
        RectF bounds = new RectF(x - mPadding, top - mPadding,
                x + measureText(paint, text, start, end) + mPadding, bottom + mPadding);
        mDrawable.setBounds(
                (int) bounds.left,
                (int) bounds.top,
                (int) bounds.right,
                (int) bounds.bottom);
        canvas.drawText(text, start, end, x, y, paint);
        // The drawable is drawn after the text, so it paints over it.
        mDrawable.draw(canvas);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Reports only the bare text width, so the padding is drawn outside the space the layout
        // reserves; the font metrics are left unchanged.
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end){
        return paint.measureText(text, start, end);
    }
}
