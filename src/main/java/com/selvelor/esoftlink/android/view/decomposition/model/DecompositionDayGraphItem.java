/*
 * Plain mutable data for a day graph: a last and a clicked selection, each a single period
 * carrying its type, start and end times, energy and price totals and a colour string, with
 * toString output listing every field.
 */
package com.selvelor.esoftlink.android.view.decomposition.model;

import androidx.annotation.NonNull;

import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;

public class DecompositionDayGraphItem {

    /**
     * Both selections stay null until a caller assigns them; toString then prints "null" for each.
     */
    public DecompositionPeriodObject lastValue;
    public DecompositionPeriodObject clickedValue;

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DecompositionDayGraphItem{");
        sb.append("lastValue=").append(lastValue);
        sb.append(", clickedValue=").append(clickedValue);
        sb.append('}');
        return sb.toString();
    }

    public static class DecompositionPeriodObject {
        public UsageDecompositionPeriod.PeriodType name;
        public long start;
        public long end;
        public float energyConsumedTotal;
        public float totalPrice;
        public String periodColor;

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DecompositionPeriodObject{");
            sb.append("name=").append(name);
            sb.append(", start=").append(start);
            sb.append(", end=").append(end);
            sb.append(", energyConsumedTotal=").append(energyConsumedTotal);
            sb.append(", totalPrice=").append(totalPrice);
            // Quotes around periodColor make an empty or spaced colour string visible in the
            // output.
            sb.append(", periodColor='").append(periodColor).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
