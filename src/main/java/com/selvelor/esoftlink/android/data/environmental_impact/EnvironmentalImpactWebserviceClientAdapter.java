/*
 * Fetches the environmental impact for the stored subscription and turns the JSON reply into an
 * EnvironmentalImpact. Each shorter constructor hands on to the next one, passing null for the
 * mock host, port, API or token it leaves out, until all five values reach the base client.
 * getEnvironmentalImpact builds the path from getUri and the subscription id and sends a GET with
 * no body. It parses the reply only when both isValidResponse and isValidRequest pass, and returns
 * null otherwise.
 */
package com.selvelor.esoftlink.android.data.environmental_impact;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.utils.EslWebserviceClient;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class EnvironmentalImpactWebserviceClientAdapter extends EslWebserviceClient {

    /**
     * The period date in the reply is parsed with this pattern, year-month-day then
     * hours:minutes:seconds. A date in any other form makes fromJson throw, and
     * getEnvironmentalImpact does not catch that.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final Gson gson = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create();

    public EnvironmentalImpactWebserviceClientAdapter(@NonNull Context context) {
        this(context, null);
    }

    public EnvironmentalImpactWebserviceClientAdapter(@NonNull Context context, Integer mockPort) {
        this(context, null, mockPort);
    }

    public EnvironmentalImpactWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort) {
        this(context, mockHost, mockPort, null);
    }

    public EnvironmentalImpactWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi) {
        this(context, mockHost, mockPort, mockApi, null);
    }

    public EnvironmentalImpactWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi, String token) {
        super(context, mockHost, mockPort, mockApi, token);
    }

    public EnvironmentalImpact getEnvironmentalImpact() {
        // getUri adds no placeholder, so format fills only the one %s. For example, subscription
        // id 42 gives rte/42/environmental_impact. The id is read through the application context.
        final String strResponse = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s/environmental_impact",
                PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext())), null);

        // Both checks must pass. A valid body on a request the base client flags as invalid still
        // gives null.
        if (isValidResponse(strResponse) && isValidRequest()) {
            return gson.fromJson(strResponse, EnvironmentalImpact.class);
        }

        return null;
    }

    public static String getUri() {
        return "rte/";
    }
}
