/*
 * Turns the chart's JSON event into one DetailedData record for a consumption-change point,
 * preferring the clicked point over the last point. parseJson fills the record field by field and
 * resets each absent or JSON-null field to null. When neither point is present it sets the record
 * to null, and hasValue and getData read that shared field. The same DetailedData instance is
 * reused across calls while it exists, so a reference kept from getData changes on the next parse.
 */
package com.selvelor.esoftlink.android.view.graph.json;

import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionChangesGraphJsonParsing {

    private final String JSON_SELECTED_VALUE = "clickedValue";
    private final String JSON_LAST_VALUE = "lastValue";

    private final String JSON_TIME_VALUE = "time";
    private final String JSON_OLD_TIME_VALUE = "oldTime";

    private final String JSON_COLOR_VALUE = "color";
    private final String JSON_CONSUMPTION_VALUE = "consumption";
    private final String JSON_IS_COMPLETED_VALUE = "isCompleted";
    private final String JSON_CONSUMPTION_PERCENTAGE_VALUE = "consumptionPercentage";

    /**
     * Starts non-null, so getData returns a record before any parse; it becomes null only when a
     * parse finds no point.
     */
    private DetailedData data = new DetailedData();

    public void parseJson(JSONObject json) {
        try {
            // A previous parse with no point leaves data null, so it is rebuilt here before the
            // setters below run.
            if (data == null) {
                data = new DetailedData();
            }

            JSONObject currentJsonData;
            // A clicked point wins even when lastValue is also present; isSelectedValue records
            // which one was used.
            if (json.has(JSON_SELECTED_VALUE) && !json.isNull(JSON_SELECTED_VALUE)) {
                currentJsonData = json.getJSONObject(JSON_SELECTED_VALUE);
                data.setIsSelectedValue(true);
            } else if (json.has(JSON_LAST_VALUE) && !json.isNull(JSON_LAST_VALUE)) {
                currentJsonData = json.getJSONObject(JSON_LAST_VALUE);
                data.setIsSelectedValue(false);
            } else {
                // With neither point, hasValue turns false and getData returns null until a later
                // parse finds one.
                data = null;
                return;
            }

            if (currentJsonData.has(JSON_TIME_VALUE) && !currentJsonData.isNull(JSON_TIME_VALUE)) {
                // The time string goes to the Joda DateTime constructor; a string it can't parse
                // throws IllegalArgumentException, which the JSONException catch below does not
                // handle.
                data.setDateTime(new DateTime(currentJsonData.getString(JSON_TIME_VALUE)));
            } else {
                data.setDateTime(null);
            }

            if (currentJsonData.has(JSON_OLD_TIME_VALUE) && !currentJsonData.isNull(JSON_OLD_TIME_VALUE)) {
                data.setOldDateTime(new DateTime(currentJsonData.getString(JSON_OLD_TIME_VALUE)));
            } else {
                data.setOldDateTime(null);
            }

            if (currentJsonData.has(JSON_CONSUMPTION_VALUE) && !currentJsonData.isNull(JSON_CONSUMPTION_VALUE)) {
                // getInt coerces the number, so a fractional value such as 12.7 is stored as 12.
                data.setConsumption(currentJsonData.getInt(JSON_CONSUMPTION_VALUE));
            } else {
                data.setConsumption(null);
            }

            if (currentJsonData.has(JSON_CONSUMPTION_PERCENTAGE_VALUE) && !currentJsonData.isNull(JSON_CONSUMPTION_PERCENTAGE_VALUE)) {
                data.setConsumptionPercentage(currentJsonData.getDouble(JSON_CONSUMPTION_PERCENTAGE_VALUE));
            } else {
                data.setConsumptionPercentage(null);
            }

            if (currentJsonData.has(JSON_COLOR_VALUE) && !currentJsonData.isNull(JSON_COLOR_VALUE)) {
                data.setColor(currentJsonData.getString(JSON_COLOR_VALUE));
            } else {
                data.setColor(null);
            }

            if (currentJsonData.has(JSON_IS_COMPLETED_VALUE) && !currentJsonData.isNull(JSON_IS_COMPLETED_VALUE)) {
                data.setCompleted(currentJsonData.getBoolean(JSON_IS_COMPLETED_VALUE));
            } else {
                data.setCompleted(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DetailedData getData() {
        return data;
    }

    public boolean hasValue() {
        return (data != null);
    }

    /**
     * Inner and non-static, so each record belongs to a parser instance; every field is nullable,
     * and null means absent from the JSON.
     */
    public class DetailedData {
        private String color;
        private DateTime dateTime;
        private DateTime oldDateTime;
        private Integer consumption;
        private Double consumptionPercentage;
        private Boolean isSelectedValue;
        private Boolean isCompleted;


        @Nullable
        public String getColor() {
            return color;
        }

        public void setColor(@Nullable String color) {
            this.color = color;
        }

        @Nullable
        public DateTime getDateTime() {
            return dateTime;
        }

        public void setDateTime(@Nullable DateTime dateTime) {
            this.dateTime = dateTime;
        }

        @Nullable
        public DateTime getOldDateTime() {
            return oldDateTime;
        }

        public void setOldDateTime(@Nullable DateTime oldDateTime) {
            this.oldDateTime = oldDateTime;
        }

        @Nullable
        public Integer getConsumption() {
            return consumption;
        }

        public void setConsumption(@Nullable Integer consumption) {
            this.consumption = consumption;
        }

        /**
         * Reports false when the flag was absent or JSON null.
         */
        public boolean isCompleted() {
            return (isCompleted != null && isCompleted);
        }

        public void setCompleted(@Nullable Boolean completed) {
            isCompleted = completed;
        }

        /**
         * parseJson sets this flag in both branches that keep the record.
         */
        public boolean isSelectedValue() {
            return isSelectedValue;
        }

        public void setIsSelectedValue(@Nullable Boolean isSelectedValue) {
            this.isSelectedValue = isSelectedValue;
        }

        public Double getConsumptionPercentage() {
            return consumptionPercentage;
        }

        public void setConsumptionPercentage(Double consumptionPercentage) {
            this.consumptionPercentage = consumptionPercentage;
        }
    }
}
