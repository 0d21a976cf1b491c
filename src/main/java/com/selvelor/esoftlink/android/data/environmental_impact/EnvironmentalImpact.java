/*
 * Carries a CO2 figure, an impact score, a status level and the date these apply to, as read from
 * the environmental impact reply.
 */
package com.selvelor.esoftlink.android.data.environmental_impact;

import java.util.Date;

public class EnvironmentalImpact {
    /**
     * Gson's default enum mapping reads these by name, so a status string outside these four
     * leaves status null, not UNKNOWN.
     */
    public enum Status {
        LOW,
        HIGH,
        LIMIT,
        UNKNOWN
    }

    public float co2;
    public int impact;
    public Status status;
    public Date period;

    @Override
    public String toString() {
        return "EnvironmentalImpact{" +
                "co2=" + co2 +
                ", impact=" + impact +
                ", status=" + status +
                ", period=" + period +
                '}';
    }
}
