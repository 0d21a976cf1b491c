/*
 * Maps Period entities to and from a REST "period" resource. It lists periods, fetches, updates
 * and deletes them by id, and translates JSON with an id, name, start, end and a nested week
 * profile. Each request method builds a path from getUri(), the period id and REST_FORMAT, then
 * calls invokeRequest. getAll, get and update parse the reply only when both the response and
 * request checks pass, and return -1 otherwise; delete uses the same checks without parsing.
 * Parsing goes through extract, which getAll reaches via extractItems. A new
 * WeekProfileWebServiceClientAdapter on the same context reads and writes nested week profiles.
 * Dates use one pattern in both directions, so serialized periods parse back.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.PeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WeekProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.WeekProfile;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PeriodWebServiceClientAdapterBase extends WebServiceClientAdapter<Period> {

    public static final String TIME_FORMAT = "HH:mm:ss";

    protected final static String TAG = "PeriodWSClientAdapter";
    protected static String JSON_OBJECT_PERIOD = "Period";
    protected static String JSON_ID = "id";
    protected static String JSON_WEEKPROFILE = "weekProfile";
    protected static String JSON_NAME = "name";
    protected static String JSON_START = "start";
    protected static String JSON_END = "end";

    /**
     * Constructs a new PeriodWebServiceClientAdapterBase object.
     * @param context android context object
     */
    public PeriodWebServiceClientAdapterBase(Context context) {
        // Each shorter constructor fills its missing trailing arguments with null and chains down
        // to the five-argument form, which passes everything to WebServiceClientAdapter.
        this(context, null);
    }

    /**
     * Constructs a new PeriodWebServiceClientAdapterBase object.
     * @param context android context object
     * @param subscriptionId the subscription id
     */
    public PeriodWebServiceClientAdapterBase(Context context, Integer subscriptionId) {
        this(context, null, subscriptionId);
    }

    /**
     * Constructs a new PeriodWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     */
    public PeriodWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId) {
        this(context, userId, subscriptionId, null);
    }

    /**
     * Constructs a new PeriodWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     * @param authToken the authentication token
     */
    public PeriodWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId, String authToken) {
        this(context, userId, subscriptionId, authToken, null);
    }

    /**
     * Constructs a new PeriodWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     * @param authToken the authentication token
     * @param mobileId the mobile id
     */
    public PeriodWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId, String authToken, String mobileId) {
        super(context, userId, subscriptionId, authToken, mobileId);
    }

    @Override
    public int getAll(List<Period> l){
        // GET on "period" plus REST_FORMAT, with no id; items come from the "Periods" array. The
        // result is what extractItems returns, the Meta "nbt" count, so a valid reply without Meta
        // gives -1 even though periods were appended to l.
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "%s", REST_FORMAT), null);
        int result = -1;
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                result = extractItems(jsonData, "Periods", l);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public int get(Period t) {
        // The path is period/<id><REST_FORMAT>. Fields are filled into t in place, and 0 is
        // returned only if the body parses and carries an id key.
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/%s%s", t.getId(), REST_FORMAT), null);
        int result = -1;
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                result = extract(jsonData, t) ? 0 : -1;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    public int update(Period t) {
        // Sends the full itemToJson body by PUT and refreshes t from the server's reply. The
        // result is 0 whenever the reply parses as JSON, even when extract finds no id and leaves
        // t unchanged.
        String jsonResponse = invokeRequest(RestClient.Verb.PUT,
                String.format(getUri() + "/%s%s", t.getId(), REST_FORMAT), itemToJson(t));
        int result = -1;
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                extract(jsonData, t);
                result = 0;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public int delete(Period t) {
        // Success rests only on the response and request checks; the body is not parsed.
        String jsonResponse = invokeRequest(RestClient.Verb.DELETE,
                String.format(getUri() + "/%s%s", t.getId(), REST_FORMAT), null);
        return isValidResponse(jsonResponse) && isValidRequest() ? 0 : -1;
    }

    /**
     * Returns the period uri.
     * @return the period uri
     */
    public static String getUri() {
        // A relative resource name; the request methods append "/<id>" and REST_FORMAT.
        return "period";
    }

    public boolean isValidJSON(JSONObject jsonObject) {
        return jsonObject.has(PeriodWebServiceClientAdapter.JSON_ID);
    }

    @Override
    public boolean extract(JSONObject jsonObject, Period t) {
        // The id key is the only requirement. Without it nothing is copied and false is returned,
        // even when other fields are present.
        boolean result = isValidJSON(jsonObject);
        if(result) {
            try {
                // A field is copied only when its key is present and not JSON null, so missing
                // keys keep t's existing values. A JSONException from a wrong type, such as a
                // non-numeric id, skips every later field, but extract still returns true.
                if (jsonObject.has(PeriodWebServiceClientAdapter.JSON_ID) && !jsonObject.isNull(PeriodWebServiceClientAdapter.JSON_ID)) {
                    t.setId(jsonObject.getInt(PeriodWebServiceClientAdapter.JSON_ID));
                }
                if (jsonObject.has(PeriodWebServiceClientAdapter.JSON_NAME) && !jsonObject.isNull(PeriodWebServiceClientAdapter.JSON_NAME)) {
                    t.setName(jsonObject.getString(PeriodWebServiceClientAdapter.JSON_NAME));
                }
                if (jsonObject.has(PeriodWebServiceClientAdapter.JSON_START) && !jsonObject.isNull(PeriodWebServiceClientAdapter.JSON_START)) {
                    // withOffsetParsed keeps the offset written in the text instead of converting
                    // to the default zone. A malformed date is logged, and only that field is
                    // skipped.
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                        t.setStart(dateFormatter.withOffsetParsed().parseDateTime(jsonObject.getString(PeriodWebServiceClientAdapter.JSON_START)));
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (jsonObject.has(PeriodWebServiceClientAdapter.JSON_END) && !jsonObject.isNull(PeriodWebServiceClientAdapter.JSON_END)) {
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                        t.setEnd(dateFormatter.withOffsetParsed().parseDateTime(jsonObject.getString(PeriodWebServiceClientAdapter.JSON_END)));
                    }catch(IllegalArgumentException e){
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (jsonObject.has(PeriodWebServiceClientAdapter.JSON_WEEKPROFILE) && !jsonObject.isNull(PeriodWebServiceClientAdapter.JSON_WEEKPROFILE)) {
                    try{
                        // The nested object goes to a new week profile adapter, and the profile is
                        // set only when that adapter accepts it. Any failure, including a
                        // non-object value that optJSONObject turns into null, is logged and does
                        // not affect the rest of the period.
                        WeekProfileWebServiceClientAdapter weekProfileClientAdapter = new WeekProfileWebServiceClientAdapter(context);
                        WeekProfile weekProfile = new WeekProfile();
                        if(weekProfileClientAdapter.extract(jsonObject.optJSONObject(PeriodWebServiceClientAdapter.JSON_WEEKPROFILE),weekProfile)){
                            t.setWeekProfile(weekProfile);
                        }
                    }catch(Exception e){
                        Log.e(TAG,"Json doesn't contains WeekProfile data");
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public JSONObject itemToJson(Period t) {
        JSONObject jsonObject = new JSONObject();
        try {
            // id and name are always put. Start and end are written only when set, with the same
            // pattern extract parses, so a period survives a trip through its own JSON.
            jsonObject.put(PeriodWebServiceClientAdapter.JSON_ID, t.getId());
            jsonObject.put(PeriodWebServiceClientAdapter.JSON_NAME, t.getName());
            if(t.getStart() != null)
                jsonObject.put(PeriodWebServiceClientAdapter.JSON_START, t.getStart().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
            if(t.getEnd() != null)
                jsonObject.put(PeriodWebServiceClientAdapter.JSON_END, t.getEnd().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
            if(t.getWeekProfile() != null){
                WeekProfileWebServiceClientAdapter weekProfileWebServiceClientAdapter = new WeekProfileWebServiceClientAdapter(context);
                // The week profile is sent only as a reference, built by the week profile
                // adapter's itemIdToJson, not with its full content.
                jsonObject.put(PeriodWebServiceClientAdapter.JSON_WEEKPROFILE, weekProfileWebServiceClientAdapter.itemIdToJson(t.getWeekProfile()));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public JSONObject itemIdToJson(Period t) {
        // Holds just the id, the form used when another entity refers to a period.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PeriodWebServiceClientAdapter.JSON_ID, t.getId());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<Period> data, int nbtMaxValue) throws JSONException {
        JSONArray jsonObjects = jsonRoot.optJSONArray(jsonArray);
        if(jsonObjects != null) {
            int nbItemsFound = jsonObjects.length();
            // A cap of 0 or less means no limit. For example, 10 items with nbtMaxValue 3 gives
            // size 3, and nbtMaxValue 0 or 15 gives 10.
            int size = nbtMaxValue > 0 ? (nbItemsFound > nbtMaxValue ? nbtMaxValue : nbItemsFound) : nbItemsFound;
            for (int i = 0; i < size; ++i) {
                // getJSONObject throws if an entry is not an object, which ends the loop with the
                // earlier items already added. Each period is added whether or not extract
                // accepted it.
                JSONObject jsonObject = jsonObjects.getJSONObject(i);
                Period period = new Period();
                extract(jsonObject, period);
                // Each add locks the list itself, so code that synchronizes on the same list sees
                // whole adds.
                synchronized (data) {
                    data.add(period);
                }
            }
        }

        // Returns the server's total from Meta.nbt, not the number added. isNull is true for a
        // missing or null Meta, which gives -1, and a Meta with no nbt gives 0.
        return !jsonRoot.isNull("Meta") ? jsonRoot.optJSONObject("Meta").optInt("nbt", 0) : -1;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<Period> data) throws JSONException {
        // A cap of 0 means every item in the array is read.
        return extractItems(jsonRoot, jsonArray, data, 0);
    }
}
