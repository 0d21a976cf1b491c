/*
 * Collects period slices for one pie chart. Each added period becomes a PieSlice weighted by end
 * minus start, the weights are summed into totalTimeValue, and the slice with the highest energy
 * consumed is tracked.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PieData {
        public String date;
        double totalTimeValue = 0;
        public final List<PieSlice> pieSlices = new ArrayList<>();
        public PieSlice biggestConsumptionPieSlice = null;

        public void add(UsageDecompositionPeriod usageDecompositionPeriod) {
            // The date comes from the first period added; later periods do not change it.
            if (TextUtils.isNullOrEmpty(date)) {
                date = DateUtils.formatDateToString(usageDecompositionPeriod.start);
            }

            int minutesOfDay = (int)(usageDecompositionPeriod.end - usageDecompositionPeriod.start);
            PieSlice slice = new PieSlice(usageDecompositionPeriod, minutesOfDay);
            pieSlices.add(slice);
            totalTimeValue += minutesOfDay;

            // Strict greater-than keeps the earlier slice on ties.
            if (biggestConsumptionPieSlice == null || usageDecompositionPeriod.energyConsumedTotal > biggestConsumptionPieSlice.consumption)
                biggestConsumptionPieSlice = slice;
        }
    }
