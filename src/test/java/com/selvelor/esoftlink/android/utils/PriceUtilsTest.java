/*
 * Checks that getPriceForTime picks the period covering a time of day, where an end at hour 0
 * means midnight and 0 to 0 means the whole day.
 */
package com.selvelor.esoftlink.android.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selvelor.esoftlink.android.entity.PricePeriod;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.Arrays;

public class PriceUtilsTest {

    /**
     * Every period is built on the same fixed day, yet the query below uses another date, so
     * matching here goes by time of day only.
     */
    private static PricePeriod period(int fromHour, int toHour) {
        PricePeriod period = new PricePeriod();
        period.setStart(new DateTime(2020, 1, 1, fromHour, 0));
        period.setEnd(new DateTime(2020, 1, 1, toHour, 0));
        return period;
    }

    @Test
    public void thePriceInForceLateInTheEveningIsThePeriodEndingAtMidnightOrTheWholeDays() {
        DateTime lateEvening = new DateTime(2026, 12, 14, 23, 30);
        PricePeriod day = period(6, 22);
        PricePeriod evening = period(22, 0);
        // 23:30 is past the 6 to 22 period but inside 22 to midnight.
        assertSame(evening, PriceUtils.getPriceForTime(Arrays.asList(day, evening), lateEvening));
        PricePeriod wholeDay = period(0, 0);
        assertSame(wholeDay, PriceUtils.getPriceForTime(Arrays.asList(wholeDay), lateEvening));
        // No period covers 23:30, so the method gives null.
        assertNull(PriceUtils.getPriceForTime(Arrays.asList(day), lateEvening));
    }
}
