/*
 * Draws a day as a pie of usage periods and lets a tap select one slice. Each slice's angle comes
 * from its minutes, and its radius comes from its price or consumption. setData and the
 * display-type switches run setPieSliceDimensions, which derives sweep angles, then start angles,
 * slice sizes and indicator points, and may then merge a late-night last slice into an early-night
 * first slice across the top. onSizeChanged reruns that pipeline because every radius scales with
 * getHeight. onDraw paints the drawablePieSlices copies, a midnight marker, icons with values and
 * dashed separators with names; taps reach detectTouch through a GestureDetector, which updates
 * selectedSlice and notifies the listener.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.view.animation.YoomAnimationView;
import com.selvelor.esoftlink.android.view.common.EslView;

import java.util.ArrayList;
import java.util.List;

public class DecompositionPieView extends EslView {

    /**
     * Smallest sweep in degrees a slice gets, unless it is a first or last slice about to be
     * merged across midnight.
     */
    private static final int MIN_ANGLE = 30;
    private static final float STARTING_DRAWING_ANGLE = -90f;
    private static final float TOTAL_ANGLE = 360f;
    /**
     * Inset units for the lowest value; the highest value gets MAX_ARC_PERCENT, so larger values
     * are drawn with a larger radius.
     */
    private static final int MIN_ARC_PERCENT = 35;
    private static final int MAX_ARC_PERCENT = 8;
    private static final int MAX_PERCENT = 100;
    /**
     * Slices are split into triangles no wider than this for hit-testing, so each triangle's far
     * edge stays well outside the pie.
     */
    private static final float ANGLE_FOR_TOUCH_DETECTION = 90f;
    /**
     * Absolute tolerance, in square pixels, when comparing triangle areas in isInside.
     */
    private static final float EPSILON = 1.5f;
    /**
     * Indicator and separator points sit at half of height times this, i.e. 0.45 of the height
     * from the center, just outside the pie's 0.4.
     */
    private static final float SEPARATOR_LENGTH_COEFF = 0.9f;
    private static final float INDICATOR_TOP_LEFT_X_COEFF = 0.1f;
    private static final float SEPARATOR_TOP_LEFT_X_COEFF = 0.1f;
    private static final float SEPARATOR_TOP_LEFT_Y_COEFF = 0.2f;
    private static final float SEPARATOR_TOP_RIGHT_X_COEFF = 0.2f;
    private static final float SEPARATOR_TOP_RIGHT_Y_COEFF = 0.1f;
    private static final float SEPARATOR_BOTTOM_LEFT_X_COEFF = 0.1f;
    private static final float SEPARATOR_BOTTOM_LEFT_Y_COEFF = 1.5f;
    private static final float SEPARATOR_BOTTOM_RIGHT_X_COEFF = 0.2f;
    private static final float SEPARATOR_BOTTOM_RIGHT_Y_COEFF = 1.2f;
    public static final float INDICATOR_TOP_LEFT_Y_COEFF = 0.3f;
    private static final float INDICATOR_TOP_RIGHT_X_COEFF = 0.75f;
    private static final float INDICATOR_TOP_RIGHT_Y_COEFF = 0.25f;
    private static final float INDICATOR_BOTTOM_LEFT_X_COEFF = 0.25f;
    private static final float INDICATOR_BOTTOM_LEFT_Y_COEFF = 1.2f;
    private static final float INDICATOR_BOTTOM_RIGHT_X_COEFF = 0.75f;
    private static final float INDICATOR_BOTTOM_RIGHT_Y_COEFF = 1.25f;
    /**
     * Alpha out of 255 given to every slice except the selected one while a selection exists.
     */
    private static final int ALPHA_UNSELECTED_LEVEL = 100;
    /**
     * Bitmaps keyed by drawable resource id, shared by all instances and never cleared here.
     */
    private static final SparseArray<Bitmap> iconCache = new SparseArray<>();
    private static final float PERCENT_PIE_USABLE = 0.8f;
    /**
     * Scratch rectangle shared by all instances, reused for each text measurement in onDraw and
     * drawSeparator.
     */
    private static final Rect TEXT_BOUNDS = new Rect();
    private Paint linePaint;
    private Paint pieSliceValueTextPaint;
    private Paint pieSliceValueTextPaintStroke;
    private Paint mainTextPaint;
    private Paint indicatorIconPaint;
    private Paint borderPaint;
    private Paint pieSlicePaint;
    private PieData data;
    private DisplayType displayType;
    /**
     * Copies of data.pieSlices with angles, sizes and indicator points filled in; this list, not
     * data.pieSlices, is drawn and hit-tested.
     */
    private List<PieSlice> drawablePieSlices;
    /**
     * Square bounds of the full pie; each slice is drawn inset from it.
     */
    private RectF drawingOvalArea;
    private String midnight;


    private GestureDetector gestureDetector;
    private DecompositionPieViewListener listener;
    /**
     * Compared by identity with entries of drawablePieSlices, so it is cleared whenever that list
     * is rebuilt.
     */
    private PieSlice selectedSlice = null;


    public DecompositionPieView(final Context context) {
        super(context);
    }

    public DecompositionPieView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DecompositionPieView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates the paints and the gesture detector; text sizes and stroke widths are set later in
     * prepareGraphics, once the size is known.
     */
    @Override
    protected void init(final Context context, final AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        midnight = getResources().getString(R.string.decomposition_time_midnight);

        displayType = DisplayType.PRICES;

        borderPaint = new Paint();
        linePaint = new Paint();
        indicatorIconPaint = new Paint();
        mainTextPaint = new Paint();
        pieSliceValueTextPaint = new Paint();
        pieSliceValueTextPaintStroke = new Paint();

        pieSlicePaint = new Paint();
        drawingOvalArea = new RectF();

        pieSlicePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pieSlicePaint.setAntiAlias(true);
        pieSlicePaint.setDither(true);

        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.brownish_grey));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setColor(getResources().getColor(R.color.brownish_grey));

        // Dashes of 10 px drawn, 10 px skipped, used for the separators.
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));


        mainTextPaint.setStyle(Paint.Style.FILL);
        mainTextPaint.setDither(true);
        mainTextPaint.setAntiAlias(true);
        mainTextPaint.setColor(getResources().getColor(R.color.brownish_grey));

        pieSliceValueTextPaint.setStyle(Paint.Style.FILL);
        pieSliceValueTextPaint.setDither(true);
        pieSliceValueTextPaint.setAntiAlias(true);
        pieSliceValueTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        pieSliceValueTextPaintStroke.setStyle(Paint.Style.STROKE);
        pieSliceValueTextPaintStroke.setDither(true);
        pieSliceValueTextPaintStroke.setAntiAlias(true);
        pieSliceValueTextPaintStroke.setColor(Color.WHITE);

        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(final MotionEvent event) {

                // Taps before layout or before any data are not consumed, so nothing is selected.
                if (drawingOvalArea != null && drawablePieSlices != null && !drawablePieSlices.isEmpty()) {
                    detectTouch(event);

                    invalidate();

                    return true;
                }

                return super.onSingleTapUp(event);
            }

            @Override
            public boolean onDown(final MotionEvent e) {
                // Claiming ACTION_DOWN keeps the following events coming to this view, without
                // which onSingleTapUp would never fire.
                return true;
            }

        });

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventConsumed = gestureDetector.onTouchEvent(event);

        boolean actionEnded = event.getAction() == MotionEvent.ACTION_UP;

        // An ACTION_UP the detector did not consume, such as the end of a drag, still triggers a
        // redraw and is claimed.
        if (!eventConsumed && actionEnded) {
            invalidate();
            return true;
        }

        return eventConsumed;
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldw, final int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // The circle bounds and text sizes must be recomputed before the slices, whose indicator
        // points scale with the new height.
        computeCircleBounds();
        prepareGraphics();

        // Without data there is nothing to lay out; setData runs the pipeline itself later.
        if (data != null) {
            setPieSliceDimensions();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until data with at least one slice has been laid out.
        if (data != null && data.pieSlices != null && !data.pieSlices.isEmpty() && drawablePieSlices != null) {
            canvas.save();

            float valueTop = (drawingOvalArea.bottom - drawingOvalArea.top) / 2;
            float top = drawingOvalArea.top + valueTop;

            float valueLeft = (drawingOvalArea.right - drawingOvalArea.left) / 2;
            float left = drawingOvalArea.left + valueLeft;

            // Pixels per inset unit; e.g. height 500 gives a 400 px pie and 4 px per unit.
            float normalizedToPercentValue = getUsableWidth() / 100;


            for (PieSlice p : drawablePieSlices) {

                // sliceSize 35 at 4 px per unit insets 140 px per side, leaving a 120 px oval;
                // sliceSize 8 leaves 336 px.
                float percent = normalizedToPercentValue * p.sliceSize;
                int color = p.color;
                // Only when some slice is selected are all the others dimmed.
                if (selectedSlice != null && selectedSlice != p) {
                    color = addAlpha(color);
                }

                pieSlicePaint.setColor(color);

                canvas.drawArc(getReducedRectF(drawingOvalArea, percent), p.startAngle, p.sweepAngle, true, pieSlicePaint);

            }


            // Solid marker from the center straight up to the top of the full bounds, where the
            // first slice starts.
            canvas.drawLine(left, top, left, top - ((drawingOvalArea.bottom - drawingOvalArea.top) / 2), borderPaint);


            mainTextPaint.getTextBounds(midnight, 0, midnight.length(), TEXT_BOUNDS);

            // The label is centered on the marker by half its measured width and raised above it
            // by a quarter of its text height.
            canvas.drawText(midnight, left - ((float) TEXT_BOUNDS.right / 2), top - ((drawingOvalArea.bottom - drawingOvalArea.top) / 2) - (Math.abs(
                    TEXT_BOUNDS.top) / 4f), mainTextPaint);


            int count = 0;
            PieSlice lastSlice = data.pieSlices.get(data.pieSlices.size() - 1);
            PieSlice firstSlice = data.pieSlices.get(0);
            for (PieSlice p : drawablePieSlices) {
                drawIndicators(canvas, left, top, p);


                // Each separator marks a slice's end edge. The last drawable slice's edge is
                // skipped unless the data's first and last slices form the early-night/late-night
                // pair.
                if (count != drawablePieSlices.size() - 1 || (lastSlice.type == UsageDecompositionPeriod.PeriodType.lateNight && firstSlice.type == UsageDecompositionPeriod.PeriodType.earlyNight)) {
                    drawSeparator(canvas, left, top, p);
                }

                count++;
            }

            canvas.restore();
        }
    }

    /**
     * Clears any selection and lays out the new slices at once, using the current height (which
     * may still be zero before layout).
     */
    public void setData(final PieData data) {
        this.data = data;

        // The listener is told of the unselection even when nothing was selected, in which case it
        // receives null.
        removeSelection();
        setPieSliceDimensions();

        invalidate();
    }

    public void setPieSliceListener(final DecompositionPieViewListener listener) {
        this.listener = listener;
    }

    public void showPrices() {
        setDisplayType(DisplayType.PRICES);
    }

    public void showConsumptions() {
        setDisplayType(DisplayType.CONSUMPTIONS);
    }


    /**
     * Slice sizes depend on whether price or consumption is shown, so the whole layout is rerun.
     */
    private void setDisplayType(final DisplayType type) {
        displayType = type;
        removeSelection();
        setPieSliceDimensions();
        invalidate();
    }

    private void removeSelection() {
        if (listener != null) {
            listener.onSliceUnSelected(selectedSlice);
        }
        selectedSlice = null;
    }

    // Hit-tests the tap by splitting each slice into triangles of at most 90 degrees around the center.
    private void detectTouch(final MotionEvent e) {
        if (drawingOvalArea == null || drawablePieSlices == null || drawablePieSlices.isEmpty()) {
            return;
        }

        float valueTop = (drawingOvalArea.bottom - drawingOvalArea.top) / 2;
        float top = drawingOvalArea.top + valueTop;

        float valueLeft = (drawingOvalArea.right - drawingOvalArea.left) / 2;
        float left = drawingOvalArea.left + valueLeft;

        // Four times the height puts the triangle vertices far beyond the pie, so a triangle of at
        // most 90 degrees covers its wedge out to about 2.8 times the height.
        float radius = getHeight() * 4;

        PieSlice lastSlice = drawablePieSlices.get(drawablePieSlices.size() - 1);
        // The last slice's end angle equals the first slice's start angle, -90 or the merged
        // start, so x1/y1 is the first slice's start edge.
        float angle = lastSlice.sweepAngle + lastSlice.startAngle;

        float offsetX = (float) (radius * Math.cos(Math.toRadians(angle)));
        float offsetY = (float) (radius * Math.sin(Math.toRadians(angle)));
        float x1 = left + offsetX;
        float y1 = top + offsetY;

        boolean found = false;
        for (PieSlice p : drawablePieSlices) {
            float sweepAngle = p.sweepAngle;
            float startAngle = p.startAngle;
            while (sweepAngle > 0 && !found) {

                // Java's remainder keeps the sign, e.g. -450 becomes -90, which leaves cos and sin
                // unchanged.
                startAngle = startAngle % TOTAL_ANGLE;
                float angle2 = 0;

                // A 200-degree slice is tested as chunks of 90, 90 and 20 degrees, with the
                // remainder carried in angle2.
                if (sweepAngle > ANGLE_FOR_TOUCH_DETECTION) {
                    angle2 = sweepAngle - ANGLE_FOR_TOUCH_DETECTION;
                    sweepAngle = ANGLE_FOR_TOUCH_DETECTION;
                }

                angle = startAngle + sweepAngle;
                startAngle = angle;

                offsetX = (float) (radius * Math.cos(Math.toRadians(angle)));
                offsetY = (float) (radius * Math.sin(Math.toRadians(angle)));
                float x2 = left + offsetX;
                float y2 = top + offsetY;

                if (isInside(left, top, x1, y1, x2, y2, e.getX(), e.getY())) {
                    // Tapping the selected slice again unselects it; tapping another slice
                    // replaces the selection and only onSliceSelected is reported.
                    if (selectedSlice == p) {
                        selectedSlice = null;
                        if (listener != null) {
                            listener.onSliceUnSelected(p);
                        }
                    } else {
                        selectedSlice = p;

                        if (listener != null) {
                            listener.onSliceSelected(p);
                        }
                    }
                    found = true;
                    break;
                }
                // The far edge of this triangle is the near edge of the next, even across slice
                // boundaries.
                x1 = x2;
                y1 = y2;
                sweepAngle = angle2;
            }

        }

    }

    private void setPieSliceDimensions() {
        if (data != null && data.pieSlices != null && !data.pieSlices.isEmpty()) {
            boolean handleMidnight = false;

            PieSlice lastSlice = data.pieSlices.get(data.pieSlices.size() - 1);
            PieSlice firstSlice = data.pieSlices.get(0);

            // Merging only applies when the day ends late-night and starts early-night, and their
            // combined share of totalTimeValue spans more than 30 degrees.
            if (lastSlice.type == UsageDecompositionPeriod.PeriodType.lateNight && firstSlice.type == UsageDecompositionPeriod.PeriodType.earlyNight) {
                handleMidnight = (((lastSlice.minutesOfDay + firstSlice.minutesOfDay) / data.totalTimeValue) * 360.0) > 30;
            }

            // Sweep angles must be set before computeSliceArcSize accumulates start angles, and
            // both before the merge copies the last slice's start angle.
            drawablePieSlices = computePieSliceDimensions(handleMidnight);

            computeSliceArcSize(drawablePieSlices, handleMidnight);

            drawablePieSlices = applySpecialFilterOnSlices(drawablePieSlices, handleMidnight);

        }
    }

    private List<PieSlice> computePieSliceDimensions(final boolean midnight) {
        // Assigns the field as well as returning it, so any earlier drawable list is discarded
        // here.
        drawablePieSlices = new ArrayList<>();
        if (data != null && data.pieSlices != null && !data.pieSlices.isEmpty()) {

            PieSlice last = data.pieSlices.get(data.pieSlices.size() - 1);
            PieSlice first = data.pieSlices.get(0);

            float total = 0;

            for (PieSlice p : data.pieSlices) {
                // The angle is truncated to whole degrees before the minimum is applied.
                int angle = (int) (((p.minutesOfDay / data.totalTimeValue) * 360.0));

                // Slices about to be merged are exempt from MIN_ANGLE; only their combined width
                // was checked.
                if (midnight && (p == first || p == last)) {
                    p.sweepAngle = angle;
                } else {
                    p.sweepAngle = Math.max(angle, MIN_ANGLE);
                }
                total += p.sweepAngle;

                // The sweep angle is also written on the data slice itself before the copy is
                // made.
                drawablePieSlices.add(new PieSlice(p));
            }

            // Excess over 360 degrees; positive means the minimum widths pushed the total too
            // high.
            float stillToModify = total - TOTAL_ANGLE;

            int count = 0;
            // Each pass moves every eligible slice by one degree, capped at 360 passes. E.g.
            // angles 10, 20, 100, 210 become 30, 30, 100, 210 (370), and five passes take one
            // degree each from 100 and 210. A shortfall of 5 over four slices adds one to each,
            // then one more to the first.
            while (stillToModify != 0 && count < TOTAL_ANGLE) {
                for (PieSlice p : drawablePieSlices) {
                    // Slices already at MIN_ANGLE are never shrunk, so if none is wider the passes
                    // change nothing until the cap.
                    if (stillToModify > 0 && p.sweepAngle > MIN_ANGLE) {
                        p.sweepAngle--;
                        stillToModify--;
                    } else {
                        if (stillToModify < 0) {
                            p.sweepAngle++;
                            stillToModify++;
                        }
                    }
                }
                count++;
            }
        }
        return drawablePieSlices;
    }

    /**
     * Normalizes each slice's shown value between the smallest and largest and turns it into an
     * inset size, setting start angles and indicator points in the same pass.
     */
    private void computeSliceArcSize(final List<PieSlice> slices, final boolean midnight) {
        if (slices == null || slices.isEmpty()) {
            return;
        }

        PieSlice last = slices.get(slices.size() - 1);
        PieSlice first = slices.get(0);

        // Both bounds are narrowed to the real range by the slices' values below.
        float lowerboundValue = Float.MAX_VALUE;
        float upperboundvalue = Float.MIN_VALUE;

        if (midnight) {
            double firstSliceValue;
            double lastSliceValue;

            if (displayType == DisplayType.PRICES) {
                firstSliceValue = first.price;
                lastSliceValue = last.price;
            } else {
                firstSliceValue = first.consumption;
                lastSliceValue = last.consumption;
            }

            // The merged slice's combined value seeds both bounds, so it stays within the range
            // after merging.
            lowerboundValue = (float) Math.min(Float.MAX_VALUE, firstSliceValue + lastSliceValue);
            upperboundvalue = (float) Math.max(Float.MIN_VALUE, firstSliceValue + lastSliceValue);

        }

        for (PieSlice p : drawablePieSlices) {
            if (midnight && !(p != first || p != last)) {
                continue;
            }
            double pValue;
            if (displayType == DisplayType.PRICES) {
                pValue = p.price;
            } else {
                pValue = p.consumption;
            }
            lowerboundValue = (float) Math.min(lowerboundValue, pValue);
            upperboundvalue = (float) Math.max(upperboundvalue, pValue);
        }

        // Canvas angles start at 3 o'clock and grow clockwise, so -90 degrees is 12 o'clock.
        float startingAngle = STARTING_DRAWING_ANGLE;

        for (PieSlice p : drawablePieSlices) {
            p.startAngle = startingAngle;
            float pointValue = 1;
            double pValue;

            if (displayType == DisplayType.PRICES) {
                pValue = p.price;
            } else {
                pValue = p.consumption;
            }

            // When all values are equal pointValue stays 1, so every slice gets size 8.
            if (upperboundvalue != lowerboundValue) {
                pointValue = (float) ((pValue - lowerboundValue) / (upperboundvalue - lowerboundValue));
            }

            float distributionArc = MIN_ARC_PERCENT;
            // sliceSize runs from 35 at the lowest value to 8 at the highest; a value halfway
            // between gets 35 - 27 × 0.5 = 21.5.
            distributionArc -= (MIN_ARC_PERCENT - MAX_ARC_PERCENT) * pointValue;
            p.sliceSize = distributionArc;

            startingAngle += p.sweepAngle;

            // Must come after startAngle is set, since the indicator points depend on it.
            computeIndicatorLocation(p);

        }
    }

    /**
     * Folds the last slice into the first so a single slice spans midnight; the list is changed in
     * place.
     */
    private List<PieSlice> applySpecialFilterOnSlices(final List<PieSlice> originalSlices, final boolean midnight) {
        if (originalSlices == null || originalSlices.isEmpty()) {
            return originalSlices;
        }

        if (midnight) {
            PieSlice last = originalSlices.get(originalSlices.size() - 1);
            PieSlice first = originalSlices.get(0);
            // The merged slice's icon goes in whichever of the two parts is wider.
            if (first.sweepAngle < last.sweepAngle) {
                first.indicatorMiddleLocation = last.indicatorMiddleLocation;
            }

            // drawablePieSlices is the same list as originalSlices here, so the returned list no
            // longer holds last.
            drawablePieSlices.remove(last);

            first.consumption += last.consumption;
            first.price += last.price;

            first.startTime = last.startTime;

            first.sliceSize = Math.min(first.sliceSize, last.sliceSize);

            // The merged slice starts where last started and ends where first ended; e.g. last at
            // 245 sweeping 25 and first at -90 sweeping 20 give 245 sweeping 45, ending at 290,
            // i.e. -70. Its indicatorCircleLocation stays at first's end edge.
            first.startAngle = last.startAngle;
            first.sweepAngle += last.sweepAngle;

        }

        return originalSlices;
    }

    /**
     * Stores points relative to the center: the end edge sets indicatorCircleLocation for the
     * separator, and the mid angle sets indicatorMiddleLocation for the icon.
     */
    private void computeIndicatorLocation(final PieSlice p) {
        if (p != null) {
            double angle = p.sweepAngle + p.startAngle;
            double angle2 = (p.sweepAngle / 2) + p.startAngle;

            // With height 500 the points lie 225 px from the center, past the pie's 200 px radius;
            // before layout the height is 0 and every point is the center.
            float radius = getHeight() * SEPARATOR_LENGTH_COEFF;

            p.indicatorCircleLocation.x = (float) (radius / 2 * Math.cos(Math.toRadians(angle)));
            p.indicatorCircleLocation.y = (float) (radius / 2 * Math.sin(Math.toRadians(angle)));

            p.indicatorMiddleLocation.x = (float) (radius / 2 * Math.cos(Math.toRadians(angle2)));
            p.indicatorMiddleLocation.y = (float) (radius / 2 * Math.sin(Math.toRadians(angle2)));

        }
    }

    /**
     * Centers a square of side 0.8 × height; e.g. a 1000 × 500 view gives a 400 px square at left
     * 300 and top 50.
     */
    private void computeCircleBounds() {
        float gapAroundHorizontally = getWidth() - getUsableWidth();
        float gapAroundVertically = getHeight() - getUsableHeight();

        drawingOvalArea.top = gapAroundVertically / 2;
        drawingOvalArea.bottom = drawingOvalArea.top + getUsableHeight();

        drawingOvalArea.left = gapAroundHorizontally / 2;
        drawingOvalArea.right = drawingOvalArea.left + getUsableWidth();
    }

    private float getUsableHeight() {
        // The pie is square, so its height equals its width.
        return getUsableWidth();
    }

    private float getUsableWidth() {
        return getHeight() * PERCENT_PIE_USABLE;
    }

    /**
     * Converts dp values to pixels: 10 dp text, 2 dp border and text outline, 1 dp separator line.
     */
    private void prepareGraphics() {

        float fontSize = 10.f;
        mainTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getContext().getResources().getDisplayMetrics()));
        pieSliceValueTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getContext().getResources().getDisplayMetrics()));

        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics()));
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics()));

        pieSliceValueTextPaintStroke.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics()));
        pieSliceValueTextPaintStroke.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getContext().getResources().getDisplayMetrics()));

    }

    private static RectF getReducedRectF(final RectF p, final float percent) {
        // Works on a copy so drawingOvalArea is left unchanged, and insets every side equally so
        // the arc stays centered.
        RectF rect = new RectF(p);
        rect.inset(percent, percent);
        return rect;
    }

    private void drawIndicators(final Canvas canvas, final float left, final float top, final PieSlice p) {

        Bitmap icon = getSliceDrawable(p.drawableId);

        int color = p.color;
        if (selectedSlice != null && selectedSlice != p) {
            color = addAlpha(color);
        }

        String value;

        if (displayType == DisplayType.PRICES) {
            value = ConversionUtils.formatPriceToString(getContext(), (float) p.price);
        } else {
            value = ConversionUtils.formatConsumptionToString(getContext(), (float) p.consumption);
        }

        float offsetX = 0;
        float offsetY = 0;

        // The checks amount to x < 0 and y < 0, i.e. which quadrant around the center the icon
        // falls in (screen y grows downward); each quadrant nudges the icon by its own fraction of
        // the icon size.
        if (p.indicatorMiddleLocation.x + left < left) {
            if (p.indicatorMiddleLocation.y + top < top) {
                offsetX += icon.getWidth() * INDICATOR_TOP_LEFT_X_COEFF;
                offsetY -= icon.getHeight() * INDICATOR_TOP_LEFT_Y_COEFF;
            } else {
                offsetX -= icon.getWidth() * INDICATOR_BOTTOM_LEFT_X_COEFF;
                offsetY -= icon.getHeight() * INDICATOR_BOTTOM_LEFT_Y_COEFF;
            }
        } else {
            if (p.indicatorMiddleLocation.y + top < top) {
                offsetX -= icon.getWidth() * INDICATOR_TOP_RIGHT_X_COEFF;
                offsetY -= icon.getHeight() * INDICATOR_TOP_RIGHT_Y_COEFF;
            } else {
                offsetX -= icon.getWidth() * INDICATOR_BOTTOM_RIGHT_X_COEFF;
                offsetY -= icon.getHeight() * INDICATOR_BOTTOM_RIGHT_Y_COEFF;
            }
        }

        // SRC_IN keeps the icon's shape and replaces its colors with the slice color, dimmed if
        // another slice is selected.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        indicatorIconPaint.setColorFilter(porterDuffColorFilter);

        canvas.drawBitmap(icon, left + p.indicatorMiddleLocation.x + offsetX, top + p.indicatorMiddleLocation.y + offsetY, indicatorIconPaint);

        pieSliceValueTextPaint.setColor(color);
        Rect rect = new Rect();
        pieSliceValueTextPaint.getTextBounds(value, 0, value.length(), rect);
        // Shifts the value left by half the difference between its measured width and the icon's
        // width.
        float offsetValue = Math.abs(rect.right - icon.getWidth()) / 2f;


        // Drawn first with the white stroke paint, then filled on top, so the value gets a white
        // outline; its baseline is one text size below the icon.
        canvas.drawText(value, left + p.indicatorMiddleLocation.x + offsetX - offsetValue, top + p.indicatorMiddleLocation.y + offsetY + icon
                .getHeight() + pieSliceValueTextPaint.getTextSize(), pieSliceValueTextPaintStroke);

        canvas.drawText(value, left + p.indicatorMiddleLocation.x + offsetX - offsetValue, top + p.indicatorMiddleLocation.y + offsetY + icon
                .getHeight() + pieSliceValueTextPaint.getTextSize(), pieSliceValueTextPaint);

    }

    private void drawSeparator(final Canvas canvas, final float left, final float top, final PieSlice p) {

        float offsetX;
        float offsetY;

        // The dashed line runs from the center to the slice's end edge, just past the pie.
        canvas.drawLine(left, top, left + p.indicatorCircleLocation.x, top + p.indicatorCircleLocation.y, linePaint);

        mainTextPaint.getTextBounds(p.name, 0, p.name.length(), TEXT_BOUNDS);

        // On the left half the name is shifted left by its own width so it ends at the line; on
        // the right half it starts just past it. Names above the center are raised, names below
        // lowered.
        if (p.indicatorCircleLocation.x + left < left) {
            offsetX = p.indicatorCircleLocation.x + left - TEXT_BOUNDS.right;
            if (p.indicatorCircleLocation.y + top < top) {
                offsetX -= TEXT_BOUNDS.right * SEPARATOR_TOP_LEFT_X_COEFF;
                offsetY = p.indicatorCircleLocation.y + top - (Math.abs(TEXT_BOUNDS.top) * SEPARATOR_TOP_LEFT_Y_COEFF);
            } else {
                offsetX += TEXT_BOUNDS.right * SEPARATOR_BOTTOM_LEFT_X_COEFF;
                offsetY = p.indicatorCircleLocation.y + top + (Math.abs(TEXT_BOUNDS.top) * SEPARATOR_BOTTOM_LEFT_Y_COEFF);
            }

        } else {
            offsetX = p.indicatorCircleLocation.x + left + (TEXT_BOUNDS.right * SEPARATOR_TOP_RIGHT_X_COEFF);
            if (p.indicatorCircleLocation.y + top < top) {
                offsetY = p.indicatorCircleLocation.y + top - (Math.abs(TEXT_BOUNDS.top) * SEPARATOR_TOP_RIGHT_Y_COEFF);
            } else {
                offsetY = p.indicatorCircleLocation.y + top + (Math.abs(TEXT_BOUNDS.top) * SEPARATOR_BOTTOM_RIGHT_Y_COEFF);
            }

        }

        canvas.drawText(p.name, offsetX, offsetY, mainTextPaint);
    }

    /**
     * Vector drawables are turned into a bitmap once per resource id and reused from iconCache
     * afterwards.
     */
    private Bitmap getSliceDrawable(final int drawableId) {

        Bitmap bitmap = iconCache.get(drawableId);
        if (bitmap != null) {
            return bitmap;
        }

        bitmap = YoomAnimationView.getBitmapFromVectorDrawable(this.getContext(), drawableId);
        iconCache.put(drawableId, bitmap);

        return bitmap;
    }

    private static int addAlpha(final int color) {
        // Keeps the color's RGB and replaces its alpha with 100 out of 255.
        return Color.argb(ALPHA_UNSELECTED_LEVEL, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static double area(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        // Shoelace formula for a triangle's area; the absolute value makes the vertex order
        // irrelevant.
        return Math.abs((x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2)) / 2.0);
    }

    // The point is inside the triangle when the three sub-triangles add up to its area.
    private static boolean isInside(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3, final float x, final float y) {
        double A = area(x1, y1, x2, y2, x3, y3);

        double A1 = area(x, y, x2, y2, x3, y3);

        double A2 = area(x1, y1, x, y, x3, y3);

        double A3 = area(x1, y1, x2, y2, x, y);

        // Points on an edge count as inside; with vertices four heights away, the comparison
        // allows 1.5 square pixels of rounding.
        return equals(A, A1 + A2 + A3);

    }

    private static boolean equals(final double a, final double b) {
        if (a == b) {
            return true;
        }
        // The exact check covers equal values; otherwise the difference must be under EPSILON.
        return Math.abs(a - b) < EPSILON;
    }




    /**
     * Chooses whether price or consumption sets the slice sizes and the value labels.
     */
    private enum DisplayType { PRICES, CONSUMPTIONS }




    /**
     * Called from the UI thread as a tap or reset changes the selection.
     */
    public interface DecompositionPieViewListener {
        void onSliceSelected(final PieSlice p);

        /**
         * Also called by removeSelection, with null when nothing was selected.
         */
        void onSliceUnSelected(final PieSlice p);
    }
}
