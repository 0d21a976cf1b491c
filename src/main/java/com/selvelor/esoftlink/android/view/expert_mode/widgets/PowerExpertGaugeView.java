/*
 * Draws a vertical gauge: a white, shadowed rounded panel holding one bar per displayable
 * GaugeLevel, stacked top to bottom in list order. setValue maps a power and a subscribed power to
 * a level through PowerExpertGaugeUtils. Bars at or below that level's bar position take their own
 * level color, and the rest take the NONE color. An ALERT level colors every bar and starts a
 * blink loop in which each onDraw flips the bar alpha and schedules the next redraw 150 ms later.
 * The loop runs until setValue with another level, or forceGaugeLevel, clears shouldBlink.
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

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.view.expert_mode.widgets.utils.PowerExpertGaugeUtils;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.utils.PowerExpertGaugeUtils.GaugeLevel;

import java.util.List;

public class PowerExpertGaugeView extends View {

    // Animation
    private static final int ALPHA_ON = 100;
    private static final int ALPHA_OFF = 255;
    private static final int BLINKING_ANIMATION_DURATION_IN_MS = 150;

    /*
        CONST
     */
    private static final List<GaugeLevel> GAUGE_LEVEL_LIST = GaugeLevel.getDisplayableLevels();
    private static final int NUMBER_OF_BAR = GAUGE_LEVEL_LIST.size();
    /*
        Vars
     */
    private int lastAlpha;
    /**
     * True only while setValue has set the ALERT level; it drives the delayed redraw loop.
     */
    private boolean shouldBlink;
    private GaugeLevel maxGaugeLevelToShow = GaugeLevel.NONE;
    /*
        WIDGETS
     */
    private final Paint gaugeBarPaint;
    private final Paint gaugeBackgroundPaint;

    private final RectF gaugeBackgroundRectF;
    private final RectF gaugeBarRectF;

    public PowerExpertGaugeView(Context context) {
        this(context, null);
    }

    public PowerExpertGaugeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerExpertGaugeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //-- Init paint tool
        this.gaugeBackgroundPaint = new Paint();
        this.gaugeBackgroundPaint.setDither(true);
        this.gaugeBackgroundPaint.setAntiAlias(true);
        this.gaugeBackgroundPaint.setColor(Color.WHITE);
        // The shadow blur radius reuses the 2 dp corner radius, with no offset.
        this.gaugeBackgroundPaint.setShadowLayer(getInternalRectRadius(), 0F, 0F, Color.LTGRAY);

        this.gaugeBarPaint = new Paint();
        this.gaugeBarPaint.setDither(true);
        this.gaugeBarPaint.setAntiAlias(true);

        //-- Init rect
        this.gaugeBackgroundRectF = new RectF();
        this.gaugeBarRectF = new RectF();

        init();
    }

    private void init() {
        // Software layer, so the shadow layer set on the background paint is rendered around the
        // rounded rect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.shouldBlink = false;
        this.lastAlpha = ALPHA_OFF;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        //-- Draw gauge background

        float marginTop = getHeight() * 0.05F;
        float backgroundBottomY = getHeight() - marginTop;
        float backgroundRightX = getWidth() - marginTop;

        gaugeBackgroundRectF.left = marginTop;
        gaugeBackgroundRectF.top = marginTop;
        gaugeBackgroundRectF.right = backgroundRightX;
        gaugeBackgroundRectF.bottom = backgroundBottomY;

        canvas.drawRoundRect(gaugeBackgroundRectF, getContainerRadius(), getContainerRadius(), gaugeBackgroundPaint);
        canvas.restore();
        canvas.save();

        float marginInternalBar = marginTop / 2F;
        // Bar height splits the space left after N-1 inner gaps and two insets: height 200 and 5
        // levels give (190 - 20 - 20) / 5 = 30, so bars run 15-45, 50-80 up to 155-185, ending one
        // inner gap above the panel bottom.
        float barHeight = (backgroundBottomY - marginInternalBar * (NUMBER_OF_BAR - 1) - marginTop * 2F) / NUMBER_OF_BAR;

        float barLeftX = marginTop + marginInternalBar;
        float barRightX = backgroundRightX - marginInternalBar;

        //-- Draw gauge bar
        float startBarDrawingFromY = marginTop + marginInternalBar;
        float endBarDrawingFromY = startBarDrawingFromY + barHeight;

        boolean alphaOn = shouldBlink;

        if (alphaOn) {
            // Each blinking frame alternates between 255 and 100; when not blinking, the alpha
            // resets to opaque.
            lastAlpha = lastAlpha == ALPHA_OFF ? ALPHA_ON : ALPHA_OFF;
        } else {
            lastAlpha = ALPHA_OFF;
        }

        float startDrawYTemp = startBarDrawingFromY;
        float endDrawYTemp = endBarDrawingFromY;
        for (GaugeLevel gaugeLevel : GAUGE_LEVEL_LIST) {

            int newPaintColor = getBarColor(gaugeLevel, maxGaugeLevelToShow);
            gaugeBarPaint.setColor(newPaintColor);
            gaugeBarPaint.setAlpha(lastAlpha);

            gaugeBarRectF.left = barLeftX;
            gaugeBarRectF.top = startDrawYTemp;
            gaugeBarRectF.right = barRightX;
            gaugeBarRectF.bottom = endDrawYTemp;

            canvas.drawRoundRect(gaugeBarRectF, getInternalRectRadius(), getInternalRectRadius(), gaugeBarPaint);

            startDrawYTemp = endDrawYTemp + marginInternalBar;
            endDrawYTemp = startDrawYTemp + barHeight;
        }

        canvas.restore();

        // Re-arms the loop; once shouldBlink is false, the last pending redraw draws opaque bars
        // and schedules nothing more.
        if (shouldBlink) {
            postInvalidateDelayed(BLINKING_ANIMATION_DURATION_IN_MS);
        }
    }

    @ColorInt
    private int getBarColor(GaugeLevel barLevel, GaugeLevel maxLevel) {
        if (maxLevel == GaugeLevel.ALERT) {
            // Alert fills every bar with the alert color
            return PowerExpertGaugeUtils.getColorFunctionOfGaugeLevel(getResources(), maxLevel);
        } else if (maxLevel.getBarPosition() >= barLevel.getBarPosition()) {
            // Bars whose position is at or below the current level's position keep their own
            // color; higher bars fall through to the NONE color.
            return PowerExpertGaugeUtils.getColorFunctionOfGaugeLevel(getResources(), barLevel);
        } else {
            return PowerExpertGaugeUtils.getColorFunctionOfGaugeLevel(getResources(), GaugeLevel.NONE);
        }
    }

    private float getContainerRadius() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    private float getInternalRectRadius() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }

    // -- PUBLIC --

    public void setValue(double power, double subscribedPower) {
        // The level thresholds live in PowerExpertGaugeUtils, not here.
        GaugeLevel gaugeLevel = PowerExpertGaugeUtils.getGaugeLevel(power, subscribedPower);
        this.maxGaugeLevelToShow = gaugeLevel;

        // IF Alert start animation
        if (maxGaugeLevelToShow == GaugeLevel.ALERT) {
            // No invalidate while already blinking: an extra onDraw would post a second delayed
            // redraw and start a parallel loop, doubling the toggle rate.
            if (!shouldBlink) {
                shouldBlink = true;
                invalidate();
            }
        } else {
            // Any non-alert level stops the loop and redraws once with the new bars.
            shouldBlink = false;
            invalidate();
        }

    }

    public void forceGaugeLevel(GaugeLevel newLevel) {
        // Sets the level directly, skipping the power mapping, and turns blinking off even for
        // ALERT.
        this.maxGaugeLevelToShow = newLevel;

        shouldBlink = false;
        invalidate();

    }

}
