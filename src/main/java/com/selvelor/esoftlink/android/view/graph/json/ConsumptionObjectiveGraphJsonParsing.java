/*
 * Reads the predicted value and time of the objective chart's clicked point, or of its last point
 * when nothing is clicked, into one reused DetailedData record. parseJson sets the record to null
 * when neither point is present and rebuilds it on the next parse. hasValue requires both a record
 * and a prediction.
 */
package com.selvelor.esoftlink.android.view.graph.json;

import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionObjectiveGraphJsonParsing {

    private final String JSON_SELECTED_VALUE = "clickedValue";
    private final String JSON_LAST_VALUE = "lastValue";

    private final String JSON_TIME_VALUE = "time";
    private final String JSON_PREDICTION = "prediction";

    private DetailedData data = new DetailedData();

    public void parseJson(JSONObject json) {
        try {
            // Rebuilds the record after a parse that found no point set it to null.
            if (data == null) {
                data = new DetailedData();
            }

            JSONObject currentJsonData;
            if (json.has(JSON_SELECTED_VALUE) && !json.isNull(JSON_SELECTED_VALUE)) {
                currentJsonData = json.getJSONObject(JSON_SELECTED_VALUE);
                data.setIsSelectedValue(true);
            } else if (json.has(JSON_LAST_VALUE) && !json.isNull(JSON_LAST_VALUE)) {
                currentJsonData = json.getJSONObject(JSON_LAST_VALUE);
                data.setIsSelectedValue(false);
            } else {
                // getData returns null and hasValue false until a later parse finds a point.
                data = null;
                return;
            }

            // Absent fields are reset, so no time or prediction from an earlier parse can
            // remain.
            data.setDateTime(null);
            data.setPrediction(null);
            if (currentJsonData.has(JSON_TIME_VALUE) && !currentJsonData.isNull(JSON_TIME_VALUE)) {
                // A string Joda can't parse throws IllegalArgumentException, which the
                // JSONException catch below does not handle.
                data.setDateTime(new DateTime(currentJsonData.getString(JSON_TIME_VALUE)));
            }

            if (currentJsonData.has(JSON_PREDICTION) && !currentJsonData.isNull(JSON_PREDICTION)) {
                data.setPrediction(currentJsonData.getDouble(JSON_PREDICTION));
            }

        } catch (JSONException e) {
            // Values set before the exception stay. With time and prediction already reset, a
            // failure while reading the prediction leaves it null, so hasValue is false.
            e.printStackTrace();
        }
    }

    public DetailedData getData() {
        return data;
    }

    public boolean hasValue() {
        // A time alone is not enough: a point with only "time" gives false.
        return data != null && data.getPrediction() != null;
    }

    public class DetailedData {
        private Double prediction;
        private DateTime dateTime;

        private boolean isSelectedValue;

        @Nullable
        public DateTime getDateTime() {
            return dateTime;
        }

        public void setDateTime(@Nullable DateTime dateTime) {
            this.dateTime = dateTime;
        }

        public boolean isSelectedValue() {
            return isSelectedValue;
        }

        public void setIsSelectedValue(boolean isSelectedValue) {
            this.isSelectedValue = isSelectedValue;
        }

        @Nullable
        public Double getPrediction() {
            return prediction;
        }

        public void setPrediction(@Nullable Double prediction) {
            this.prediction = prediction;
        }
    }
}
