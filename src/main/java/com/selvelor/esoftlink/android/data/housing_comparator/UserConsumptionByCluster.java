/*
 * Holds the user's consumption compared with their cluster's for the last day, week, month and
 * year. Each period is a PeriodConsumption, which PeriodConsumptionDeserializer reads in one of
 * two ways: an object is read with the reply's date format, and an array is kept as an error text.
 * The deserializer only takes effect once it is registered on a GsonBuilder, as the housing
 * comparator adapter does.
 */
package com.selvelor.esoftlink.android.data.housing_comparator;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.util.Date;

public class UserConsumptionByCluster {

    public static class PeriodConsumption {

        public float userConsumption;
        public float clusterConsumption;
        /**
         * These two values are boxed, unlike the plain consumptions, so they stay null when the
         * reply leaves them out and in any error period.
         */
        public Float userConsumptionSurface;
        public Float clusterConsumptionSurface;
        public int clusterSize;
        public String cluster;

        public Date startPeriod;
        public Date endPeriod;

        public String error;

        @Override
        public String toString() {
            return "PeriodConsumption{" +
                    "userConsumption=" + userConsumption +
                    ", clusterConsumption=" + clusterConsumption +
                    ", userConsumptionSurface=" + userConsumptionSurface +
                    ", clusterConsumptionSurface=" + clusterConsumptionSurface +
                    ", clusterSize=" + clusterSize +
                    ", cluster='" + cluster + '\'' +
                    ", startPeriod=" + startPeriod +
                    ", endPeriod=" + endPeriod +
                    ", error='" + error + '\'' +
                    '}';
        }
    }

    // An array in place of a period object carries an error message
    public static final JsonDeserializer<PeriodConsumption> PeriodConsumptionDeserializer = (json, typeOfT, context) -> {
        if (json.isJsonArray()) {
            // An error period leaves every number at zero and the boxed values and dates null.
            // Only the error field tells it apart from a real period.
            PeriodConsumption periodConsumption = new PeriodConsumption();
            // A one-element array is unwrapped, because JsonArray.getAsString returns its single
            // element as a string: ["x"] gives x. Any other size keeps the array's JSON text, so
            // [] gives [] and ["a","b"] gives ["a","b"].
            periodConsumption.error = json.getAsJsonArray().size() == 1 ? json.getAsString() : json.toString();
            return periodConsumption;
        } else {
            // A Gson without this deserializer, so that it is not called again on the same element,
            // reads the dates in the replies' form.
            return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(json, PeriodConsumption.class);
        }
    };

    /**
     * Each field stays null when the reply has no key for that period.
     */
    public PeriodConsumption lastDay;
    public PeriodConsumption lastWeek;
    public PeriodConsumption lastMonth;
    public PeriodConsumption lastYear;

    @Override
    public String toString() {
        return "UserConsumptionByCluster{" +
                "lastDay=" + lastDay +
                ", lastWeek=" + lastWeek +
                ", lastMonth=" + lastMonth +
                ", lastYear=" + lastYear +
                '}';
    }
}
