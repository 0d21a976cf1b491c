/*
 * Turns float percentages into integers that add up to 100 where possible, and offers plain
 * percentage and relative-change helpers.
 */
package com.selvelor.esoftlink.android.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PercentUtils {

    /**
     * Truncates each value, then gives one missing point each to the largest positive values, each
     * index at most once. For example, [33.3, 33.3, 33.4] truncates to 99 in total, so index 2
     * gets the point: [33, 33, 34]. A sum already over 100 is left unchanged.
     */
    public static List<AtomicInteger> computePercentagesWithSumEqualsTo100(List<Float> allPercentages) {
        List<AtomicInteger> resultInteger = new ArrayList<>();
        for (Float value : allPercentages) {
            resultInteger.add(new AtomicInteger(value.intValue()));
        }
        //diff to 100%
        int diffTo100 = 100 - PercentUtils.sum(resultInteger);
        List<Integer> idFound = new ArrayList<>();
        while (diffTo100 > 0) {
            int idxMax = maxIndex(allPercentages, idFound);
            if (idxMax == -1) {
                break;
            }
            resultInteger.get(idxMax).incrementAndGet();
            idFound.add(idxMax);
            diffTo100 -=1;
        }
        return resultInteger;
    }

    private static int maxIndex(List<Float> arrays, List<Integer> idsIgnored) {

        int idx = -1;
        Float max = null;

        for (int i = 0; i < arrays.size(); i++) {
            float current = arrays.get(i);
            // Strict > keeps the earliest index when values tie.
            if (current > 0.f && !idsIgnored.contains(i) && (max == null || current > max.floatValue())) {
                max = arrays.get(i);
                idx = i;
            }
        }

        return idx;
    }

    private static int sum(List<AtomicInteger> values) {
        int sum = 0;
        for (AtomicInteger value : values) {
            sum += value != null ? value.get() : 0;
        }
        return sum;
    }


    public static int getComparisonPercentage(float current, float old) {
        // Truncated toward zero: current 120 and old 100 give 20.
        return (int) (((current - old) / old) * 100.f);
    }

    public static float getPercentage(float value, float totalValue) {
        float percentValue = 0;
        if (totalValue > 0) {
            percentValue = (value * 100) / totalValue;
        }
        return percentValue;
    }

    /**
     * Unlike getPercentage, a negative total is accepted; value * 100f is computed in float, so
     * percent(1, 3) is about 33.33.
     */
    public static float percent(int value, int totalValue) {
        float percentValue = 0;
        if (totalValue != 0) {
            percentValue = (value * 100f) / totalValue;
        }
        return percentValue;
    }
}
