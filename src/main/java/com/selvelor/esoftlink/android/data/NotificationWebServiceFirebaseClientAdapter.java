/*
 * Registers a Firebase messaging token with the notification web service. update posts the body
 * built by itemToJson, which holds the token and the session id. It then hands a valid response to
 * the base's extract. The path comes from the notifications base URI.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.base.NotificationWebServiceFirebaseClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.NotificationsWebServiceClientAdapterBase;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationWebServiceFirebaseClientAdapter extends NotificationWebServiceFirebaseClientAdapterBase {
    protected static final String TAG = "NotificationWSCAdapter";

    public NotificationWebServiceFirebaseClientAdapter(Context context) {
        super(context);
    }

    /**
     * Returns 0 once the response is valid and parses as a JSON object, otherwise -1. The result
     * of extract is not consulted.
     */
    public int update(String firebaseToken, Integer subscriptionId, String uid, String sessionId) {
        int status = -1;

        // The format holds two placeholders, filled by uid and REST_FORMAT.
        final String response = invokeRequest(
                RestClient.Verb.POST,
                String.format(NotificationsWebServiceClientAdapterBase.getUri() + "/token%s", uid, REST_FORMAT),
                itemToJson(firebaseToken, sessionId)
        );

        if (isValidResponse(response) && isValidRequest()) {
            try {
                extract(new JSONObject(response), firebaseToken);
                status = 0;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return status;
    }

    /**
     * Builds the token body. With org.json, putting a null value removes the key, so a null
     * sessionId or token is left out rather than sent as null.
     */
    public JSONObject itemToJson(String firebaseToken, String sessionId) {
        final JSONObject json = new JSONObject();

        try {
            json.put(JSON_FCM_TOKEN, firebaseToken);
            json.put(NotificationsWebServiceClientAdapterBase.JSON_MOBILE_ID, sessionId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return json;
    }
}
