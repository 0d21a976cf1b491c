/*
 * Talks to the expert-mode endpoints for the stored user and subscription. A GET reads the home
 * figures into an ExpertMode, and a POST sends the on/off state together with the mobile id. Both
 * methods build their paths from getUri, then the user id, then the subscription id, and accept a
 * reply only when isValidResponse and isValidRequest both pass. A rejected reply comes back as
 * null or false, and the exceptions the methods catch are logged to Crashlytics.
 */
package com.selvelor.esoftlink.android.data.expert_mode;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.utils.EslWebserviceClient;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpertModeWebserviceClientAdapter extends EslWebserviceClient {

    /**
     * A plain Gson with no date format is enough here, because ExpertMode has no date fields.
     */
    private final Gson gson = new GsonBuilder().create();

    public ExpertModeWebserviceClientAdapter(@NonNull Context context) {
        this(context, null);
    }

    public ExpertModeWebserviceClientAdapter(@NonNull Context context, Integer mockPort) {
        this(context, null, mockPort);
    }

    public ExpertModeWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort) {
        this(context, mockHost, mockPort, null);
    }

    public ExpertModeWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi) {
        this(context, mockHost, mockPort, mockApi, null);
    }

    public ExpertModeWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi, String token) {
        super(context, mockHost, mockPort, mockApi, token);
    }

    public ExpertMode getExpertModeDetail() {
        try {
            // The user id comes first, then the subscription id. For example, user 7 and
            // subscription 42 give expert/7/42/home.
            final String strResponse = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s/%s/home",
                    PreferencesUtils.getInstance().getUserId(context), PreferencesUtils.getInstance().getSubscriptionId(context)),
                    null);

            if (isValidResponse(strResponse) && isValidRequest()) {
                return gson.fromJson(strResponse, ExpertMode.class);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    public boolean saveExpertModeStatus(boolean expertModeOn) {
        try {
            // The body sent is an object with expertModeOn set to true or false and mobileId taken
            // from the preferences.
            JSONObject requestBody = new JSONObject();
            requestBody.put("expertModeOn", expertModeOn);
            requestBody.put("mobileId", PreferencesUtils.getInstance().getMobileId(context));

            final String strResponse = invokeRequest(RestClient.Verb.POST, String.format(getUri() + "%s/%s/status",
                    PreferencesUtils.getInstance().getUserId(context), PreferencesUtils.getInstance().getSubscriptionId(context)),
                    requestBody);

            // The reply content is never read. A reply that passes both checks is all that counts
            // as success.
            if (isValidResponse(strResponse) && isValidRequest()) {
                return true;
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return false;
    }

    public static String getUri() {
        return "expert/";
    }
}
