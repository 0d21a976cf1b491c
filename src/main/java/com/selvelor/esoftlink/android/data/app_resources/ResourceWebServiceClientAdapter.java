/*
 * Reads two app-wide settings from the server with body-less GETs through the base adapter's
 * invokeRequest. One is the latest Android version record, which Gson parses into
 * AppVersionUpdate; the other is an integer from the WifiMinValue key. Each returns null or -1
 * when the response or request check fails or parsing throws.
 */
package com.selvelor.esoftlink.android.data.app_resources;

import android.content.Context;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.base.ResourceWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceWebServiceClientAdapter extends ResourceWebServiceClientAdapterBase{
    public static final String wifiMinValueField = "WifiMinValue";
    private final Gson gson = new GsonBuilder().create();


    public ResourceWebServiceClientAdapter(Context context) {
        super(context);
    }

    public AppVersionUpdate checkUpdateApplicationVersion() {
        // The version parameter is a fixed constant, so every call sends the same query.
        String url = String.format("version/fetchlastversion?mobileOS=Android&version=%s", 114);
        String response = invokeRequest(RestClient.Verb.GET, url, null);

       if (isValidResponse(response) && isValidRequest()) {
           try {
               // Keys absent from the reply leave fields at Java defaults: null, 0 or false.
               return gson.fromJson(response, AppVersionUpdate.class);
           } catch (Exception e) {
               Crashlytics.logException(e);
           }
        }

       return null;
    }

    public int getEligibilityWifiThreshold() {
        int pricePeriodsCount = -1;
        String url = "version/wififorceminvalue";
        String response = invokeRequest(RestClient.Verb.GET, url, null);

        if (isValidResponse(response) && isValidRequest()) {
            try {
                JSONObject jsonResponse  = new JSONObject(response);
                // Checking isNull keeps a JSON null from reaching getInt, and the result then
                // stays -1.
                if (jsonResponse.has(wifiMinValueField) && !jsonResponse.isNull(wifiMinValueField)) {
                    pricePeriodsCount = jsonResponse.getInt(wifiMinValueField);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return pricePeriodsCount;

    }
}
