/*
 * Draws a row of rounded bars, one per environmental-impact color, that grow taller from left to
 * right, each with a short strip in its own color along its bottom. At most one bar is filled with
 * its own color, chosen through turnOnEnvImpact; the others use the background color. The selected
 * index is the only state, and onDraw reads it on each redraw.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnvironmentalImpactView;

public class EnvImpactExpertView extends View {

    /*
        CONST
     */
    private static final int MAX_NUMBER_OF_BAR = EnvironmentalImpactView.ENV_IMPACT_COLORS.length;
    private static final int BAR_BACKGROUND_COLOR = Color.parseColor("#ececec");
    /*
        VARS
     */
    private int envImpactToTurnOn = -1;
    /*
        WIDGETS
     */
    private final Paint barPaint;
    private final Paint barIndicatorPaint;
    private final RectF barRectF;
    private final RectF barIndicatorRectF;

    public EnvImpactExpertView(Context context) {
        this(context, null);
    }

    public EnvImpactExpertView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnvImpactExpertView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //-- Init paint tool
        this.barPaint = new Paint();
        this.barPaint.setDither(true);
        this.barPaint.setAntiAlias(true);
        this.barPaint.setColor(BAR_BACKGROUND_COLOR);

        this.barIndicatorPaint = new Paint();
        this.barIndicatorPaint.setDither(true);
        this.barIndicatorPaint.setAntiAlias(true);

        //-- Init rect
        this.barRectF = new RectF();
        this.barIndicatorRectF = new RectF();

        init();
    }


    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.envImpactToTurnOn = -1;
    }

    public void turnOnEnvImpact(int level) {
        // Out-of-range levels, negative or past the last color, clear the selection instead of
        // throwing; postInvalidate lets this be called off the UI thread.
        if (level >= 0
                && level <= MAX_NUMBER_OF_BAR - 1) {
            envImpactToTurnOn = level;
        } else {
            envImpactToTurnOn = -1;
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Layout is taken as fractions of the view size: with height 200, heightFocus is 20,
        // heightMax 180 and heightBetweenDash 24, leaving realHeight 156 to split evenly by bar
        // count.
        int heightFocus = (int) (getHeight() * 0.10F);

        int xMargin = (int) (getWidth() * 0.024F);

        int heightMax = (int) (getHeight() * 0.90F);
        int heightBetweenDash = (int) (getHeight() * 0.12F);

        int realHeight = heightMax - heightBetweenDash;

        int realHeightPerBar = realHeight / MAX_NUMBER_OF_BAR;

        int realWidth = getWidth();
        // N bars and N+1 gaps share the width, with a gap at both ends: width 500 and 6 colors
        // give xMargin 12 and bars (500 - 84) / 6 = 69 px wide.
        int realWidthPerBar = (realWidth - (MAX_NUMBER_OF_BAR + 1) * xMargin) / MAX_NUMBER_OF_BAR;

        // -- Draw bar
        for (int i = 0; i < MAX_NUMBER_OF_BAR; i++) {
            barRectF.left = xMargin * (i + 1) + i * realWidthPerBar;
            barRectF.right = barRectF.left + realWidthPerBar;
            // Top is highest for the first bar and lowest for the last, so bars rise from left to
            // right; bar 0 still keeps one step of height because of the - 1.
            barRectF.top = heightFocus + (MAX_NUMBER_OF_BAR - i - 1) * realHeightPerBar;
            // Every bar reaches heightFocus + heightMax, about the full view height, so bars
            // differ only by their top.
            barRectF.bottom = heightFocus + heightMax;

            barPaint.setColor(envImpactToTurnOn == i ? EnvironmentalImpactView.ENV_IMPACT_COLORS[i] : BAR_BACKGROUND_COLOR);

            canvas.drawRoundRect(barRectF, getInternalRectRadius(), getInternalRectRadius(), barPaint);

            barIndicatorRectF.left = barRectF.left;
            // The strip starts 60% into the gap below realHeight and shares the bar's bottom, so
            // it is drawn over the bar's lower end; with height 200 it spans 190.4 to 200.
            barIndicatorRectF.top = heightFocus + realHeight + heightBetweenDash * 0.6F;
            barIndicatorRectF.bottom = barRectF.bottom;
            barIndicatorRectF.right = barRectF.right;

            // Unlike the bar, the strip always takes its own color, whether or not it is selected.
            barIndicatorPaint.setColor(EnvironmentalImpactView.ENV_IMPACT_COLORS[i]);

            canvas.drawRoundRect(barIndicatorRectF, getInternalRectRadius(), getInternalRectRadius(), barIndicatorPaint);
        }

        canvas.restore();
    }

    private float getInternalRectRadius() {
        // 2 dp converted to pixels for the current display density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }


}
