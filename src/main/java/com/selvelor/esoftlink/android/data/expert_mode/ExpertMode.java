/*
 * Holds the expert-mode home figures: an environmental impact score and level, a predicted
 * consumption, and consumption, price and CO2 for the current day, the past day and the current
 * month. All three periods share the PeriodDescription shape.
 */
package com.selvelor.esoftlink.android.data.expert_mode;

public class ExpertMode {
    public int envImpact;
    public int envImpactLevel;
    public float predictedConsumption;
    public PeriodDescription currentDay;
    public PeriodDescription pastDay;
    public PeriodDescription currentMonth;

    @Override
    public String toString() {
        return "ExpertMode{" +
                "envImpact=" + envImpact +
                ", envImpactLevel=" + envImpactLevel +
                ", predictedConsumption=" + predictedConsumption +
                ", currentDay=" + currentDay +
                ", pastDay=" + pastDay +
                ", currentMonth=" + currentMonth +
                '}';
    }

    /**
     * PeriodDescription is an inner class, not a static one, so code outside ExpertMode can only
     * create it through an ExpertMode instance. Consumption and CO2 are whole numbers, while price
     * is a float.
     */
    public class PeriodDescription {
        public int consumption;
        public float price;
        public int co2;

        @Override
        public String toString() {
            return "PeriodDescription{" +
                    "consumption=" + consumption +
                    ", price=" + price +
                    ", co2=" + co2 +
                    '}';
        }
    }
}
