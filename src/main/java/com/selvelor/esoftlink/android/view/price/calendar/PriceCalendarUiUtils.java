/*
 * Chooses display colors for price periods and draws hour labels on a canvas for the price
 * calendar. getRectangleColor prefers the pricing's own color string and otherwise falls back on
 * the price type from getPriceTypeForPeriod.
 */
package com.selvelor.esoftlink.android.view.price.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;

import org.joda.time.DateTime;

public class PriceCalendarUiUtils {
    public static int getRectangleColor(PricePeriod pricePeriod) {
        if (pricePeriod != null && pricePeriod.getPricing() != null
                && !TextUtils.isEmpty(pricePeriod.getPricing().getColor())) {
            // An unparseable color string gets the same fallback as HC and BASE, not the color of
            // its price type.
            try {
                return Color.parseColor(pricePeriod.getPricing().getColor());
            } catch (Exception e) {
                return Color.parseColor("#4b96d1");
            }
        }

        // Reached when the period, its pricing or its color is missing or empty; a null period or
        // pricing maps to NONE and so to light gray.
        switch (getPriceTypeForPeriod(pricePeriod)) {
            case HP:
                return Color.parseColor("#e10532");
            case HSC:
                return Color.parseColor("#02dfa9");
            case HC:
            case BASE:
                return Color.parseColor("#4b96d1");
            case NONE:
            default:
                return Color.LTGRAY;
        }
    }

    /**
     * Get the Price Type of a Period
     *
     * @param period The period we want to know its price type
     * @return Price Type of a Period
     */
    public static Constants.PriceType getPriceTypeForPeriod(PricePeriod period) {
        if (period != null && period.getPricing() != null) {
            return PriceUtils.getPriceTypeForPriceCode(period.getPricing().getCode());
        } else {
            return Constants.PriceType.NONE;
        }
    }

    public static void drawHour(Canvas canvas, DateTime hour, float startX, float posY, Paint textHourPaint) {
        // Replaces the colon with h, so a formatted 14:30 becomes 14h30.
        String formattedHour = DateUtils.formatTimeToString(hour, DateUtils.TimeFormatType.H24)
                .replace(":", "h");

        canvas.drawText(formattedHour, startX, posY, textHourPaint);
    }
}
