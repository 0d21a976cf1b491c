package com.selvelor.esoftlink.android.view.price.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Vertical day calendar that stacks one rectangle per price period down the right side, with a
 * draggable white selector over them. Focus, sizes and selector position are recomputed on each
 * draw from the gesture flags set by the listener.
 */
public class PriceCalendarView extends View {

    /********************************************************/
    /**** DEFINITION OF FACTORS, INTEGERS AND CONSTANTS ****/
    /********************************************************/

    /**
     * Number of slots the drawing area is divided into to get
     * the minimum height of a period rectangle
     */
    private final static int MAX_NUMBER_OF_SLOT = 24;

    /**
     * Fraction of the view height and width kept as margin. With DRAWING_AREA_HEIGHT this leaves
     * the rest of the height for the periods: 3% top, 94% drawing area, 3% bottom.
     */
    private final static double DRAWING_AREA_MARGIN = .03;
    private final static double DRAWING_AREA_HEIGHT = .94;

    /**
     * Factor of the view height that determines the ladder spacing
     */
    private final static float LADDER_SPACING_FACTOR = .04f;

    /**
     * Start of a big ladder line, as a percentage of the width
     */
    private final static float LADDER_BIG_SIZE = .88f;

    /**
     * Start of a small ladder line, as a percentage of the width
     */
    private final static float LADDER_SMALL_SIZE = .82f;

    /**
     * End of the Ladder
     */
    private final static float LADDER_END_MARGIN = .95f;

    /**
     * Minutes added to the end hour when start and end hours are displayed the same
     */
    private static final int MINUTES_TO_ADD_FOR_SAME_TIME_SLOT = 1;


    /************************************************************/
    /**** DEFINITION OF FACTORS AND DIMENSION OF COMPONENTS *****/
    /************************************************************/

    /**
     * Determines the Paint for range
     */
    private final Paint rangePaint;

    /**
     * Hourinformation Text Properties
     */
    private final Paint hourText;
    /**
     * Half of a 14sp text height in pixels. It is added to a rectangle top so the hour label's
     * baseline sits just below that edge.
     */
    private final int hourHalfTextSizeInSp;

    /**
     * Overlay text properties
     */
    private final Paint overlayText;
    /**
     * Built in a field initializer, which runs before the constructor body. The constructor relies
     * on both sizes already being set when it derives selectRectFHeight.
     */
    private final float centralMainTextSizeInSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
    private final float centralOtherTextSizeInSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

    /**
     * Line drawn on ladder
     */
    private final Paint linePaint;

    /**
     * Line drawn on ladder around
     */
    private final Paint lineWhitePaint;

    /**
     * Determine the white Paint to draw
     * Selector
     */
    private final Paint paint;

    // Position when an item is clicked
    private int clickItemPosition = -1;

    /*
    RectF properties of the middle
     */
    private final int selectRectFHeight; // Make the RectF  Height
    /**
     * Used to centre the selector on a y value: top is centre minus this, bottom is centre plus
     * this.
     */
    private final int halfSelectRectFHeight; // Half Height
    private RectF centralSelectorRectF;  // Selected part


    /**
     * Percentage of the view width used by the price rectangles area
     */
    private final static double RECT_DRAWING_WIDTH = .45;

    /**
     * Determines the opacity for SelectRectF for the middle
     */
    private static final int SELECTOR_ALPHA = 190;

    /**
     * Signal price should be around HC or BASE
     * so we defined a percentage width of the main rectangle so we can draw an
     * offset accordingly
     */
    private static final double SIGNAL_PRICE_RECTANGLE_FACTOR = .5;

    /**
     * Percentage that the text information should start (Margin) on the select rectangle
     */
    private static final float SELECT_START_WIDTH_MARGIN = 0.2f;

    /**
     * Determines the width of the needle that should be drawn
     */
    private static final float NEEDLE_PERCENT_WIDTH = .65f;

    /**
     * Created in init(). The listener mutates onUpDetected, onScrollStarted, clickItemPosition and
     * the selector, and onDraw and computeScroll then read them.
     */
    private GestureDetector gestureDetector;
    private List<PricePeriod> priceToDisplay = null;
    /**
     * Cached layout of the periods, in priceToDisplay order. Null means it must be rebuilt on the
     * next draw. Setting it to null is how a focus change or a new list forces a relayout.
     */
    private List<Pair<RectF, PricePeriod>> plistWithSize = null;
    private final OverScroller scroller;
    /**
     * Index of the period that recomputePeriodRectSize enlarges to the selector height. onDraw
     * keeps it within the bounds of priceToDisplay.
     */
    private int nextFocusedItemPosition = 0;
    private boolean onUpDetected = false;
    private boolean onScrollStarted = false;
    /**
     * True after displayPeriod until the first draw that centres the selector on the focused
     * period.
     */
    private boolean isFirstDraw;


    /**
     * Maximum and minimum percentage of Rectangle width
     */
    // Here the width of a Reactangle is a Percent of the total width
    private static final float PRICE_RECT_SIZE_MAX_FACTOR = .6f;
    /**
     * The minimum factor is also the base offset for HC and BASE in getRectangleLeft. The maximum
     * is the offset used for HSC.
     */
    private static final float PRICE_RECT_SIZE_MIN_FACTOR = .4f;

    public PriceCalendarView(Context context) {
        this(context, null);
    }

    public PriceCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 14sp converted to pixels for the current density. The full value is the hour text size
        // and half of it is kept as an offset.
        final float lhourHalfTextSizeInSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                14, getResources().getDisplayMetrics());
        hourHalfTextSizeInSp = (int) (lhourHalfTextSizeInSp / 2f);
        // The selector is tall enough for one 20sp line and two 12sp lines plus padding. For
        // example, at a scale of 1 this is (20 + 24) * 1.7 = 74.8, truncated to 74 px.
        selectRectFHeight = (int) ((centralMainTextSizeInSp + (centralOtherTextSizeInSp * 2)) * 1.7f); // make the selectRectF height as a function of the Text information dimensions inside
        halfSelectRectFHeight = selectRectFHeight / 2;

        rangePaint = new Paint();
        rangePaint.setDither(true);
        rangePaint.setAntiAlias(true);

        hourText = new Paint();
        hourText.setDither(true);
        hourText.setAntiAlias(true);
        hourText.setColor(getResources().getColor(R.color.brownish_grey));
        hourText.setTypeface(FontUtils.getInstance().getMuseoSansRoundedSevenHundred());
        hourText.setTextSize(lhourHalfTextSizeInSp);

        overlayText = new Paint();
        overlayText.setDither(true);
        overlayText.setAntiAlias(true);
        overlayText.setTypeface(FontUtils.getInstance().getGothamRoundedBold());

        linePaint = new Paint();
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        lineWhitePaint = new Paint();
        lineWhitePaint.setDither(true);
        lineWhitePaint.setAntiAlias(true);
        lineWhitePaint.setColor(Color.WHITE);
        lineWhitePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        lineWhitePaint.setStrokeCap(Paint.Cap.ROUND);

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        // A shadow layer on a non-text Paint only renders with software drawing, hence the layer
        // type set in init().
        paint.setShadowLayer(4f, 0, 1, 0x12000000);

        scroller = new OverScroller(getContext());

        init();
    }

    private void init() {
        // Needed for the shadow on the selector paint. Hardware-accelerated canvases ignore
        // setShadowLayer for rectangles.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        onUpDetected = false;
        priceToDisplay = null;
        centralSelectorRectF = null;
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Every new touch cancels any running snap animation and clears the tap target, so
                // a leftover clickItemPosition cannot snap the selector later.
                onUpDetected = false;
                onScrollStarted = false;
                clickItemPosition = -1;
                scroller.forceFinished(true);
                ViewCompat.postInvalidateOnAnimation(PriceCalendarView.this);
                // Returning true from onDown is required for the detector to deliver later scroll
                // and tap callbacks.
                return true;

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (centralSelectorRectF != null) {
                    onUpDetected = true;
                    onScrollStarted = false;
                    scroller.forceFinished(true);
                    // Stays -1 if the tap falls outside every period. In that case computeScroll
                    // only stops when the scroll reaches its end.
                    clickItemPosition = getPositionForY(e.getY());
                    // Distance from the selector's centre to the tap. Scrolling by it brings the
                    // selector's centre onto the tapped point.
                    final int offset = (int) (e.getY() - (centralSelectorRectF.top + halfSelectRectFHeight));
                    // Only y is animated. computeScroll applies getCurrY as the new selector top.
                    scroller.startScroll((int) centralSelectorRectF.left, (int) centralSelectorRectF.top, 0, offset);
                    ViewCompat.postInvalidateOnAnimation(PriceCalendarView.this);
                    return true;
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag moves the selector only if it began or passed over the selector, or if a
                // drag already started doing so. Drags elsewhere return false and are not
                // consumed.
                if (centralSelectorRectF != null &&
                        (onScrollStarted ||
                                centralSelectorRectF.contains(e1.getX(), e1.getY()) || centralSelectorRectF.contains(e2.getX(), e2.getY()))) {
                    onUpDetected = false;
                    onScrollStarted = true;
                    if (e1.getY() < e2.getY()) {
                        // distanceY is the previous y minus the current y, so subtracting it moves
                        // the selector with the finger.
                        invalidateRectFSelector(centralSelectorRectF.top - distanceY);
                    } else if (e1.getY() > e2.getY()) {
                        invalidateRectFSelector(centralSelectorRectF.top - distanceY);

                    }
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && !scroller.isFinished()) {
            if (scroller.computeScrollOffset() && centralSelectorRectF != null) {
                invalidateRectFSelector(scroller.getCurrY());
                // Position of the period under the selector's current centre.
                final int position = getPositionForY(centralSelectorRectF.top + ((centralSelectorRectF.bottom - centralSelectorRectF.top) / 2));
                // The snap ends once the selector's centre reaches the tapped period, or the
                // scroll reaches its end. The selector is then set exactly onto that period's
                // centre, so it does not stop partway through.
                if (position == clickItemPosition || scroller.getFinalY() == scroller.getCurrY()) {
                    if (clickItemPosition >= 0 && clickItemPosition < plistWithSize.size()) {
                        final Pair<RectF, PricePeriod> pair = plistWithSize.get(clickItemPosition);
                        if (pair != null && pair.first != null) {
                            final float currentCenter = pair.first.top + ((pair.first.bottom - pair.first.top) / 2);
                            centralSelectorRectF.set(0,
                                    currentCenter - halfSelectRectFHeight,
                                    getWidth(),
                                    currentCenter + halfSelectRectFHeight);
                        }
                    }
                    scroller.forceFinished(true);
                }
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared first so that only an unconsumed ACTION_UP, set below, or a tap counts as a
        // release for this event.
        onUpDetected = false;
        final boolean retVal = gestureDetector.onTouchEvent(event);
        final boolean onUp = event.getAction() == MotionEvent.ACTION_UP;
        // A release the detector did not consume, for example the end of a drag, makes the next
        // draw centre the selector on the period under it.
        if (!retVal && onUp) {
            onUpDetected = true;
            onScrollStarted = false;
            invalidate();
            return true;
        }

        return retVal;
    }

    private void invalidateRectFSelector(float newTop) {
        if (centralSelectorRectF != null) {
            centralSelectorRectF.offsetTo(centralSelectorRectF.left, newTop);
            invalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Same margins and area as initializeListOfPeriodsWithRectF, so the clamps below match the
        // laid-out rectangles.
        final int marginTop = (int) (DRAWING_AREA_MARGIN * getHeight());
        final int marginSide = (int) (DRAWING_AREA_MARGIN * getWidth());
        final int drawingAreaHeight = (int) (DRAWING_AREA_HEIGHT * getHeight());
        Pair<RectF, PricePeriod> lastPair = null;

        if (this.priceToDisplay != null && !this.priceToDisplay.isEmpty()) {

            // Reset each draw because drawHour receives this Paint and may change its colour.
            hourText.setColor(getResources().getColor(R.color.brownish_grey));

            // Retrieve and determine where the cursor is pointing to
            final int currentSelectedPosition = loadNextRectFPositionAndReturnCurrentSelectedOne(drawingAreaHeight);

            // Rebuilds the layout if the previous step cleared it, then enlarges the focused
            // period to the selector height.
            for (Pair<RectF, PricePeriod> pair : recomputePeriodRectSize(selectRectFHeight, nextFocusedItemPosition)) {
                if (pair != null && pair.first != null && pair.second != null) {
                    lastPair = pair;
                    rangePaint.setColor(PriceCalendarUiUtils.getRectangleColor(pair.second));
                    canvas.drawRect(pair.first, rangePaint);

                    // Draw the starting hour at the top of each rectangle,
                    // the ending hour of the last one is drawn below
                    PriceCalendarUiUtils.drawHour(canvas, pair.second.getStart(), marginSide, pair.first.top + hourHalfTextSizeInSp, hourText);

                }
            }

            // Draw the ending hour on the bottom of the last rectangle using the same method to draw the starting hour of each Rectangle
            if (lastPair != null && lastPair.first != null && lastPair.second != null) {
                PriceCalendarUiUtils.drawHour(canvas, lastPair.second.getEnd(), marginSide, lastPair.first.bottom + hourHalfTextSizeInSp, hourText);
            }

            // Ladder Drawn of the right side of the view
            drawLadder(canvas, marginTop, drawingAreaHeight);

            // Null right after displayPeriod until the loading step above creates it.
            if (centralSelectorRectF == null) {
                centralSelectorRectF = new RectF();
                centralSelectorRectF.set(0, 0, getWidth(), selectRectFHeight);
            }

            // The centralSelectorRectF will be bound to the top limit
            if (centralSelectorRectF.top < marginTop) {
                centralSelectorRectF.top = marginTop;
                centralSelectorRectF.bottom = selectRectFHeight + marginTop;
            }

            float lastRectBottom = (drawingAreaHeight + marginTop);
            if (lastPair != null && lastPair.first != null) {
                lastRectBottom = lastPair.first.bottom;
            }

            // Limit the centralSelectorRectF to the bottom limit
            if (centralSelectorRectF.bottom > lastRectBottom) {
                centralSelectorRectF.bottom = lastRectBottom;
                centralSelectorRectF.top = lastRectBottom - selectRectFHeight;
            }

            // currentSelectedPosition defaults to the focused index, so this index is always
            // within the list that was just laid out.
            Pair<RectF, PricePeriod> cursorPosition = plistWithSize.get(currentSelectedPosition);

            // Center the centralSelectorRectF on the selected period on first draw or after a touch release
            if ((isFirstDraw || onUpDetected) && cursorPosition != null && cursorPosition.first != null) {

                final float currentCenter = cursorPosition.first.top + ((cursorPosition.first.bottom - cursorPosition.first.top) / 2);
                centralSelectorRectF.top = currentCenter - halfSelectRectFHeight;
                centralSelectorRectF.bottom = currentCenter + halfSelectRectFHeight;

                isFirstDraw = false;
            }

            // Draws the centralSelectorRectF
            canvas.drawRect(centralSelectorRectF, paint);

            drawPeriodInformation(canvas, cursorPosition);

        }

        canvas.restore();
    }

    private void drawLadder(Canvas canvas, int marginTop, int drawingAreaHeight) {
        // Ticks are 4% of the view height apart and start a quarter of that below the top margin.
        // Long and short ticks alternate, and they stop at the end of the drawing area.
        final int ladderSpacing = (int) (LADDER_SPACING_FACTOR * (float) getHeight());
        float currentLadder = marginTop + (ladderSpacing / 4);
        boolean isBigLadder = true;
        while (currentLadder < (drawingAreaHeight + marginTop)) {
            if (isBigLadder) {
                canvas.drawLine(getWidth() * LADDER_BIG_SIZE,
                        currentLadder,
                        getWidth() * LADDER_END_MARGIN,
                        currentLadder,
                        lineWhitePaint);
            } else {
                canvas.drawLine(getWidth() * LADDER_SMALL_SIZE,
                        currentLadder,
                        getWidth() * LADDER_END_MARGIN,
                        currentLadder,
                        lineWhitePaint);
            }
            currentLadder += ladderSpacing;
            isBigLadder = !isBigLadder;
        }

        // Sets up the selector paint used later in onDraw. The alpha must come after setColor,
        // because setColor replaces it.
        paint.setColor(getResources().getColor(R.color.white));
        paint.setAlpha(SELECTOR_ALPHA);
    }

    /**
     * Returns the first period whose rectangle contains y, with both edges inclusive, or -1 if
     * none does.
     */
    private int getPositionForY(float y) {
        for (int i = 0; i < plistWithSize.size(); i++) {
            final Pair<RectF, PricePeriod> lPricePeriod = plistWithSize.get(i);
            if (lPricePeriod != null && lPricePeriod.first != null && y >= lPricePeriod.first.top && lPricePeriod.first.bottom >= y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Chooses the period to enlarge next and the one to show details for, from the selector's
     * position. If the focused period changes, it clears the layout so the next draw rebuilds it
     * around the new focus.
     */
    private int loadNextRectFPositionAndReturnCurrentSelectedOne(int drawingAreaHeight) {
        int currentSelected = nextFocusedItemPosition;
        if (plistWithSize == null) {
            // The first layout after displayPeriod. The selector is created here, and the later
            // clamps and first-draw centring in onDraw position it.
            plistWithSize = initializeListOfPeriodsWithRectF();
            nextFocusedItemPosition = Math.max(0, Math.min(nextFocusedItemPosition, plistWithSize.size() - 1));
            currentSelected = nextFocusedItemPosition;

            final Pair<RectF, PricePeriod> currentSelectedPair = plistWithSize.get(nextFocusedItemPosition);

            centralSelectorRectF = new RectF();
            if (currentSelectedPair != null && currentSelectedPair.first != null) {
                final float currentCenter = currentSelectedPair.first.bottom - currentSelectedPair.first.top;
                centralSelectorRectF.set(0,
                        currentCenter - halfSelectRectFHeight,
                        getWidth(),
                        currentCenter + halfSelectRectFHeight);
            }

        } else {
            final int previousFocusedItemPosition = nextFocusedItemPosition;
            int index = 0;
            if (centralSelectorRectF != null) {
                boolean searchOverLapping = true;
                boolean searchPeriodSelected = true;
                for (Pair<RectF, PricePeriod> pair : plistWithSize) {
                    if (pair.first != null) {
                        if (searchOverLapping && isOverlappingNextRectFToSelect(drawingAreaHeight, pair.first, centralSelectorRectF, index, plistWithSize.size())) {
                            nextFocusedItemPosition = index;
                            searchOverLapping = false;
                        }

                        if (searchPeriodSelected && isPeriodSelected(pair, centralSelectorRectF, index, plistWithSize.size())) {
                            currentSelected = index;
                            searchPeriodSelected = false;
                        }
                    }
                    index++;
                }
            }

            // Keeps the focus a valid index for priceToDisplay, so the get in
            // recomputePeriodRectSize stays in range.
            if (nextFocusedItemPosition < 0) {
                nextFocusedItemPosition = 0;
            }

            if (nextFocusedItemPosition > (priceToDisplay.size() - 1)) {
                nextFocusedItemPosition = priceToDisplay.size() - 1;
            }

            if (nextFocusedItemPosition != previousFocusedItemPosition) {
                // The current frame still uses the old layout. The relayout happens on the
                // following draw.
                plistWithSize = null;
            }
        }

        return currentSelected;
    }

    private void drawPeriodInformation(Canvas canvas, Pair<RectF, PricePeriod> cursorPosition) {
        if (cursorPosition != null && cursorPosition.first != null && cursorPosition.second != null) {
            final PricePeriod pricePeriod = cursorPosition.second;
            final Pricing pricing = pricePeriod.getPricing();
            if (pricing != null) {
                // Half the selector height. The baseline of the price line is set a third of the
                // 20sp size below the selector's centre.
                final float rectSelectCurrentCenter = (centralSelectorRectF.bottom - centralSelectorRectF.top) / 2;
                final float needleTop = centralSelectorRectF.top + rectSelectCurrentCenter + (centralMainTextSizeInSp / 3f);
                overlayText.setColor(PriceCalendarUiUtils.getRectangleColor(pricePeriod));


                /**** Print the price in kwh string ****/
                overlayText.setTextSize(centralMainTextSizeInSp);

                final String priceInKwh = getResources().getString(R.string.price_kwh, pricing.getCost());
                final float priceWidth = getWidth() * SELECT_START_WIDTH_MARGIN;
                canvas.drawText(priceInKwh, priceWidth, needleTop, overlayText);
                final Rect textBound = new Rect();
                overlayText.getTextBounds(priceInKwh, 0, priceInKwh.length(), textBound);

                // Horizontal centre of the price text. The hour and tariff lines are centred on
                // the same x.
                final float needleX = textBound.exactCenterX() + priceWidth;


                /**** Print the period hour ****/
                final String startHourStr = dateAsString(pricePeriod.getStart());
                final String endHourStr = dateAsString(pricePeriod.getEnd());

                String resultEndHourStr = endHourStr;
                // When the two times format the same, one minute is added to the start for the end
                // label, so the range does not read as zero length.
                if ((startHourStr != null && startHourStr.equalsIgnoreCase(endHourStr))) {
                    resultEndHourStr = dateAsString(pricePeriod.getStart().plusMinutes(MINUTES_TO_ADD_FOR_SAME_TIME_SLOT));
                }

                overlayText.setTextSize(centralOtherTextSizeInSp);
                final String hourFormat = String.format(getResources().getString(R.string.logpricing_hours_section),
                        startHourStr,
                        resultEndHourStr);
                final Rect hourBound = new Rect();
                overlayText.getTextBounds(hourFormat, 0, hourFormat.length(), hourBound);
                canvas.drawText(hourFormat,
                        needleX - hourBound.width() / 2f,
                        (centralSelectorRectF.top + centralOtherTextSizeInSp) + (centralOtherTextSizeInSp / 4),
                        overlayText);


                /**** Print the tariffId or the Range for instance 70A ****/
                final Rect tariffIdBound = new Rect();
                // Drawn at the 12sp size set for the hour line. Signal periods wrap the label in
                // the signal format.
                final String priceTariff = getLabelAsString(pricePeriod);
                overlayText.getTextBounds(priceTariff, 0, priceTariff.length(), tariffIdBound);
                canvas.drawText(priceTariff,
                        needleX - (tariffIdBound.width() / 2f),
                        centralSelectorRectF.bottom - centralOtherTextSizeInSp / 2,
                        overlayText);

                /*** We draw a line in the middle of the selector in order to know how the period is located and also the selected hour ***/
                canvas.drawLine(getWidth() * NEEDLE_PERCENT_WIDTH,
                        centralSelectorRectF.top + rectSelectCurrentCenter,
                        getWidth() * LADDER_END_MARGIN,
                        centralSelectorRectF.top + rectSelectCurrentCenter,
                        linePaint);
            }
        }

    }

    private String dateAsString(DateTime date) {
        return DateUtils.formatTimeToString(date, DateUtils.TimeFormatType.H24);
    }

    /**
     * Determine if the current period is currently selected by the selectorRectF
     *
     * @param pair         the current pair evaluated
     * @param selectorRectF the current selectorRectF
     * @param position     the current position in the List
     * @param listSize     the current size of the List
     */
    private boolean isPeriodSelected(Pair<RectF, PricePeriod> pair, RectF selectorRectF, int position, int listSize) {
        // A period is selected when the selector's centre is strictly inside it. The last period
        // is also selected once the selector's bottom reaches its bottom, since clamping can keep
        // the centre above it.
        final float selectorRectFCurrentCenter = selectorRectF.top + halfSelectRectFHeight;
        return (pair.first != null &&
                ((selectorRectFCurrentCenter > pair.first.top && selectorRectFCurrentCenter < pair.first.bottom) || (centralSelectorRectF.bottom >= pair.first.bottom && position == (listSize - 1))));
    }

    /**
     * @param rect1              is the next Rectangle Currently evaluated
     * @param selectorRect       the selectorRectF
     * @param position           the current position in the List
     * @param listSize           the current size of the List
     * @param drawingAreaHeight store the height of the drawable area
     */
    private boolean isOverlappingNextRectFToSelect(int drawingAreaHeight, RectF rect1, RectF selectorRect, int position, int listSize) {
        // The first period wins while the selector is at or above its top or its centre is above
        // its bottom. The last period wins once the selector's bottom passes its top. Otherwise
        // the selector's centre must lie within the period.
        final float selectorRectFCurrentCenter = selectorRect.top + halfSelectRectFHeight;
        if (position == 0 && (selectorRect.top <= rect1.top || selectorRectFCurrentCenter < rect1.bottom)) {
            return true;
        }

        if (selectorRect.bottom >= rect1.top && position == (listSize - 1)) {
            return true;
        }

        return selectorRectFCurrentCenter >= rect1.top &&
                selectorRectFCurrentCenter <= rect1.bottom &&
                selectorRect.bottom <= drawingAreaHeight;
    }

    /**
     * Lays the periods out top to bottom in proportion to their share of the day. Each rectangle
     * is at least 1/24 of the drawing area, and the height this adds is taken back from the larger
     * rectangles.
     */
    private List<Pair<RectF, PricePeriod>> initializeListOfPeriodsWithRectF() {
        // Determines where an item should be rendered regarding to its percentage and the height of the draw area
        float heightPosition = 0;

        final int marginTop = (int) (DRAWING_AREA_MARGIN * getHeight());
        final int marginSide = (int) (DRAWING_AREA_MARGIN * getWidth());

        heightPosition = marginTop;

        final int priceRectWidth = (int) (RECT_DRAWING_WIDTH * getWidth());

        final int drawingAreaHeight = (int) (DRAWING_AREA_HEIGHT * getHeight());

        /*
         * We defined a height for each period rect which cover a period of 1 hour in order to not overlap
         * when don't adjust anything.
         */
        final int defaultRectHeight = drawingAreaHeight / MAX_NUMBER_OF_SLOT;

        float missingHeight = 0;
        List<Pair<RectF, PricePeriod>> list = new ArrayList<>();
        List<Integer> lock = new ArrayList<>();
        int currentIndex = 0;

        for (PricePeriod pricePeriod : priceToDisplay) {
            if (pricePeriod != null) {
                // Left edge of the rectangle band. The difference from the full width, marginSide
                // plus priceRectWidth, is passed to getRectangleLeft as its base width.
                final float startWidth = getWidth() - marginSide - priceRectWidth;
                final float endWidth = getWidth();

                // Compute the bottom thanks to the percentage of the day covered by the period
                float bottom = heightPosition + getPercentageForPricePeriod(pricePeriod) * drawingAreaHeight;

                final float height = bottom - heightPosition;

                if (height < defaultRectHeight) {
                    missingHeight += defaultRectHeight - height ;
                    bottom = heightPosition + defaultRectHeight;
                    // Rectangles at the minimum are locked and never shrink in the redistribution.
                    lock.add(currentIndex);
                }

                Pair<RectF, PricePeriod> pair = Pair.create(
                        new RectF(
                                getRectangleLeft(pricePeriod, (int) (getWidth() - startWidth)),
                                heightPosition,
                                endWidth,
                                bottom),
                        pricePeriod);
                list.add(pair);
                // Each rectangle starts at the previous bottom, so they stay contiguous.
                heightPosition = bottom;

            }
            currentIndex++;
        }

        // Each pass takes an equal share of the missing height from every unlocked rectangle. A
        // rectangle that would fall to the minimum or below is set to the minimum and locked
        // instead. The loop ends when nothing is missing, everything is locked, or the share is
        // not positive.
        while (missingHeight > 0 && lock.size() != list.size()) {
            final int totalElementWithoutLock = priceToDisplay.size() - lock.size();
            if (totalElementWithoutLock <= 0) {
                break;
            }

            final float heightPortionToRemove = missingHeight / totalElementWithoutLock;
            if (heightPortionToRemove <= 0) {
                break;
            }

            float previousBottom = -1;
            int index = 0;
            for (Pair<RectF, PricePeriod> pair : list) {
                if (pair != null && pair.first != null) {
                    final float itemHeight = pair.first.bottom - pair.first.top;
                    if (previousBottom > 0) {
                        // Restacks each rectangle under the previous one, because heights above it
                        // may have changed.
                        pair.first.top = previousBottom;
                    }

                    if (!lock.contains(index)) {
                        float newHeight = itemHeight - heightPortionToRemove;
                        if (newHeight > defaultRectHeight) {
                            pair.first.bottom = pair.first.top + newHeight ;
                            missingHeight -= heightPortionToRemove;
                        } else {
                            lock.add(index);
                            newHeight = defaultRectHeight;
                            pair.first.bottom = pair.first.top + newHeight;
                        }
                    }else{
                        pair.first.bottom = pair.first.top + defaultRectHeight;
                    }

                    previousBottom = pair.first.bottom;
                    index++;

                }

            }
        }

        return list;
    }

    /**
     * Recompute the RectF Size regarding to the selectRectFHeight to prevent overlapping.
     *
     * @param selectRectFHeight is the Height of the selector
     * @param index             is the index of the element to keep the same size
     */
    private List<Pair<RectF, PricePeriod>> recomputePeriodRectSize(int selectRectFHeight, int index) {

        if (plistWithSize == null) {
            plistWithSize = initializeListOfPeriodsWithRectF();
        }

        final Pair<RectF, PricePeriod> currentItem = plistWithSize.get(index);
        if (currentItem.first != null) {

            if (selectRectFHeight > currentItem.first.bottom - currentItem.first.top) {
                final float totalHeight = selectRectFHeight -
                        (currentItem.first.bottom - currentItem.first.top);

                boolean keepTop = true;
                boolean currentItemFound = false;


                int totalHeightWithSelectedItem = 0;
                for (Pair<RectF, PricePeriod> pair : plistWithSize) {
                    if (pair.first != null) {
                        if (selectRectFHeight < pair.first.bottom - pair.first.top) {
                            totalHeightWithSelectedItem++;
                        }

                    }
                }

                // Example: with a 74 px selector, a 39 px focused period and two taller
                // rectangles, 35 px is needed, so each taller rectangle gives 17.5 px.
                float heightPortion = totalHeight / (float) plistWithSize.size();

                if (totalHeightWithSelectedItem > 0) {
                    heightPortion = totalHeight / totalHeightWithSelectedItem;
                }

                Pair<RectF, PricePeriod> previousPair = null;
                int currentIndex = 0;
                for (Pair<RectF, PricePeriod> pair : plistWithSize) {
                    if (pair != null && pair.first != null) {
                        boolean searchIndex = !currentItemFound && index == currentIndex;
                        if (searchIndex) {
                            currentItemFound = true;
                        }

                        if (!searchIndex) {
                            if (keepTop) {
                                // Here we decrease the bottom to compensate the top increase below
                                if (totalHeightWithSelectedItem > 0) {
                                    if (selectRectFHeight < (pair.first.bottom - pair.first.top)) {
                                        pair.first.bottom -= heightPortion;
                                    }

                                } else {
                                    pair.first.bottom -= heightPortion;
                                }
                            } else {
                                // Here we increase the top in order to compensate the previous bottom decrease
                                if (totalHeightWithSelectedItem > 0) {
                                    if (selectRectFHeight < (pair.first.bottom - pair.first.top)) {
                                        pair.first.top += heightPortion;
                                    }

                                } else {
                                    pair.first.top += heightPortion;
                                }

                            }
                        } else {
                            pair.first.bottom += totalHeight;
                            keepTop = false; // Top should not be modified
                        }

                        // Here we should set the top according to the previous pair
                        if (previousPair != null && previousPair.first != null) {
                            final float height = pair.first.bottom - pair.first.top;
                            pair.first.top = previousPair.first.bottom; // TOP should be the Bottom of previous item
                            pair.first.bottom = pair.first.top + height; // We keep the same height but we define the new bottom
                        }
                        currentIndex++;
                        previousPair = pair;
                    }

                }
            }
        }

        return plistWithSize;
    }

    /**
     * Compute a percentage for a period regarding to the full day of +24:00 hours
     */
    private float getPercentageForPricePeriod(PricePeriod period) {
        // Share of a 24-hour day from the times of day. A 2-hour period gives 7 200 000 / 86 400
        // 000 ≈ 0.083. An end at midnight (or at the start: the whole day) closes the day.
        int end = period.getEnd().getMillisOfDay();
        int start = period.getStart().getMillisOfDay();
        return ((end > start ? end : end + FULL_DAY__MILLIS) - start) / FULL_DAY__MILLIS;
    }

    private static final float FULL_DAY__MILLIS = 8.64E7f;

    /**
     * Determines if a given hour is within the given period
     *
     * @return true if it is, false otherwise
     */
    private boolean isInRange(PricePeriod pricePeriod, DateTime dateTime) {
        // Compares only the minute of the day, with both ends inclusive, so a time on a shared
        // boundary matches the earlier period.
        return (this.priceToDisplay != null
                && dateTime != null
                && pricePeriod != null
                && (dateTime.getMinuteOfDay()) >= (pricePeriod.getStart().getMinuteOfDay())
                && (dateTime.getMinuteOfDay()) <= (pricePeriod.getEnd().getMinuteOfDay() == 0 ? 24 * 60 : pricePeriod.getEnd().getMinuteOfDay()));
    }

    /**
     * Resets the layout and the selector, and focuses the first period that contains the current
     * time in Europe/Paris. If none does, the previous focus index is kept and then clamped at
     * draw time.
     */
    public void displayPeriod(List<PricePeriod> pricePeriodList) {
        priceToDisplay = pricePeriodList;
        centralSelectorRectF = null;
        plistWithSize = null;
        isFirstDraw = true;

        if (pricePeriodList != null) {
            int position = 0;
            for (PricePeriod period : pricePeriodList) {
                if (isInRange(period, new DateTime(DateTimeZone.forID("Europe/Paris")))) {
                    nextFocusedItemPosition = position;
                    break;
                }
                position++;
            }
        }
        invalidate();
    }

    /*
    * Rectangle Painting method to set the dimension left of our super Rectangle according to the type of price (Base,HC)
    */
    private float getRectangleLeft(PricePeriod pricePeriod, int width) {
        // Example: a 1080 px width gives a base of 32 + 486 = 518. The minimum offset is 207, so
        // HC and BASE start at 725, SIGNAL_LOW at about 828, HSC at 828 and SIGNAL_HIGH at about
        // 414.
        int defaultLeft = (int) (PRICE_RECT_SIZE_MIN_FACTOR * (float) width);

        switch (PriceCalendarUiUtils.getPriceTypeForPeriod(pricePeriod)) {
            // We increment the left by the percentage of the total width to get the new left
            case HC:
            case BASE:
                return width + defaultLeft;
            case SIGNAL_LOW:
                return (float) (width + defaultLeft + defaultLeft * SIGNAL_PRICE_RECTANGLE_FACTOR);
            case HSC:
                return width + (int) (PRICE_RECT_SIZE_MAX_FACTOR * (float) width);
            case SIGNAL_HIGH:
                return (float) (width - defaultLeft * SIGNAL_PRICE_RECTANGLE_FACTOR);
            default:
                return width;
        }
    }

    private String getLabelAsString(PricePeriod pricePeriod) {
        final String tariffRange = PriceUtils.getLabelForPriceCode(pricePeriod.getPricing().getCode(), getContext());
        switch (PriceCalendarUiUtils.getPriceTypeForPeriod(pricePeriod)) {
            case SIGNAL_LOW:
            case SIGNAL_HIGH:
                return getResources().getString(R.string.signal_price_tariff_label, tariffRange);

            case HC:
            case BASE:
            case HSC:
            default:
                return tariffRange;

        }
    }


}
