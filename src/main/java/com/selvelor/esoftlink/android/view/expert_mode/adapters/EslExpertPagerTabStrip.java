/*
 * Draws a page-position indicator under a ViewPager's title strip: a wide background bar with a
 * darker segment on it, one segment width per adapter page, placed over the page currently
 * selected. The bar's distances from the bottom are fixed in pixels at construction from a 2 dp
 * unit. setPadding widens the bottom padding so the titles clear the bar, onAttachedToWindow
 * captures the parent pager that onDraw reads, and onLayout applies the custom font to the title
 * TextViews. The strip must be the direct child of a ViewPager.
 */
package com.selvelor.esoftlink.android.view.expert_mode.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;

public class EslExpertPagerTabStrip extends PagerTabStrip {

    private static final int INDICATOR_SIZE_IN_DP = 2;
    private static final int BOTTOM_MARGIN_FACTOR_FOR_INDICATOR = 8;

    /**
     * Distances of the bar's top and bottom edges from the view's bottom, so the bar is one
     * INDICATOR_SIZE_IN_DP thick. At density 2.0 the unit is 4 px, so the top margin is 32 px and
     * the bottom margin 28 px: a 4 px bar sitting 28 px above the bottom.
     */
    private final float indicatorTopMargin;
    private final float indicatorBottomMargin;
    private final Paint indicatorBackgroundPaint;
    private final Paint indicatorSelectedPaint;

    // We are the child of a ViewPager (hopefully)
    private ViewPager pager;

    public EslExpertPagerTabStrip(Context context) {
        this(context, null);
    }

    public EslExpertPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        float indicatorSize = INDICATOR_SIZE_IN_DP;
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorSize, getResources().getDisplayMetrics());
        indicatorTopMargin = value * BOTTOM_MARGIN_FACTOR_FOR_INDICATOR;
        indicatorBottomMargin = value * (BOTTOM_MARGIN_FACTOR_FOR_INDICATOR - 1);

        indicatorBackgroundPaint = new Paint();
        indicatorBackgroundPaint.setColor(Color.parseColor("#50d4d4d4"));
        indicatorBackgroundPaint.setDither(true);
        indicatorBackgroundPaint.setAntiAlias(true);

        indicatorSelectedPaint = new Paint();
        indicatorSelectedPaint.setColor(Color.parseColor("#2c2c2c"));
        indicatorSelectedPaint.setDither(true);
        indicatorSelectedPaint.setAntiAlias(true);

        // The strip's own full-width underline is turned off; the bar drawn in onDraw takes its
        // place.
        setDrawFullUnderline(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // pager stays null until the view is attached, and nothing extra is drawn while the pager
        // has no adapter.
        if (pager != null && pager.getAdapter() != null) {
            final int height = getHeight();

            // Our indicator is composed of a background area and an area indicator moving from left to right based on pager position
            float indicatorMarginInPercent = 0.16f;
            float indicatorBackgroundStartX = getWidth() * indicatorMarginInPercent;
            float indicatorEnd = getWidth() - indicatorBackgroundStartX;
            float indicatorBackgroundWidth = indicatorEnd - indicatorBackgroundStartX;
            // Example: width 1000 gives a bar from 160 to 840 (680 px); with 4 pages each segment
            // is 170 px, and current item 2 draws its segment from 500 to 670.
            float totalSize = indicatorBackgroundWidth / pager.getAdapter().getCount();

            canvas.save();
            canvas.drawRect(indicatorBackgroundStartX, height - indicatorTopMargin, indicatorEnd, height - indicatorBottomMargin, indicatorBackgroundPaint);
            indicatorBackgroundStartX += pager.getCurrentItem() * totalSize;
            canvas.drawRect(indicatorBackgroundStartX, height - indicatorTopMargin,
                    indicatorBackgroundStartX + totalSize, height - indicatorBottomMargin, indicatorSelectedPaint);
            canvas.restore();
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Adds the bar's top margin to whatever bottom padding is requested, so the titles laid
        // out by the parent strip end above the bar.
        super.setPadding(left, top, right, (int) (bottom + indicatorTopMargin));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Throws instead of leaving pager null when the strip is placed outside a ViewPager.
        if (parent instanceof ViewPager) {
            pager = (ViewPager) parent;
        } else {
            throw new IllegalStateException("EslExpertPagerTabStrip must be a direct child of a ViewPager.");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Set the custom Fonts on all the TextViews
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.museosansrounded700);
        // Runs on every layout pass, so title TextViews created for later pages also get the font.
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) instanceof TextView) ((TextView) getChildAt(i)).setTypeface(typeface);
    }
}
