/*
 * An abstract webservice adapter for String items whose one working conversion wraps a push token
 * in a JSON object. Each other override or helper returns 0, false or null without making a
 * request, so only itemToJson carries data.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.util.Log;

import com.selvelor.esoftlink.android.data.NotificationWebServiceFirebaseClientAdapter;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationWebServiceFirebaseClientAdapterBase turns a Firebase token into its JSON form.
 */
public abstract class NotificationWebServiceFirebaseClientAdapterBase extends WebServiceClientAdapter<String> {

    protected static String JSON_FCM_TOKEN = "token";

    public NotificationWebServiceFirebaseClientAdapterBase(Context context) {
        // Only the application context is passed to the superclass, so the adapter never holds an
        // activity or other short-lived context.
        super(context.getApplicationContext());
    }

    /**
     * @return String the URI fragment for the table queries
     */
    public static String getUri() {
        return "";
    }


    /**
     * delete does nothing.
     */
    @Override
    public int delete(String dbItem) {
        return 0;
    }

    @Override
    public int get(String item) {
        return 0;
    }

    @Override
    public int getAll(List<String> returnList) {
        // Intentionally does nothing
        return 0;
    }

    public int update(String item) {
        return 0;
    }

    @Override
    public boolean extract(JSONObject json, String dbItem) {
        return false;
    }

    public JSONObject contentValuesToJson(ContentValues values) {
        return null;
    }

    public boolean extractCursor(JSONObject json, MatrixCursor dbCursor) {
        return false;
    }

    @Override
    public JSONObject itemIdToJson(String item) {
        return null;
    }

    @Override
    public JSONObject itemToJson(String item) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The key is read from NotificationWebServiceFirebaseClientAdapter's JSON_FCM_TOKEN
            // rather than this class's own field. With org.json, a null item removes the key,
            // leaving an empty object.
            jsonObject.put(NotificationWebServiceFirebaseClientAdapter.JSON_FCM_TOKEN, item);
        } catch (JSONException e) {
            Log.e("EslWebserviceClient", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public int extractItems(JSONObject json, String dbKey, List<String> returnList) throws JSONException {
        return 0;
    }

    @Override
    public int extractItems(JSONObject json, String dbKey, List<String> returnList, int maxItems) throws JSONException {
        return 0;
    }

}
