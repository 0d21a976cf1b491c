/*
 * Draws a half-circle gauge of ten equal colored segments with a needle, and animates a highlight
 * across the segments when the target segment changes. Callers set the target with
 * setEnvironmentalImpactValue and setCo2Value, enable or disable the gauge, then call redraw. Each
 * onDraw paints every segment and highlights the one at drawnEnvImpact. Only once drawnEnvImpact
 * has reached environmentalImpactValue does it draw the needle. redrawFrameIfNeeded then moves
 * drawnEnvImpact one step toward the target and schedules the next frame. Segment colors, the grey
 * filter and the value ranges come from EnvironmentalImpactView.
 */
package com.selvelor.esoftlink.android.view.environmental_impact.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.util.Pair;

public class CO2ImpactView extends View {

    private static final int NEEDLE_COLOR = Color.parseColor("#7e6f66");
    private static final int EXTERIOR_ARC_COLOR = Color.parseColor("#EDEDED");
    private static final int ARC_SEPARATOR_COLOR = Color.parseColor("#949496");

    private static final float fullGaugeSize = 180.f;
    /**
     * Ten segments of 18 degrees each fill the 180-degree half circle, one per entry of
     * ENV_IMPACT_COLORS.
     */
    private static final float anglePart = fullGaugeSize / 10f;

    private final float strokeColorSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,getResources().getDisplayMetrics());
    private final float strokeExteriorSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,getResources().getDisplayMetrics());
    private final float strokeSeparatorSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15f,getResources().getDisplayMetrics());
    /**
     * Insets of the inner colored ring and of the erased center from the exterior oval: 1.5 and 2
     * color-stroke widths, truncated to whole pixels, so at a density of 2 they are 12px and 16px.
     */
    private final int colorMargin = (int) (strokeColorSize /2 + strokeColorSize);
    private final int marginInterior = (int) (strokeColorSize *2);

    private final RectF arcExteriorBounds = new RectF();
    private final RectF arcColoredBounds = new RectF();
    private final RectF arcClearPixesBounds = new RectF();

    private final Paint arcPaint = new Paint();
    private final Paint needlePaint;
    private final Paint exteriorPaint;
    private final Paint arcSeparatorPaint;
    private final Paint clearPaint;

    private int environmentalImpactValue;
    private float co2Value;

    /**
     * Segment currently highlighted; during the animation it trails environmentalImpactValue by up
     * to one step per frame.
     */
    private int drawnEnvImpact;
    private boolean isDisable;

    private static final int FRAME_DURATION_IN_MS = 40;


    public CO2ImpactView(Context context) {
        this(context, null);
    }

    public CO2ImpactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CO2ImpactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setDither(true);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeColorSize);

        needlePaint = new Paint();
        needlePaint.setDither(true);
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(NEEDLE_COLOR);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(strokeColorSize / 3);

        exteriorPaint = new Paint();
        exteriorPaint.setDither(true);
        exteriorPaint.setAntiAlias(true);
        exteriorPaint.setStyle(Paint.Style.STROKE);
        exteriorPaint.setStrokeWidth(strokeExteriorSize);

        arcSeparatorPaint = new Paint();
        arcSeparatorPaint.setAntiAlias(true);
        arcSeparatorPaint.setDither(true);
        arcSeparatorPaint.setColor(ARC_SEPARATOR_COLOR);
        arcSeparatorPaint.setStyle(Paint.Style.STROKE);
        arcSeparatorPaint.setStrokeWidth(strokeSeparatorSize);

        clearPaint = new Paint();
        arcPaint.setDither(true);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initialize();
    }

    private void initialize() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        environmentalImpactValue = -1;
        co2Value = -1f;
        // With no target segment, no CO2 value and a disabled state, no segment index 0 to 9
        // matches drawnEnvImpact and the needle branch is skipped.
        drawnEnvImpact = Integer.MIN_VALUE;
        isDisable = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // init bounds
        arcExteriorBounds.set(strokeExteriorSize, strokeExteriorSize, getWidth() - strokeExteriorSize, getHeight() * 2 - strokeExteriorSize);
        arcColoredBounds.set(arcExteriorBounds.left + colorMargin, arcExteriorBounds.top + colorMargin, arcExteriorBounds.right - colorMargin, arcExteriorBounds.bottom - colorMargin);
        arcClearPixesBounds.set(arcExteriorBounds.left + marginInterior, arcExteriorBounds.top + marginInterior, arcExteriorBounds.right - marginInterior, arcExteriorBounds.bottom - marginInterior);


        canvas.save();
        float start = 180;
        int colorIndex = 0;
        for (int color : EnvironmentalImpactView.ENV_IMPACT_COLORS) {
            // The separator arc spans the full segment and the exterior arc drawn over it is
            // trimmed by getAngleMargins, so separator color shows at segment edges.
            canvas.drawArc(arcExteriorBounds, start, anglePart, false, arcSeparatorPaint);
            //exterior colored arcs
            exteriorPaint.setColor(colorIndex == drawnEnvImpact ? color : EXTERIOR_ARC_COLOR);
            exteriorPaint.setColorFilter( isDisable ? EnvironmentalImpactView.GREY_FILTER : null);
            Pair<Float,Float> angleMarginfs = getAngleMargins(colorIndex);
            canvas.drawArc(arcExteriorBounds, start + angleMarginfs.first, anglePart - angleMarginfs.second, false, exteriorPaint);

            //interior colored arc
            arcPaint.setColor(color);
            arcPaint.setColorFilter( isDisable ? EnvironmentalImpactView.GREY_FILTER : null);
            canvas.drawArc(arcColoredBounds, start, anglePart, false, arcPaint);
            start += anglePart;
            colorIndex++;
        }
        canvas.restore();

        // The needle waits until the animation has reached the target, and is hidden while
        // disabled.
        if (drawnEnvImpact == environmentalImpactValue && !isDisable) {
            // needle
            canvas.save();
            float startX = arcExteriorBounds.right / 2 + strokeExteriorSize / 2;
            float startY = arcExteriorBounds.bottom / 2 + strokeExteriorSize / 4;
            // The line runs from the gauge center to the left, the 180-degree start of the gauge;
            // rotating clockwise by the needle angle sweeps it across the segments, with 90
            // degrees pointing straight up.
            canvas.rotate(getNeedleAngle(), startX, startY);
            canvas.drawLine(startX, startY, -strokeExteriorSize / 2, startY, needlePaint);
            canvas.restore();

            // clean "circle"
            canvas.save();
            // Filling the inner upper half-disk in CLEAR mode erases the part of the needle inside
            // the colored ring, leaving only its outer end visible.
            canvas.drawArc(arcClearPixesBounds, 180f, 180f, false, clearPaint);
            canvas.restore();
        }

        redrawFrameIfNeeded();
    }

    private void redrawFrameIfNeeded() {
        // Moves one segment per frame toward the target and schedules another onDraw 40 ms later;
        // going from 2 to 7 takes five steps, about 200 ms, and stops once the values match.
        if (drawnEnvImpact > environmentalImpactValue) {
            drawnEnvImpact--;
            postInvalidateDelayed(FRAME_DURATION_IN_MS);
        } else if (drawnEnvImpact < environmentalImpactValue) {
            drawnEnvImpact++;
            postInvalidateDelayed(FRAME_DURATION_IN_MS);
        }
    }

    private float getNeedleAngle() {
        // Only called once drawnEnvImpact equals environmentalImpactValue, so this reads the range
        // of the target segment.
        Pair<Integer, Integer> condition = EnvironmentalImpactView.ENV_IMPACT_TABLE.get(drawnEnvImpact);
        if (condition != null && condition.first != null && condition.second != null) {
            float co2value = co2Value;
            // A CO2 value outside the segment's range is replaced by the range midpoint, keeping
            // the needle within its segment.
            if (co2value < condition.first || co2value > condition.second) {
                co2value = (condition.first + condition.second) / 2f;
            }
            // Example: segment 2 (220 to 299) with CO2 260 gives 40/79*18 ≈ 9.11, plus 2*18 is
            // 45.11, plus the 0.65 margin is 45.76 degrees.
            float angle = ((co2value - condition.first) / (condition.second - condition.first)) * anglePart;
            angle += environmentalImpactValue * anglePart;

            // An angle of exactly 90 degrees, straight up, gets no margin.
            if(angle != (anglePart * 5)) {
                angle += getAngleMarginForNeedle(environmentalImpactValue);
            }

            return angle;
        }
        return 0F;
    }

    /**
     * Small corrections in degrees: segments 5 to 7 shift back, 2 to 4 and 8 upward shift forward,
     * and 0 and 1 stay put.
     */
    private static float getAngleMarginForNeedle(int environmentalImpactValue) {
        if(environmentalImpactValue >= 5 && environmentalImpactValue < 8) {
            return -0.65f;
        }else if(environmentalImpactValue > 1 ) {
            return 0.65f;
        }else {
            return 0F;
        }
    }

    /**
     * Start offset and sweep reduction in degrees for each exterior segment; segment 0 is
     * untrimmed and segments 3 and up all use 0.2 and 0.2.
     */
    private static Pair<Float,Float> getAngleMargins(int colorIndex) {
        switch (colorIndex) {
            case 0:
                return Pair.create(0F,0F);
            case 1:
                return Pair.create(0.15F,0.35F);
            case 2:
                return Pair.create(0F,0.1F);
            default:
                return Pair.create(0.2F,0.2F);
        }
    }

    public void setEnvironmentalImpactValue(int environmentalImpactValue) {
        // The animation restarts from the previous target, not from the frame on screen, so this
        // assignment must come before the target is overwritten.
        drawnEnvImpact = this.environmentalImpactValue;
        this.environmentalImpactValue = environmentalImpactValue;
    }

    public void setCo2Value(float co2Value) {
        this.co2Value = co2Value;

    }

    public void disable() {
        this.isDisable = true;
    }

    public void enable() {
        this.isDisable = false;
    }

    /**
     * One invalidate is enough: if the target changed, each onDraw schedules the next frame until
     * the highlight arrives.
     */
    public void redraw() {
        invalidate();
    }
}
