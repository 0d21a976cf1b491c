/*
 * Describes one named period of a usage breakdown: its start and end, the energy it consumed, its
 * price and its display color. Every field is marked @Expose, so the whole period survives a Gson
 * that keeps only exposed fields. toString quotes the name and the color.
 */
package com.selvelor.esoftlink.android.data.decomposition;

import com.google.gson.annotations.Expose;

public class UsageDecompositionPeriod {

    /**
     * Gson's default enum mapping matches a JSON string to the constant with exactly this
     * spelling, case included. Any other string leaves name null.
     */
    public enum PeriodType {
        earlyNight,
        breakfast,
        morning,
        lunch,
        afternoon,
        diner,
        evening,
        lateNight
    }

    @Expose public PeriodType name;
    @Expose public long start;
    @Expose public long end;
    @Expose public float energyConsumedTotal;
    @Expose public float totalPrice;
    @Expose public String periodColor;

    @Override
    public String toString() {
        return "UsageDecompositionPeriod{" +
                "name='" + name + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", energyConsumedTotal=" + energyConsumedTotal +
                ", totalPrice=" + totalPrice +
                ", periodColor='" + periodColor + '\'' +
                '}';
    }
}
