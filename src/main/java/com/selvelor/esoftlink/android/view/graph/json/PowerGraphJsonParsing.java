/*
 * Reads the power chart's JSON event into the figures shown for one point: its date and power
 * value, a reference power with a flag telling which key supplied it, three phase values and two
 * optional maxima. parseJson gathers everything into locals, preferring clicked keys over last or
 * plain ones, and hands them to setValues in one call. hasValue and isTriphase then test the -1
 * markers used for absent numbers. Parse errors are passed to Crashlytics.logException rather than
 * thrown.
 */
package com.selvelor.esoftlink.android.view.graph.json;

import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.utils.Crashlytics;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerGraphJsonParsing {

    private static final String JSON_LAST_VALUE = "lastValue";
    private static final String JSON_SELECTED_VALUE = "clickedValue";
    private static final String JSON_X_VALUE = "x";
    private static final String JSON_Y_VALUE = "y";
    private static final String JSON_PMAX_VALUE = "pmax";
    private static final String JSON_PSOUS_VALUE = "psous";
    private static final String JSON_SELECTED_PHASE_1_VALUE = "clickedPhase1Value";
    private static final String JSON_SELECTED_PHASE_2_VALUE = "clickedPhase2Value";
    private static final String JSON_SELECTED_PHASE_3_VALUE = "clickedPhase3Value";
    private static final String JSON_PHASE_1_VALUE = "phase1Value";
    private static final String JSON_PHASE_2_VALUE = "phase2Value";
    private static final String JSON_PHASE_3_VALUE = "phase3Value";
    private static final String JSON_MAX_VALUE = "maxValue";
    private static final String JSON_CLICKED_MAX_VALUE = "clickedMaxValue";

    private double value;
    private DateTime time;

    /**
     * Reset at the start of every parse, so it is true only when that parse found "pmax".
     */
    private boolean isPmax = false;

    private double pmax;

    /**
     * -1 marks a phase absent from the JSON; isTriphase needs all three.
     */
    private double phase1 = -1;
    private double phase2 = -1;
    private double phase3 = -1;

    private Double maxValue = null;
    private Double clickedMaxValue = null;

    public void parseJson(JSONObject json) {
        try {
            String jsonDate = null;
            double jsonValue = -1;
            double jsonPmax = -1;
            double jsonPhase1Value = -1;
            double jsonPhase2Value = -1;
            double jsonPhase3Value = -1;
            Double jsonMaxValue;
            Double jsonClickedMaxValue;
            isPmax = false;
            // A clicked point wins over the last point; a point missing x or y leaves the date
            // null and the value -1.
            if (json.has(JSON_SELECTED_VALUE) && !json.isNull(JSON_SELECTED_VALUE)) {
                JSONObject clickedObject = json.getJSONObject(JSON_SELECTED_VALUE);
                // The clicked branch checks the keys and JSON null, like the last-value branch.
                if (clickedObject.has(JSON_X_VALUE) && clickedObject.has(JSON_Y_VALUE)
                        && !clickedObject.isNull(JSON_X_VALUE)
                        && !clickedObject.isNull(JSON_Y_VALUE)) {
                    jsonDate = clickedObject.getString(JSON_X_VALUE);
                    jsonValue = clickedObject.getDouble(JSON_Y_VALUE);
                }
            } else if (json.has(JSON_LAST_VALUE) && !json.isNull(JSON_LAST_VALUE)) {
                JSONObject clickedObject = json.getJSONObject(JSON_LAST_VALUE);
                if (clickedObject.has(JSON_X_VALUE) && clickedObject.has(JSON_Y_VALUE)
                        && !clickedObject.isNull(JSON_X_VALUE)
                        && !clickedObject.isNull(JSON_Y_VALUE)) {
                    jsonDate = clickedObject.getString(JSON_X_VALUE);
                    jsonValue = clickedObject.getDouble(JSON_Y_VALUE);
                }
            }

            // pmax wins over psous, and only pmax sets isPmax, so a psous value lands in the same
            // field with isPmax false.
            if (json.has(JSON_PMAX_VALUE) && !json.isNull(JSON_PMAX_VALUE)) {
                jsonPmax = json.getDouble(JSON_PMAX_VALUE);
                isPmax = true;
            } else if (json.has(JSON_PSOUS_VALUE) && !json.isNull(JSON_PSOUS_VALUE)) {
                jsonPmax = json.getDouble(JSON_PSOUS_VALUE);
            }

            // Each phase prefers its clicked key on its own, so phase 1 may come from the clicked
            // key while phase 2 comes from the plain one.
            if (json.has(JSON_SELECTED_PHASE_1_VALUE) && !json.isNull(JSON_SELECTED_PHASE_1_VALUE)) {
                jsonPhase1Value = json.getDouble(JSON_SELECTED_PHASE_1_VALUE);
            } else if (json.has(JSON_PHASE_1_VALUE) && !json.isNull(JSON_PHASE_1_VALUE)) {
                jsonPhase1Value = json.getDouble(JSON_PHASE_1_VALUE);
            }
            if (json.has(JSON_SELECTED_PHASE_2_VALUE) && !json.isNull(JSON_SELECTED_PHASE_2_VALUE)) {
                jsonPhase2Value = json.getDouble(JSON_SELECTED_PHASE_2_VALUE);
            } else if (json.has(JSON_PHASE_2_VALUE) && !json.isNull(JSON_PHASE_2_VALUE)) {
                jsonPhase2Value = json.getDouble(JSON_PHASE_2_VALUE);
            }
            if (json.has(JSON_SELECTED_PHASE_3_VALUE) && !json.isNull(JSON_SELECTED_PHASE_3_VALUE)) {
                jsonPhase3Value = json.getDouble(JSON_SELECTED_PHASE_3_VALUE);
            } else if (json.has(JSON_PHASE_3_VALUE) && !json.isNull(JSON_PHASE_3_VALUE)) {
                jsonPhase3Value = json.getDouble(JSON_PHASE_3_VALUE);
            }
            if (json.has(JSON_MAX_VALUE) && !json.isNull(JSON_MAX_VALUE)) {
                jsonMaxValue = json.getDouble(JSON_MAX_VALUE);
            } else {
                jsonMaxValue = null;
            }
            if (json.has(JSON_CLICKED_MAX_VALUE) && !json.isNull(JSON_CLICKED_MAX_VALUE)) {
                jsonClickedMaxValue = json.getDouble(JSON_CLICKED_MAX_VALUE);
            } else {
                jsonClickedMaxValue = null;
            }

            // Everything is applied at once, so a JSONException above leaves all fields from the
            // previous parse except isPmax, which may already have changed.
            this.setValues(jsonDate, jsonValue, jsonPmax, jsonPhase1Value, jsonPhase2Value, jsonPhase3Value, jsonMaxValue,
                    jsonClickedMaxValue);
        } catch (JSONException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from the date parsing in setValues.
            Crashlytics.logException(e);
        }
    }

    public boolean hasValue() {
        // A missing date gives the current time rather than null, because Joda treats a null
        // instant as now. So it is the -1 value that makes a point without x or y report false,
        // and with neither pmax nor psous, pmax is -1 and the result is false too.
        return time != null && value != -1 && pmax != -1;
    }

    private void setValues(String stringValueDate, Double dobuleValue, Double doublePmax, Double doubleValuePhase1,
                           Double doubleValuePhase2, Double doubleValuePhase3, Double maxValue, Double clickedMaxValue)
            throws IllegalArgumentException {
        // value and pmax are assigned before the date is parsed, so a date Joda rejects leaves
        // them updated while time, the phases and the maxima keep the previous parse.
        this.value = dobuleValue;
        this.pmax = doublePmax;
        this.time = new DateTime(stringValueDate);
        this.phase1 = doubleValuePhase1;
        this.phase2 = doubleValuePhase2;
        this.phase3 = doubleValuePhase3;
        this.maxValue = maxValue;
        this.clickedMaxValue = clickedMaxValue;
    }

    public DateTime getDate() {
        return time;
    }

    public double getValue() {
        return value;
    }

    public double getPmax() {
        return pmax;
    }

    public boolean isPmax() {
        return isPmax;
    }

    public boolean isTriphase() {
        // For example, phases 230, 228 and -1 give false; a phase of exactly -1 counts as absent.
        return phase1 != -1 && phase2 != -1 && phase3 != -1;
    }

    public double getPhase1() {
        return phase1;
    }

    public double getPhase2() {
        return phase2;
    }

    public double getPhase3() {
        return phase3;
    }

    /**
     * Null when the matching key was absent or JSON null in the last applied parse; the same holds
     * for getClickedMaxValue.
     */
    @Nullable
    public Double getMaxValue() {
        return maxValue;
    }

    @Nullable
    public Double getClickedMaxValue() {
        return clickedMaxValue;
    }
}
