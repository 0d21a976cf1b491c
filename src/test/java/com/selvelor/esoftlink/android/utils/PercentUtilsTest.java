/*
 * Checks that PercentUtils turns float shares into whole percentages and hands the rounding loss
 * to the biggest shares.
 */
package com.selvelor.esoftlink.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PercentUtilsTest {

    /**
     * Unwraps the AtomicIntegers so the result can be compared with a plain list by equals.
     */
    private static List<Integer> shares(Float... values) {
        List<Integer> out = new ArrayList<>();
        for (AtomicInteger v : PercentUtils.computePercentagesWithSumEqualsTo100(Arrays.asList(values))) {
            out.add(v.get());
        }
        return out;
    }

    @Test
    public void missingPointsGoToTheLargestPositiveShares() {
        // Each share rounds down to 33, which sums to 99; the one missing point goes to 33.4, the
        // largest.
        assertEquals(Arrays.asList(33, 33, 34), shares(33.3f, 33.3f, 33.4f));
        // each share takes at most one point; zero shares take none
        assertEquals(Arrays.asList(0, 50, 49), shares(0f, 49.5f, 48.5f));
    }
}
