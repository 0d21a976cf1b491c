/*
 * Fetches one measure for a subscription from either the live or the log endpoint, and fills the
 * given Measure through the base's extract. The constructors only forward to
 * MeasureWebServiceClientAdapterBase. The path is built from the subscription base URI and this
 * adapter's getUri.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.base.MeasureWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.NotificationsWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.SubscriptionWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.Measure;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureWebServiceClientAdapter extends MeasureWebServiceClientAdapterBase {

    public MeasureWebServiceClientAdapter(Context context) {
        super(context);
    }

    public MeasureWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public MeasureWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public MeasureWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    public MeasureWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }

    /**
     * Returns 0 only when the response is valid and extract reports success, otherwise -1. A
     * subscriptionId of -1 skips the request. hasLiveData selects the live endpoint instead of
     * log.
     */
    public int get(Measure measure, Integer subscriptionId, String uid, String sessionId, boolean hasLiveData) {
        int status = -1;

        if (subscriptionId != -1) {
            final String mode = hasLiveData ? "live" : "log";
            // A non-null sessionId is sent as a query parameter named by the notifications base's
            // JSON_MOBILE_ID. A null one adds nothing.
            final String params = sessionId == null ?
                    "" : "?" + NotificationsWebServiceClientAdapterBase.JSON_MOBILE_ID + "=" + sessionId;
            // For subscriptionId 12, uid abc and live data, the path is the subscription URI, then
            // /12/abc/, this getUri, then /live, REST_FORMAT and the query.
            final String response = invokeRequest(RestClient.Verb.GET,
                    String.format(SubscriptionWebServiceClientAdapterBase.getUri() + "/%s/%s/" + getUri()
                            + "/" + "%s%s%s", subscriptionId, uid, mode, REST_FORMAT, params), null);

            if (isValidResponse(response) && isValidRequest()) {
                try {
                    status = extract(new JSONObject(response), measure) ? 0 : status;
                } catch (JSONException e) {
                    Log.e("MeasureWSClientAdapter", e.getMessage());
                }
            }
        }

        return status;
    }
}
