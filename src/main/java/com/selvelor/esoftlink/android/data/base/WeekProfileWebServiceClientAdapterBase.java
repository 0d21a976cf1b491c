/*
 * Maps WeekProfile entities to and from JSON and drives REST calls for them through the inherited
 * invokeRequest. getAll, get, update and delete each build a path from getUri, the item id and
 * REST_FORMAT, send it, and only parse the body when both isValidResponse and isValidRequest
 * accept the exchange. Reading hands each day slot to a DayProfileWebServiceClientAdapter and the
 * period list to a PeriodWebServiceClientAdapter, while writing sends those nested objects as ids
 * only. Errors are logged under TAG and turned into a -1 result or skipped fields rather than
 * thrown to callers of the CRUD methods.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.DayProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WeekProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.DayProfile;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.WeekProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the concrete adapter, and the context handed to the nested day and period
 * adapters comes from the superclass.
 */
public abstract class WeekProfileWebServiceClientAdapterBase extends WebServiceClientAdapter<WeekProfile> {
    
    protected static final String TAG = "WeekProfileWSClientAdapter";

    protected static String JSON_OBJECT_WEEKPROFILE = "WeekProfile";

    /**
     * JSON keys are read below through WeekProfileWebServiceClientAdapter, which resolves to these
     * inherited static fields unless that class redeclares them.
     */
    protected static String JSON_ID = "id";
    protected static String JSON_NAME = "name";
    protected static String JSON_MONDAY = "monday";
    protected static String JSON_TUESDAY = "tuesday";
    protected static String JSON_WEDNESDAY = "wednesday";
    protected static String JSON_THURSDAY = "thursday";
    protected static String JSON_FRIDAY = "friday";
    protected static String JSON_SATURDAY = "saturday";
    protected static String JSON_SUNDAY = "sunday";
    protected static String JSON_PERIODS = "periods";
    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Each shorter constructor passes null for the next missing argument and delegates, so every
     * path ends in the five-argument super call.
     */
    public WeekProfileWebServiceClientAdapterBase(Context context) {
        this(context, null);   
    }

    public WeekProfileWebServiceClientAdapterBase(Context context, Integer httpServerPort) {
        this(context, null, httpServerPort);
    }
    
    public WeekProfileWebServiceClientAdapterBase(Context context, String httpServerAddress, Integer httpServerPort) {
        this(context, httpServerAddress, httpServerPort, null);
    }
    
    public WeekProfileWebServiceClientAdapterBase(Context context, String httpServerAddress, Integer httpServerPort,
            String httpServerLogin) {
        this(context, httpServerAddress, httpServerPort, httpServerLogin, null);
    }
    
    public WeekProfileWebServiceClientAdapterBase(Context context, String httpServerAddress, Integer httpServerPort,
            String httpServerLogin, String httpServerPassword) {
        super(context, httpServerAddress, httpServerPort, httpServerLogin, httpServerPassword);
    }
    
    @Override
    public int getAll(List<WeekProfile> items) {
        // Requests the whole collection, e.g. "weekprofile" followed by REST_FORMAT, with no id
        // segment and no body.
        String response = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s", REST_FORMAT), null);
        if (isValidResponse(response) && isValidRequest()) {
            try {
                JSONObject jResponse = new JSONObject(response);
                // The returned count is whatever extractItems reads from the response's Meta
                // block, or -1 when there is none; a malformed body falls through to -1.
                return extractItems(jResponse, "WeekProfiles", items);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }
    
    @Override
    public int get(WeekProfile item) {
        // Stays -1 unless the response parses and extract accepts it.
        int result = -1;
        // For an item with id 7 the path is "weekprofile/7" followed by REST_FORMAT.
        String response = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT), null);
        if (isValidResponse(response) && isValidRequest()) {
            try {
                JSONObject jResponse = new JSONObject(response);
                // extract returns false when the response has no "id" key, leaving the item
                // untouched and the result at -1.
                if (extract(jResponse, item)) {
                    result = 0;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    public int update(WeekProfile item) {
        // The PUT body comes from itemToJson, so day profiles and periods are sent as id
        // references, not full objects.
        String response = invokeRequest(RestClient.Verb.PUT,
                String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT), itemToJson(item));
        if (isValidResponse(response) && isValidRequest()) {
            try {
                JSONObject jResponse = new JSONObject(response);
                // The server's reply overwrites the item's fields; extract's result is not
                // checked, so 0 is returned even if the reply lacks an "id" key.
                extract(jResponse, item);
                return 0;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    @Override
    public int delete(WeekProfile item) {
        // DELETE sends no body and the reply is never parsed; success depends only on the two
        // validity checks.
        String response = invokeRequest(RestClient.Verb.DELETE, String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT), null);
        if (isValidResponse(response) && isValidRequest()) {
            return 0;
        }
        return -1;
    }

    public boolean isValidJSON(JSONObject jItem) {
        // Only the presence of the key is required; an "id" whose value is JSON null still passes.
        return jItem.has(WeekProfileWebServiceClientAdapter.JSON_ID);
    }
    
    @Override
    public boolean extract(JSONObject jItem, WeekProfile item) {
        // The result is fixed here, so it stays true even if a later field fails to parse.
        boolean valid = isValidJSON(jItem);
        if (valid) {
            try {
                // Each field is copied only when present and non-null, so keys missing from a
                // partial reply keep the item's existing values.
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_ID)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_ID)) {
                    // getInt throws for a non-numeric id; that is caught by the outer handler,
                    // which then skips every field after it.
                    item.setId(jItem.getInt(WeekProfileWebServiceClientAdapter.JSON_ID));
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_NAME)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_NAME)) {
                    item.setName(jItem.getString(WeekProfileWebServiceClientAdapter.JSON_NAME));
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_MONDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_MONDAY)) {
                    try {
                        // A fresh day adapter parses the nested object; any exception inside is
                        // caught just below, so a bad Monday skips only that day, and the slot is
                        // set only when the day adapter's extract returns true.
                        DayProfileWebServiceClientAdapter monday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (monday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_MONDAY),
                                dayProfile)) {
                            item.setMonday(dayProfile);
                        }
                    } catch (Exception e){
                        // Logged for any exception from the day parse, not only for absent data.
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_TUESDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_TUESDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter tuesday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (tuesday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_TUESDAY),
                                dayProfile)) {
                            item.setTuesday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_WEDNESDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_WEDNESDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter wed = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (wed.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_WEDNESDAY),
                                dayProfile)) {
                            item.setWednesday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_THURSDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_THURSDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter thursday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (thursday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_THURSDAY),
                                dayProfile)) {
                            item.setThursday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_FRIDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_FRIDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter friday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (friday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_FRIDAY),
                                dayProfile)) {
                            item.setFriday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_SATURDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_SATURDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter saturday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (saturday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_SATURDAY),
                                dayProfile)) {
                            item.setSaturday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                // Same handling as the other six days: parsed independently, so one failing day
                // never blocks the rest.
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_SUNDAY)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_SUNDAY)) {
                    try {
                        DayProfileWebServiceClientAdapter sunday = new DayProfileWebServiceClientAdapter(context);
                        DayProfile dayProfile = new DayProfile(); 
                        if (sunday.extract(jItem.optJSONObject(WeekProfileWebServiceClientAdapter.JSON_SUNDAY),
                                dayProfile)) {
                            item.setSunday(dayProfile);
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Json doesn't contains DayProfile data");
                    }
                }
                if (jItem.has(WeekProfileWebServiceClientAdapter.JSON_PERIODS)
                        && !jItem.isNull(WeekProfileWebServiceClientAdapter.JSON_PERIODS)) {
                    // The whole period list is replaced, not merged, and only if extractItems
                    // completes without throwing.
                    ArrayList<Period> periods = new ArrayList<Period>();
                    PeriodWebServiceClientAdapter periodWSAdapter = new PeriodWebServiceClientAdapter(context); 
                    try {
                        // The week object itself is passed with the "periods" key, so the period
                        // adapter reads the array stored under that key.
                        periodWSAdapter.extractItems(jItem, WeekProfileWebServiceClientAdapter.JSON_PERIODS, periods);
                        item.setPeriods(periods);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return valid;
    }
    
    @Override
    public JSONObject itemToJson(WeekProfile item) {
        // Id and name are always put; with org.json a null value removes the key, so a null name
        // is left out of the output.
        JSONObject jItem = new JSONObject();
        try {
            jItem.put(WeekProfileWebServiceClientAdapter.JSON_ID, item.getId());
            jItem.put(WeekProfileWebServiceClientAdapter.JSON_NAME, item.getName());
            // Each non-null day becomes a reference such as {"monday":{"id":3}}; null days are
            // omitted rather than sent as JSON null.
            if (item.getMonday() != null) {
                DayProfileWebServiceClientAdapter monday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_MONDAY, monday.itemIdToJson(item.getMonday()));
            }
            if (item.getTuesday() != null) {
                DayProfileWebServiceClientAdapter tuesday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_TUESDAY, tuesday.itemIdToJson(item.getTuesday()));
            }
            if (item.getWednesday() != null) {
                DayProfileWebServiceClientAdapter wednesday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_WEDNESDAY,
                        wednesday.itemIdToJson(item.getWednesday()));
            }
            if (item.getThursday() != null) {
                DayProfileWebServiceClientAdapter thursday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_THURSDAY,
                        thursday.itemIdToJson(item.getThursday()));
            }
            if (item.getFriday() != null) {
                DayProfileWebServiceClientAdapter friday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_FRIDAY, friday.itemIdToJson(item.getFriday()));
            }
            if (item.getSaturday() != null) {
                DayProfileWebServiceClientAdapter saturday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_SATURDAY,
                        saturday.itemIdToJson(item.getSaturday()));
            }
            if (item.getSunday() != null) {
                DayProfileWebServiceClientAdapter sunday = new DayProfileWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_SUNDAY, sunday.itemIdToJson(item.getSunday()));
            }
            // Periods go out as the period adapter's id-only array for the list.
            if (item.getPeriods() != null) {
                PeriodWebServiceClientAdapter periodWSAdapter = new PeriodWebServiceClientAdapter(context);
                jItem.put(WeekProfileWebServiceClientAdapter.JSON_PERIODS,
                        periodWSAdapter.itemsIdToJson(item.getPeriods()));
            }
        } catch (JSONException e) {
            // On failure the partially filled object built so far is still returned.
            Log.e(TAG, e.getMessage());
        }
        return jItem;
    }

    @Override
    public JSONObject itemIdToJson(WeekProfile item) {
        // Holds only the id, for embedding this profile as a reference.
        JSONObject jItem = new JSONObject();
        try {
            jItem.put(WeekProfileWebServiceClientAdapter.JSON_ID, item.getId());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jItem;
    }

    @Override
    public int extractItems(JSONObject jItems, String jItemsKey, List<WeekProfile> items,
            int itemsLimit) throws JSONException {
        // optJSONArray yields null when the key is missing or not an array; then nothing is added
        // but Meta is still read.
        JSONArray jArrayItems = jItems.optJSONArray(jItemsKey);
        if (jArrayItems != null) {
            int length = jArrayItems.length();
            // A limit of zero or below means no cap; with 10 elements and a limit of 3, only the
            // first 3 are read.
            if (itemsLimit > 0 && length > itemsLimit) {
                length = itemsLimit;
            }
            for (int i = 0; i < length; i++) {
                // A non-object element throws JSONException to the caller, and items already added
                // stay in the list.
                JSONObject jItem = jArrayItems.getJSONObject(i);
                WeekProfile item = new WeekProfile();
                // extract's result is ignored, so an element without "id" is still added as a
                // mostly empty WeekProfile.
                this.extract(jItem, item);
                // Locks on the caller's list so each add is exclusive with other code that
                // synchronizes on the same list.
                synchronized (items) {
                    items.add(item);
                }
            }
        }
        // isNull is also true for a missing key, so the total is only read when a non-null "Meta"
        // exists; a Meta without "nbt" yields 0.
        if (!jItems.isNull("Meta")) {
            JSONObject jMeta = jItems.optJSONObject("Meta");
            return jMeta.optInt("nbt", 0);
        }
        // -1 means no Meta block, even if items were added.
        return -1;
    }

    @Override
    public int extractItems(JSONObject jItems, String jItemsKey, List<WeekProfile> items) throws JSONException {
        // A limit of 0 reads every element of the array.
        return extractItems(jItems, jItemsKey, items, 0);
    }
    
    public static String getUri() {
        // Relative resource name; the request methods append "/id" and REST_FORMAT to it.
        return "weekprofile";
    }
}
