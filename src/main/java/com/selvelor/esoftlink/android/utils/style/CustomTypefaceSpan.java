/*
 * Span that draws and measures text in a given Typeface and fakes the bold or italic the
 * surrounding text asks for when that Typeface lacks it.
 */
package com.selvelor.esoftlink.android.utils.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import androidx.annotation.NonNull;

/**
 * A span drawing its text with a given Typeface, such as a font loaded by FontUtils, where
 * TypefaceSpan only takes a family name. A null Typeface leaves the text's own font.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        // Drawing and measuring use only the Typeface, so the family given to the constructor does
        // not choose the font here.
        applyCustomTypeface(paint, typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        // Applied while measuring too, so the measured widths match the drawn glyphs.
        applyCustomTypeface(paint, typeface);
    }

    /**
     * Keeps the bold or italic style asked by the text when the Typeface lacks it, by faking it.
     */
    private static void applyCustomTypeface(Paint paint, Typeface typeface) {
        if (typeface == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Example: text in BOLD_ITALIC (3) with a BOLD (1) Typeface gives 3 & ~1 = ITALIC, so only
        // the slant is faked.
        int missingStyle = oldStyle & ~typeface.getStyle();

        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
