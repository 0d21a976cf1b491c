/*
 * Parses the consumption chart's JSON event into the values shown for one point: its time, total
 * consumption, prediction, goal flag, a list of per-price-code entries and an optional cluster
 * comparison. parseJson picks the clicked point over the last point and builds a GraphConsumption
 * holder and a ClusterDetail from it through the static helpers. setValues then copies them into
 * the instance fields that the getters and hasValue read. Absent numbers are carried as -1
 * throughout. A JSONException skips setValues, so those fields keep the previous parse.
 */
package com.selvelor.esoftlink.android.view.graph.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArraySet;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PriceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionGraphJsonParsing {

    private static final String TAG = "ConsumptionGraphJson";

    private static final String JSON_LAST_VALUE = "lastValue";
    private static final String JSON_SELECTED_VALUE = "clickedValue";

    private static final String JSON_BILL_VALUE = "bill";
    private static final String JSON_CLUSTER_CONSUMPTION_VALUE = "clusterConsumption";
    private static final String JSON_CLUSTER_DETAIL_VALUE = "cluster";
    /**
     * Same key as JSON_CLUSTER_DETAIL_VALUE: the id is read from a "cluster" key nested inside the
     * "cluster" object.
     */
    private static final String JSON_CLUSTER_ID_VALUE = "cluster";
    private static final String JSON_CODE_VALUE = "code";
    private static final String JSON_COLOR_VALUE = "color";
    private static final String JSON_CONS_VALUE = "consumption";
    private static final String JSON_TOTAL_CONS_VALUE = "totalConsumption";
    private static final String JSON_GOAL_VALUE = "selectedGoal";
    private static final String JSON_INDEX_VALUE = "index";
    private static final String JSON_PREDICTION_VALUE = "prediction";
    private static final String JSON_PRICE_VALUE = "priceindex";
    private static final String JSON_TIME_VALUE = "time";
    private static final String JSON_GRAPH_CENTERED_DATE_VALUE = "dateInTheMiddle";

    /**
     * Null only before the first setValues; after that it holds a parsed time or the current time.
     */
    private DateTime time;

    private String centeredGraphTime;

    private double totalConsumption;

    /**
     * One list instance, cleared and refilled by setValues, so a reference from getConsumption
     * follows later parses.
     */
    private List<DetailedConsumption> consumption = new ArrayList<>();

    private double prediction;
    private boolean selectedGoal;

    private ClusterDetail clusterDetail;

    public void parseJson(JSONObject json) {
        try {
            // Keeps only the text before the first "T", so "YYYY-MM-DDThh:mm:ss" becomes
            // "YYYY-MM-DD", and a string without "T" is kept whole. It is set before the point is
            // read, so it changes even when a JSONException follows.
            centeredGraphTime = json.has(JSON_GRAPH_CENTERED_DATE_VALUE) && !json.isNull(JSON_GRAPH_CENTERED_DATE_VALUE)
                                ? json.getString(JSON_GRAPH_CENTERED_DATE_VALUE).split("T")[0]
                                : null;

            // These locals shadow the fields and stay null when neither point is present, which
            // setValues turns into the no-data state.
            ClusterDetail clusterDetail = null;
            GraphConsumption graphConsumption = null;
            if (json.has(JSON_SELECTED_VALUE) && !json.isNull(JSON_SELECTED_VALUE)) {
                JSONObject clickedValue = json.getJSONObject(JSON_SELECTED_VALUE);
                graphConsumption = parseGraphConsumption(clickedValue);
                // The cluster comparison reuses the point's total consumption as the user's own
                // consumption. The total is -1 when the point has no "totalConsumption".
                clusterDetail = parseClusterDetail(graphConsumption.jsonTotalConsumption, clickedValue);
            } else if (json.has(JSON_LAST_VALUE) && !json.isNull(JSON_LAST_VALUE)) {
                JSONObject lastValue = json.getJSONObject(JSON_LAST_VALUE);
                graphConsumption = parseGraphConsumption(lastValue);
                clusterDetail = parseClusterDetail(graphConsumption.jsonTotalConsumption, lastValue);
            }

            // With no point at all this still runs with nulls, giving time = now and total and
            // prediction -1, so hasValue is false.
            setValues(graphConsumption, clusterDetail);

        } catch (JSONException e) {
            Log.e(TAG, "An error occurred while parsing consumption graph json", e);
        }
    }

    /**
     * Copies a parsed point into the fields in one pass; a null point yields no time, no goal,
     * prediction -1 and an empty list.
     */
    private void setValues(GraphConsumption graphConsumption, ClusterDetail currentClusterDetail) {
        String currentJsonTime;
        // -1 marks a missing total, whether the whole point or only its
        // "totalConsumption" is absent.
        double currentTotalConsumption = -1;
        double currentJsonPrediction;
        boolean currentSelectedGoal;
        List<DetailedConsumption> currentConsumption = new ArrayList<>();

        if (graphConsumption != null) {
            currentJsonTime = graphConsumption.jsonTime;
            currentTotalConsumption = graphConsumption.jsonTotalConsumption;
            currentJsonPrediction = graphConsumption.jsonPrediction;
            currentSelectedGoal = graphConsumption.jsonSelectedGoal;
            currentConsumption = graphConsumption.allIndex;
        } else {
            currentJsonTime = null;
            currentJsonPrediction = -1;
            currentSelectedGoal = false;
        }

        try {
            // A missing time, or one Joda can't parse, falls back to the current time, so time is
            // never null after this method.
            this.time = currentJsonTime != null ? new DateTime(currentJsonTime) : new DateTime();
        } catch (Exception e) {
            this.time = new DateTime();
        }

        this.totalConsumption = currentTotalConsumption;
        this.prediction = currentJsonPrediction;
        this.selectedGoal = currentSelectedGoal;
        // Clears and copies rather than replacing the list, keeping the same instance that callers
        // may hold.
        this.consumption.clear();
        this.consumption.addAll(currentConsumption);
        this.clusterDetail = currentClusterDetail;
    }

    public boolean hasValue() {
        // True when a total exists, or when a goal is selected and a prediction exists. For
        // example, total -1 with selectedGoal true and prediction 120 gives true, while total -1
        // with no goal gives false whatever the prediction.
        return time != null && (totalConsumption != -1 || (selectedGoal && prediction != -1));
    }

    public DateTime getTime() {
        return time;
    }

    public String getCenteredGraphTime() {
        return centeredGraphTime;
    }

    public double getTotalConsumption() {
        return totalConsumption;
    }

    public List<DetailedConsumption> getConsumption() {
        return consumption;
    }

    public double getPrediction() {
        return prediction;
    }

    public boolean isSelectedGoal() {
        return selectedGoal;
    }

    /**
     * Every entry passed parseDetailedConsumption's check, so no bill is the -1 marker. Bills 3.5
     * and 1.2 sum to 4.7, and an empty list gives 0.
     */
    public double getTotalBill() {
        double res = 0;

        if (consumption == null || consumption.size() == 0) {
            return res;
        }

        for (DetailedConsumption cons : consumption) {
            res += cons.getBill();
        }

        return res;
    }

    public ClusterDetail getClusterDetail() {
        return clusterDetail;
    }

    /**
     * Missing fields give null time, -1 total and prediction, and no selected
     * goal.
     */
    private static GraphConsumption parseGraphConsumption(JSONObject json) throws JSONException {
        GraphConsumption graphConsumption = new GraphConsumption();

        if (json.has(JSON_TIME_VALUE) && !json.isNull(JSON_TIME_VALUE)) {
            graphConsumption.jsonTime = json.getString(JSON_TIME_VALUE);
        }
        if (json.has(JSON_TOTAL_CONS_VALUE) && !json.isNull(JSON_TOTAL_CONS_VALUE)) {
            graphConsumption.jsonTotalConsumption = json.getDouble(JSON_TOTAL_CONS_VALUE);
        }
        if (json.has(JSON_PREDICTION_VALUE) && !json.isNull(JSON_PREDICTION_VALUE)) {
            graphConsumption.jsonPrediction = json.getDouble(JSON_PREDICTION_VALUE);
        }
        if (json.has(JSON_GOAL_VALUE) && !json.isNull(JSON_GOAL_VALUE)) {
            graphConsumption.jsonSelectedGoal = json.getBoolean(JSON_GOAL_VALUE);
        }
        // Entries are found through their "index<suffix>" keys, and the other keys in this object
        // are read per suffix by parseDetailedConsumption.
        if (json.has(JSON_CONS_VALUE) && !json.isNull(JSON_CONS_VALUE)) {
            JSONObject consumptionJsonObject = json.getJSONObject(JSON_CONS_VALUE);
            if (consumptionJsonObject != null) {
                Set<String> allIndexTruncated = parseIndexValue(consumptionJsonObject.keys());
                // Entries missing a required field come back null and are skipped; the list
                // follows the set's iteration order.
                for (String actualIndexValue : allIndexTruncated) {
                    DetailedConsumption detailedValue = parseDetailedConsumption(consumptionJsonObject, actualIndexValue);
                    if (detailedValue != null) {
                        graphConsumption.allIndex.add(detailedValue);
                    }
                }
            }
        }

        return graphConsumption;
    }

    // Collects the suffixes of all "index<suffix>" keys
    private static Set<String> parseIndexValue(Iterator<String> allIndex) {
        // The set drops repeated suffixes, and a key that is exactly "index" yields the empty
        // suffix.
        Set<String> allIndexTruncated = new ArraySet<>();
        while (allIndex != null && allIndex.hasNext()) {
            String index = allIndex.next();
            if (!TextUtils.isEmpty(index) && index.startsWith(JSON_INDEX_VALUE)) {
                allIndexTruncated.add(index.substring(JSON_INDEX_VALUE.length()));
            }
        }

        return allIndexTruncated;
    }

    /**
     * Reads the five keys formed by prefix plus suffix; for suffix "A" these are indexA, billA,
     * priceindexA, colorA and codeA.
     */
    private static DetailedConsumption parseDetailedConsumption(JSONObject json, String index) throws JSONException {
        double currentIndex = -1;
        double currentBill = -1;
        double currentPrice = -1;
        String currentColor = null;
        String currentPriceCode = null;

        if (json.has(JSON_INDEX_VALUE + index) && !json.isNull(JSON_INDEX_VALUE + index)) {
            currentIndex = json.getDouble(JSON_INDEX_VALUE + index);
        }
        if (json.has(JSON_BILL_VALUE + index) && !json.isNull(JSON_BILL_VALUE + index)) {
            currentBill = json.getDouble(JSON_BILL_VALUE + index);
        }
        if (json.has(JSON_PRICE_VALUE + index) && !json.isNull(JSON_PRICE_VALUE + index)) {
            currentPrice = json.getDouble(JSON_PRICE_VALUE + index);
        }
        if (json.has(JSON_COLOR_VALUE + index) && !json.isNull(JSON_COLOR_VALUE + index)) {
            currentColor = json.getString(JSON_COLOR_VALUE + index);
        }
        if (json.has(JSON_CODE_VALUE + index) && !json.isNull(JSON_CODE_VALUE + index)) {
            currentPriceCode = json.getString(JSON_CODE_VALUE + index);
        }

        // An entry needs index, bill, price and color, while code is optional, and a value of
        // exactly -1 counts as absent. For example, indexA 10, billA 2, priceindexA 0.2 and a
        // colorA with no codeA give an entry with a null code.
        if (currentPrice != -1 && currentBill != -1 && currentIndex != -1 && currentColor != null) {
            DetailedConsumption detailedConsumption = new DetailedConsumption();
            // setValues takes bill, price and index in that order, which differs from the read
            // order above.
            detailedConsumption.setValues(currentBill, currentPrice, currentIndex, currentColor, currentPriceCode);
            return detailedConsumption;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the point has no "cluster" object. Given
     * {"cluster":{"cluster":"x","clusterConsumption":42}} and a total of 150, the result has id
     * "x", cluster consumption 42 and user consumption 150. A missing inner field leaves the id
     * null or the cluster consumption 0.
     */
    private static ClusterDetail parseClusterDetail(double currentConsumption, JSONObject json) throws JSONException {
        ClusterDetail clusterDetail = null;

        if (json.has(JSON_CLUSTER_DETAIL_VALUE) && !json.isNull(JSON_CLUSTER_DETAIL_VALUE)) {
            JSONObject jsonCluster = json.getJSONObject(JSON_CLUSTER_DETAIL_VALUE);
            clusterDetail = new ClusterDetail();
            clusterDetail.setUserConsumption(currentConsumption);
            if (jsonCluster.has(JSON_CLUSTER_ID_VALUE) && !jsonCluster.isNull(JSON_CLUSTER_ID_VALUE)) {
                clusterDetail.setClusterId(jsonCluster.getString(JSON_CLUSTER_ID_VALUE));
            }
            if (jsonCluster.has(JSON_CLUSTER_CONSUMPTION_VALUE) && !jsonCluster.isNull(JSON_CLUSTER_CONSUMPTION_VALUE)) {
                clusterDetail.setClusterConsumption(jsonCluster.getDouble(JSON_CLUSTER_CONSUMPTION_VALUE));
            }
        }

        return clusterDetail;
    }

    /**
     * Carries one point's raw values from parsing to setValues; the -1 defaults mark absent
     * numbers.
     */
    private static class GraphConsumption {
        String jsonTime;
        double jsonTotalConsumption = -1;
        List<DetailedConsumption> allIndex = new ArrayList<>();
        double jsonPrediction = -1;
        boolean jsonSelectedGoal;
    }

    /**
     * One price-code entry of a point; its setter is package-private, so only code in this package
     * fills it.
     */
    public static class DetailedConsumption {
        private double bill;
        private double index;
        private double price;
        private String color;
        private String code;

        DetailedConsumption() {
        }

        void setValues(double bill, double price, double index, String color, String code) {
            this.bill = bill;
            this.index = index;
            this.price = price;
            this.color = color;
            this.code = code;
        }

        public double getBill() {
            return bill;
        }

        public double getPrice() {
            return price;
        }

        public String getColor() {
            return color;
        }

        public double getIndex() {
            return index;
        }

        public String getCode() {
            return code;
        }

        /**
         * A null code, which parseDetailedConsumption allows, gives a fixed string resource
         * instead of a price-code label.
         */
        public String getFormattedCode(Context context) {
            if (code == null) {
                return context.getString(R.string.consumption_graph_detail_energy_cons_more_value_hbase);
            }

            return PriceUtils.getLabelForPriceCode(code, context);
        }
    }

    /**
     * Pairs the point's total consumption with its cluster's. Fields not found in the JSON keep
     * Java defaults (null id, 0 consumption), and the user consumption is -1 when the point had no
     * total.
     */
    public static class ClusterDetail {
        private String clusterId;
        private double clusterConsumption;
        private double userConsumption;

        public String getClusterId() {
            return clusterId;
        }

        void setClusterId(String clusterId) {
            this.clusterId = clusterId;
        }

        public double getClusterConsumption() {
            return clusterConsumption;
        }

        void setClusterConsumption(double clusterConsumption) {
            this.clusterConsumption = clusterConsumption;
        }

        public double getUserConsumption() {
            return userConsumption;
        }

        void setUserConsumption(double userConsumption) {
            this.userConsumption = userConsumption;
        }
    }

    /**
     * Plain holder with public fields for a last and a clicked CO2 impact; toString prints both.
     */
    public static class UserCo2EmissionItem {

        public UserCo2Impact lastValue;
        public UserCo2Impact clickedValue;

        @Override
        public String toString() {
            return "UserCo2EmissionItem{" +
                    "lastValue=" + lastValue +
                    ", clickedValue=" + clickedValue +
                    '}';
        }
    }

    /**
     * Holds a date string and five integer impact values; toString prints all six fields.
     */
    public static class UserCo2Impact {
        public String date;
        public int impact1Value;
        public int impact2Value;
        public int impact3Value;
        public int impact4Value;
        public int impact5Value;

        @Override
        public String toString() {
            return "UserCo2Impact{" +
                    "date=" + date +
                    ", impact1Value=" + impact1Value +
                    ", impact2Value=" + impact2Value +
                    ", impact3Value=" + impact3Value +
                    ", impact4Value=" + impact4Value +
                    ", impact5Value=" + impact5Value +
                    '}';
        }
    }
}
