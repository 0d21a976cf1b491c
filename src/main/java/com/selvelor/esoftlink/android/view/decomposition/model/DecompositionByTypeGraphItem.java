/*
 * Plain mutable data for a graph split by period type: a last and a clicked selection, each
 * holding a timestamp and a list of per-type entries with a value and a colour string. The
 * toString methods render every field for reading, with nested objects and lists formatted through
 * their own toString.
 */
package com.selvelor.esoftlink.android.view.decomposition.model;

import androidx.annotation.NonNull;

import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;

import java.util.List;

public class DecompositionByTypeGraphItem {

    public DecompositionSelectedValue lastValue;
    public DecompositionSelectedValue clickedValue;

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DecompositionByTypeGraphItem{");
        sb.append("lastValue=").append(lastValue);
        sb.append(", clickedValue=").append(clickedValue);
        sb.append('}');
        return sb.toString();
    }

    /**
     * PeriodGraphItem.configure hands periodColor to Color.parseColor, so it must be a colour
     * string that method accepts, such as "#FF8800", or configure throws.
     */
    public static class DecompositionByTypeObject {
        public UsageDecompositionPeriod.PeriodType name;
        public float value;
        public String periodColor;

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DecompositionByTypeObject{");
            sb.append("name=").append(name);
            sb.append(", value=").append(value);
            sb.append(", periodColor='").append(periodColor).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public static class DecompositionSelectedValue {
        public List<DecompositionByTypeObject> periods;
        public long time;

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DecompositionSelectedValue{");
            sb.append("periods=").append(periods);
            sb.append(", time=").append(time);
            sb.append('}');
            return sb.toString();
        }
    }
}
