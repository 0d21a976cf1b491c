/*
 * Sends one subscription's eligibility data to the web service: survey results, the meter type, a
 * meter photo and the current eligibility phase. The answer, meter-type and phase calls go through
 * the base's invokeRequest and need isValidRequest plus a check on the body. The photo upload
 * builds its own OkHttp multipart request and sends the stored auth token as a cookie. The answer
 * and meter-type calls return 0 on success and -1 otherwise. The upload also returns 1 for a
 * non-2xx reply, and the phase call returns an ELIGIBILITY_PHASE_STATUS.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.base.EligibilityResultWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityResultWebServiceClientAdapter extends EligibilityResultWebServiceClientAdapterBase {
    /**
     * Result of sendEligibilityPhase. LOGOUT is returned only when the call was not a success and
     * the base's statusCode is 403.
     */
    public enum ELIGIBILITY_PHASE_STATUS {
        SUCCEEDED, FAILED, LOGOUT
    }
    /**
     * Keys used to build the request bodies. JSON_FILE_TO_UPLOAD is also the multipart part name
     * in uploadMeterPicture.
     */
    private final String JSON_RESULT = "jsonResult";
    private final String JSON_METER_TYPE = "meterType";
    private final String JSON_FILE_TO_UPLOAD = "fileToUpload";
    private final String JSON_ELIGIBILITY_PHASE_TYPE = "eligibilityPhase";
    private final String JSON_ELIGIBILITY_PHASE_STATUS = "status";

    public EligibilityResultWebServiceClientAdapter(Context context) {
        super(context);
    }

    public EligibilityResultWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public EligibilityResultWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public EligibilityResultWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    public EligibilityResultWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }

    /**
     * Takes the base serialization and drops the JSON_ID key, so the posted result carries no id.
     * JSONObject.remove does nothing if the key is absent.
     */
    @Override
    public JSONObject itemToJson(EligibilityResult item) {
        final JSONObject json = super.itemToJson(item);

        json.remove(JSON_ID);

        return json;
    }

    /**
     * Returns 0 on success and -1 otherwise. With subscriptionId -1 or a null uid, no request is
     * made. When ignoreResponse is true, the body is not inspected, but isValidRequest must still
     * hold.
     */
    public int sendEligibilityAnswer(EligibilityResult eligibilityResult, final int subscriptionId, String uid, boolean ignoreResponse) {
        int status = -1;

        if (subscriptionId != -1 && uid != null) {
            // The serialized result is nested under jsonResult. If put fails, the error is logged
            // and an empty object is still posted.
            final JSONObject json = new JSONObject();

            try {
                json.put(JSON_RESULT, itemToJson(eligibilityResult));
            } catch (JSONException e) {
                Log.e("EligiWSClientAdapter", e.getMessage());
            }

            // For subscriptionId 12 and uid abc, the path is
            // subscription/12/abc/eligibility/results followed by REST_FORMAT.
            final String response = invokeRequest(RestClient.Verb.POST,
                    String.format("subscription/%s/%s/eligibility/results%s", subscriptionId, uid, REST_FORMAT), json);

            // Short-circuit order matters: with ignoreResponse true, isValidOKResponse is never
            // called, so a body other than "OK" is accepted.
            if ((ignoreResponse || isValidOKResponse(response)) && isValidRequest()) {
                status = 0;
            }
        }

        return status;
    }

    /**
     * Returns 0 when the base accepts the response and the request, and -1 otherwise. As in
     * sendEligibilityAnswer, a -1 subscriptionId or a null uid skips the call.
     */
    public int updateMeterType(int meterType, final int subscriptionId, String uid) {
        int status = -1;

        if (subscriptionId != -1 && uid != null) {
            final JSONObject json = new JSONObject();

            int type = 0;

            // Only the three known meter types are sent as is, anything else is reported as 0
            if (meterType == Constants.MONOPHASE_METER_TYPE || meterType == Constants.TRIPHASE_METER_TYPE || meterType == Constants.NO_METER_TYPE) {
                type = meterType;
            }

            try {
                json.put(JSON_METER_TYPE, type);
            } catch (JSONException e) {
                Log.e("EligiWSClientAdapter", e.getMessage());
            }

            final String response = invokeRequest(RestClient.Verb.POST,
                    String.format("subscription/%s/%s/eligibility/updateMeterType%s", subscriptionId, uid, REST_FORMAT), json);

            // Unlike sendEligibilityAnswer, this uses the base's general isValidResponse rather
            // than the exact "OK" body check.
            if (isValidResponse(response) && isValidRequest()) {
                status = 0;
            }
        }

        return status;
    }

    /**
     * Three results: -1 when an IOException occurs before a reply, 0 for a 2xx reply, and 1 for
     * any other reply. The path uses mdpReference where the other calls use uid, and it ends in a
     * fixed .json rather than REST_FORMAT.
     */
    public int uploadMeterPicture(File file, final int subscriptionId, String mdpReference) {
        int status = -1;

        try {
            OkHttpClient client = HttpClientBuilderFactory.INSTANCE.getClient();

            // A single form-data part named fileToUpload carries the file under its own name,
            // typed image/jpeg whatever the file holds.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + JSON_FILE_TO_UPLOAD + "\"; filename=\"" + file.getName() + "\""),
                            RequestBody.create(file, MediaType.parse("image/jpeg"))
                    )
                    .build();


            // A missing token becomes an empty Cookie value, so the header is always set to a
            // non-null string.
            String authToken = PreferencesUtils.getInstance().getAuthToken(ESoftLinkApplication.getAppContext());
            Request request = new Request.Builder()
                    .header("Cookie", authToken == null ? "" : authToken)
                    .url(ConfigApi.getProdUrl()
                            + "subscription/" + subscriptionId + "/" + mdpReference + "/eligibility/meterPicture.json")
                    .post(requestBody)
                    .build();

            // Try-with-resources closes the response body. isSuccessful is true only for codes 200
            // to 299.
            try (Response response = client.newCall(request).execute()) {
                status = response.isSuccessful() ? 0 : 1;
            }


        } catch (IOException e) {
            // Covers network failures and problems reading the file. status stays -1.
            Crashlytics.logException(e);
        }

        return status;
    }

    /**
     * Posts {"eligibilityPhase": name}. If the body cannot be built, FAILED is returned without
     * any request.
     */
    public ELIGIBILITY_PHASE_STATUS sendEligibilityPhase(int subscriptionId, String uid, String eligibilityPhaseName) {
        final JSONObject json = new JSONObject();
        try {
            json.put(JSON_ELIGIBILITY_PHASE_TYPE, eligibilityPhaseName);
        } catch (JSONException e) {
            Log.e("EligiWSClientAdapter", "An error occurred while creating eligibility phase object", e);
            return ELIGIBILITY_PHASE_STATUS.FAILED;
        }

        Log.d("EligibilityPhaseWorker", "json : "+json.toString());
        // The format has two placeholders, so only subscriptionId and uid are inserted and the
        // path ends at /eligibility/status.
        final String response = invokeRequest(RestClient.Verb.POST,
                String.format("subscription/%s/%s/eligibility/status", subscriptionId, uid, REST_FORMAT), json);

        Log.d("EligibilityPhaseWorker", "response : "+response);
        // Success is tested first. The 403 check applies only to a call that did not succeed, and
        // any other outcome is FAILED.
        if (isSuccessResponse(response) && isValidRequest()) {
            return ELIGIBILITY_PHASE_STATUS.SUCCEEDED;
        } else if (statusCode == 403) {
            return ELIGIBILITY_PHASE_STATUS.LOGOUT;
        } else {
            return ELIGIBILITY_PHASE_STATUS.FAILED;
        }
    }

    /**
     * True only when the raw body is exactly the JSON string "OK", quotes included. Extra
     * whitespace or different case fails.
     */
    private boolean isValidOKResponse(String rawResponse) {
        final String STATUS_OK = "\"OK\"";

        return rawResponse.equals(STATUS_OK);
    }

    /**
     * Parses the body as a JSON object and compares its status field to success, ignoring case.
     * For example, {"status":"SUCCESS"} gives true and {"status":"ok"} gives false. Non-JSON
     * bodies and a missing key are logged and give false.
     */
    private boolean isSuccessResponse(String rawJson) {
        final String JSON_STATUS = "status";
        final String SUCCESS = "success";

        try {
            final JSONObject json = new JSONObject(rawJson);

            return SUCCESS.equalsIgnoreCase(json.getString(JSON_STATUS));
        } catch (Exception e) {
            Log.e("EligiWSClientAdapter", "An error occurred while parsing response", e);
        }

        return false;
    }
}
