/*
 * Draws a strip of price periods. displayPeriod stores the list, a current index and a fraction,
 * then invalidates the view. onDraw then draws one coloured bar per period with its start hour
 * below it, the last period's end hour at the right, and a vertical line for the current time. Bar
 * colour comes from PriceCalendarUiUtils and bar top from getRectangleTop, while all bars share
 * one bottom edge. Nothing is drawn until a list has been given.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarUiUtils;

import java.util.List;

public class PriceCalendarExpertView extends View {

    private static final float RATIO_SIGNAL_PRICE = 0.75f;

    private final Paint rangePaint = new Paint();
    private final Paint hourLine;
    private final Paint hourText;

    private List<PricePeriod> priceToDisplay;
    private int currentItemPositionInList;
    private float percent;

    public PriceCalendarExpertView(Context context) {
        this(context, null);
    }

    public PriceCalendarExpertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceCalendarExpertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rangePaint.setDither(true);
        rangePaint.setAntiAlias(true);

        hourLine = new Paint();
        hourLine.setDither(true);
        hourLine.setAntiAlias(true);
        hourLine.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
        hourLine.setColor(getResources().getColor(R.color.brownish_grey));

        hourText = new Paint();
        hourText.setDither(true);
        hourText.setAntiAlias(true);
        hourText.setColor(getResources().getColor(R.color.brownish_grey));
        hourText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics()));

        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        priceToDisplay = null;
        currentItemPositionInList = -1;
        percent = -1.0f;
    }

    public void displayPeriod(List<PricePeriod> priceList, int currentItemPositionInList, float percent) {
        this.priceToDisplay = priceList;
        this.currentItemPositionInList = currentItemPositionInList;
        this.percent = percent;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // For a 400 x 200 px view, bars are 50 px tall and shifted 20 px right, with a top margin
        // of (200 - 50) * 0.62 = 93. All bars therefore end at y = 143, and hour labels sit at 50
        // * 1.35 + 93 = 160.5.
        int rectangleHeight = (int) (getHeight() * 0.25f);
        int rectangleMargin = (int) (getWidth() * 0.05);
        int rectangleRectTopMarginY = (int) ((getHeight() - rectangleHeight) * 0.62f);
        float hourYPosition = (float) ((rectangleHeight * 1.35) + rectangleRectTopMarginY);
        if(priceToDisplay != null){
            // With 6 periods, the 360 px left after the 10% padding gives slots of (int) (360 / 6)
            // = 60 px.
            int unit = (int) ((getWidth() * 0.9) / priceToDisplay.size());
            int i;
            int size = priceToDisplay.size();
            for (i = 0; i < size; i++) {
                PricePeriod currentSlot = priceToDisplay.get(i);
                // A null period is skipped but still keeps its slot, since x is computed from i.
                if(currentSlot == null){
                    continue;
                }
                int left = (unit * i);
                //Draw rectangle.
                rangePaint.setColor(PriceCalendarUiUtils.getRectangleColor(currentSlot));
                canvas.drawRect(left + rectangleMargin, getRectangleTop(currentSlot, rectangleRectTopMarginY, rectangleHeight), (unit * (i + 1)) + rectangleMargin, rectangleRectTopMarginY + rectangleHeight, rangePaint);
                //Draw hour bottom.
                PriceCalendarUiUtils.drawHour(canvas, currentSlot.getStart(), left, hourYPosition, hourText);
            }

            // After the loop i equals size, so the last end hour sits at 6 * 60 - 20 * 0.66 =
            // 346.8 px. The size check keeps an empty list from reading index -1.
            if(size - 1 >= 0 && priceToDisplay.get(size - 1) != null){
                PricePeriod lastSlot = priceToDisplay.get(size - 1);
                PriceCalendarUiUtils.drawHour(canvas, lastSlot.getEnd(), (unit * i) - (rectangleMargin * 0.66f), hourYPosition, hourText);
            }
            //Draw current hour line
            float xPosition = ((unit*percent) + rectangleMargin) + (currentItemPositionInList*unit);
            canvas.drawLine(xPosition , rectangleHeight*0.80f, xPosition , rectangleHeight + rectangleRectTopMarginY, hourLine);
        }
        canvas.restore();
    }

    /**
     * Tops are measured up from the common bottom. With margin 93 and height 50, correctHeight is
     * 41 and correctSignalLowHeight is 61. So BASE and HC give 143 - 61 = 82, HSC gives 102,
     * SIGNAL_LOW gives 143 - 30.75 = 112.25, SIGNAL_HIGH gives 37.5, and any other type gives 50.
     */
    private float getRectangleTop(PricePeriod currentSlot, int rectangleRectTopMarginY, int rectangleHeight) {
        int correctHeight = (int) ((rectangleRectTopMarginY) * 0.45f);
        int correctSignalLowHeight = (int) ((rectangleRectTopMarginY) * 0.66f);
        float top = 0;
        switch (PriceCalendarUiUtils.getPriceTypeForPeriod(currentSlot)) {
            case BASE:
            case HC:
                top = (rectangleHeight + rectangleRectTopMarginY) - correctSignalLowHeight;
                break;
            case HSC:
                top = (rectangleHeight + rectangleRectTopMarginY) - correctHeight;
                break;
            case SIGNAL_LOW:
                top = (rectangleHeight + rectangleRectTopMarginY) - (correctHeight * 0.75f);
                break;
            case SIGNAL_HIGH:
                top = rectangleHeight *0.75f;
                break;
            default:
                top = rectangleHeight;
        }
        return top;
    }

}
