/*
 * Sends subscription-scoped REST requests and turns their replies into statuses or filled objects.
 * Most methods read the user id and subscription id from PreferencesUtils and format a URL under
 * getUri(); registration uses the probe base URI instead. Each method sends its request through
 * the inherited invokeRequest, then checks isValidResponse and isValidRequest, or reads the
 * inherited statusCode, and parses the body with org.json or Gson. Those checks come after
 * invokeRequest, so they describe the call just made. Results come back as int codes (0 for
 * success, -1 for local or request failure, or a server code), booleans, caller-supplied objects
 * filled in place, or new result objects.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selvelor.esoftlink.android.data.api.ApiStatus;
import com.selvelor.esoftlink.android.data.base.ProbeWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.SubscriptionWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.WebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.decomposition.PeriodValidation;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.data.max_power.MaxPower;
import com.selvelor.esoftlink.android.data.meter_detection.MeterDetectionOffsets;
import com.selvelor.esoftlink.android.data.meter_detection.MeterDetectionResult;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.UserConsumption;
import com.selvelor.esoftlink.android.entity.WifiConnection;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionWebServiceClientAdapter
        extends SubscriptionWebServiceClientAdapterBase {

    /**
     * Period information.
     */
    public static final String COMSUMPTION_DAY = "sod";
    /**
     * getBudgetData puts its period argument verbatim into the period query parameter, so passing
     * COMSUMPTION_WEEK ends the URL with ?period=sow.
     */
    public static final String COMSUMPTION_FULL_DAY = "fday";
    public static final String COMSUMPTION_WEEK = "sow";
    public static final String COMSUMPTION_MONTH = "som";
    public static final String COMSUMPTION_YEAR = "soy";

    /**
     * Each constructor only forwards its arguments to SubscriptionWebServiceClientAdapterBase; no
     * extra state is set here.
     */
    public SubscriptionWebServiceClientAdapter(Context context) {
        super(context);
    }

    public SubscriptionWebServiceClientAdapter(Context context, String email,
                                               Integer id) {
        super(context, email, id);
    }

    public SubscriptionWebServiceClientAdapter(Context context, String city,
                                               Integer zip, String street) {
        super(context, city, zip, street);
    }

    public SubscriptionWebServiceClientAdapter(Context context,
                                               String streetNumber, Integer streetCode, String streetIsland,
                                               String poBox) {
        super(context, streetNumber, streetCode, streetIsland, poBox);
    }

    public SubscriptionWebServiceClientAdapter(Context context, Integer id) {
        super(context, id);
    }

    /**
     * Accepts every JSON object, so nothing is rejected at this level.
     */
    @Override
    public boolean isValidJSON(JSONObject json) {
        return true;
    }

    /**
     * Starts from the base serialization and drops the id. When a probe is present, it nests that
     * probe as serialized by ProbeWebServiceClientAdapter. If the put throws, the error is only
     * logged and the object is returned without the probe.
     */
    @Override
    public JSONObject itemToJson(Subscription item) {
        JSONObject json = super.itemToJson(item);
        json.remove(JSON_ID);

        try {
            if (item.getProbe() != null) {
                ProbeWebServiceClientAdapter adapter = new ProbeWebServiceClientAdapter(context);
                json.put(JSON_PROBE, adapter.itemToJson(item.getProbe()));
            }
        } catch (JSONException e) {
            Log.d("SubWSClientAdapter", e.getMessage());
        }
        return json;
    }

    /**
     * Requests for consumption information.
     *
     * @param period      - requested period.
     * @param consumption - structure to fill with result.
     * @return - 0 if OK, -1 if not.
     */
    public int getBudgetData(String period, UserConsumption consumption) {
        // Starts at -1 and stays there when no user id is stored, because then no request is sent.
        int status = -1;
        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        // With user 12 and subscription abc, the path becomes getUri() + "/12/abc/consumption" +
        // REST_FORMAT + "?period=sod". It is built before the user-id check but is only used after
        // it.
        String methodName = String.format(
                getUri() + "/%s/%s/consumption%s?period=%s",
                userId, PreferencesUtils.getInstance()
                        .getSubscriptionId(context), REST_FORMAT, period);

        if (userId != -1) {
            String response = invokeRequest(RestClient.Verb.GET, methodName,
                    null);
            if (isValidResponse(response) && isValidRequest()) {

                try {
                    JSONObject json = new JSONObject(response);

                    // The connected flag is copied only when present and non-null; otherwise the
                    // consumption keeps its previous value.
                    if (json.has(JSON_ISCONNECTED)
                            && !json.isNull(JSON_ISCONNECTED))
                        consumption.setConnected(json
                                .getBoolean(JSON_ISCONNECTED));

                    if (json.has(JSON_TOTAL) && !json.isNull(JSON_TOTAL))
                        consumption.setTotal((float) json.getDouble(JSON_TOTAL));

                    // Success depends only on a non-null total in the reply. The remaining fields
                    // below are optional and do not change the status.
                    status = json.has(JSON_TOTAL)
                            && !json.isNull(JSON_TOTAL) ? 0
                            : -1;

                    // Absent or null optional fields are reset rather than kept: price, basic
                    // price, reference and vehicle type become null, and goal, CO2 impact and
                    // vehicle km become -1. A stale value from an earlier call therefore cannot
                    // survive.
                    if (json.has(JSON_PRICE) && !json.isNull(JSON_PRICE))
                        consumption.setPrice((float) json.getDouble(JSON_PRICE));
                    else
                        consumption.setPrice(null);

                    if (json.has(JSON_BASIC_PRICE) && !json.isNull(JSON_BASIC_PRICE))
                        consumption.setBasicPrice((float) json.getDouble(JSON_BASIC_PRICE));
                    else
                        consumption.setBasicPrice(null);

                    if (json.has(JSON_GOAL) && !json.isNull(JSON_GOAL))
                        consumption.setGoal(json.getInt(JSON_GOAL));
                    else
                        consumption.setGoal(-1);

                    if (json.has(JSON_TARGET_STD)
                            && !json.isNull(JSON_TARGET_STD))
                        consumption.setReference((float) json.getDouble(JSON_TARGET_STD));
                    else
                        consumption.setReference(null);

                    // Parses timestamps with a numeric zone offset such as +0100. withOffsetParsed
                    // keeps that offset in the resulting DateTime instead of converting to the
                    // default zone.
                    DateTimeFormatter format = DateTimeFormat
                            .forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    // Unlike the fields above, time and start period are left untouched when
                    // absent. An unparsable value is only logged, so the earlier value remains.
                    if (json.has(JSON_TIME) && !json.isNull(JSON_TIME))
                        try {
                            consumption.setTime(format.withOffsetParsed()
                                    .parseDateTime(json.getString(JSON_TIME)));
                        } catch (IllegalArgumentException e) {
                            Log.e("SubWSClientAdapter", e.getMessage());
                        }
                    if (json.has(JSON_START_PERIOD)
                            && !json.isNull(JSON_START_PERIOD))
                        try {
                            consumption.setStartPeriod(format.withOffsetParsed()
                                    .parseDateTime(json.getString(JSON_START_PERIOD)));
                        } catch (IllegalArgumentException e) {
                            Log.e("SubWSClientAdapter", e.getMessage());
                        }

                    if (json.has(JSON_CO2_IMPACT_RESULT) && !json.isNull(JSON_CO2_IMPACT_RESULT))
                        consumption.setCo2Impact(json.getDouble(JSON_CO2_IMPACT_RESULT));
                    else
                        consumption.setCo2Impact(-1d);

                    if (json.has(JSON_VEHICLE_TYPE_IMPACT_RESULT) && !json.isNull(JSON_VEHICLE_TYPE_IMPACT_RESULT))
                        consumption.setImpactVehicleType(json.getString(JSON_VEHICLE_TYPE_IMPACT_RESULT));
                    else
                        consumption.setImpactVehicleType(null);

                    if (json.has(JSON_VEHICLE_KM_IMPACT_RESULT) && !json.isNull(JSON_VEHICLE_KM_IMPACT_RESULT))
                        consumption.setImpactVehicleKm(json.getInt(JSON_VEHICLE_KM_IMPACT_RESULT));
                    else
                        consumption.setImpactVehicleKm(-1);

                } catch (JSONException e) {
                    Log.e("SubWSClientAdapter", e.getMessage());
                }
            } else {
                status = -1;
            }
        }

        return status;
    }

    /**
     * Request for field registration.
     *
     * @param subscription - information to fill into the server.
     * @param probeId      - id of associated probe.
     * @param password     - password sent along with the probe id.
     * @return - status of the request, -1 if failed.
     */
    public int sendWWizardAnswers(Subscription subscription, int probeId,
                                  String password) {
        // Returns -1 without any request when the probe id is -1.
        int status = -1;

        if (probeId != -1) {
            // Uses the probe base URI, not this adapter's URI. The probe id and the password go
            // into the path, as in probeUri/7/secret/register followed by REST_FORMAT.
            String methodName = String.format(
                    ProbeWebServiceClientAdapterBase.getUri()
                            + "/%s/%s/register%s", probeId, password,
                    REST_FORMAT);

            // The body is itemToJson(subscription), so it carries no id and includes the nested
            // probe when the subscription has one.
            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    itemToJson(subscription));
            if (isValidResponse(response) && isValidRequest()) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Status is set to 0 before extract runs. A JSONException in extract or in
                    // parsing still resets it to -1 in the catch below.
                    status = 0;
                    extract(json, subscription);

                    // Runs only after extract has refilled the subscription from the server reply,
                    // so the saved preferences reflect the server's view.
                    PreferencesUtils.getInstance().saveHousingComparatorPreferences(
                            context, subscription);

                } catch (JSONException e) {
                    Log.e("SubWSClientAdapter", e.getMessage());
                    status = -1;
                }
            } else {
                status = -1;
            }
        }

        return status;
    }

    /**
     * Start installation.
     *
     * @param probeId        - id of associated probe.
     * @param installationId - id of the installation.
     * @return - status of the request, -1 if failed.
     */
    public int sendInstallationStartProcess(int probeId, String installationId) {
        // Returns -1 with no request when the probe id is -1.
        int status = -1;

        if (probeId != -1) {

            JSONObject installationItem = new JSONObject();
            try {
                // The body is a single status field set to the begin value. A failed put is only
                // logged, and the request is still sent with an empty object.
                installationItem.put(JSON_STATUS, JSON_STATUS_VALUE_BEGIN);
            } catch (JSONException e) {
                Log.e("SubWSClientAdapter", e.getMessage());
            }

            // This path takes the probe id and installation id as path segments and has no
            // REST_FORMAT suffix.
            String methodName = String.format(
                    getUri()
                            + "/%s/%s/installation/start", probeId, installationId);

            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    installationItem);
            // The reply body is not parsed; only response and request validity decide between 0
            // and -1.
            if (isValidResponse(response) && isValidRequest()) {
                status = 0;
            } else {
                status = -1;
            }
        }

        return status;
    }

    /**
     * Serializes only the four installation-progress values: tutorial seen, wizard passed, paired
     * flag and state. If a put throws, the error is logged and the fields added so far are
     * returned.
     */
    public JSONObject itemToJsonForInstallationState(Subscription item) {
        JSONObject json = new JSONObject();

        try {
            json.put(JSON_TUTORIALSEEN, item.isTutorialSeen());
            json.put(JSON_WIZARDPASSED, item.isWizardPassed());
            json.put(
                    JSON_ERLPAIRED,
                    item.isErlPaired());
            json.put(
                    JSON_ERLSTATE,
                    item.getErlState());
        } catch (JSONException e) {
            Log.e("SubWSClientAdapter", e.getMessage());
        }
        return json;
    }

    /**
     * Convert user settings information to JSON Object.
     *
     * @param item - information related to the user.
     * @return - JSON Object.
     */
    public JSONObject itemToJsonForSettings(Subscription item) {
        JSONObject json = new JSONObject();

        try {
            // The goal is always written. The user block is added only when a user is set,
            // serialized by the shared UserWebServiceClientAdapter instance.
            json.put(JSON_GOAL, item.getGoal());
            if (item.getUser() != null) {
                UserWebServiceClientAdapter userAdapter = UserWebServiceClientAdapter.getInstance(context);
                json.put(JSON_USER, userAdapter.itemToJsonForSettings(item.getUser()));
            }
        } catch (JSONException e) {
            Log.e("SubWSClientAdapter", e.getMessage());
        }
        return json;
    }

    /**
     * Request for application notation.
     *
     * @param rating - rating value.
     * @return - true if the request succeeded.
     */
    public boolean rateApplication(int rating) {

        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        // Sends the rating as query parameters with mobileOS fixed to Android. A rating of 4 for
        // user 12 gives /12/rating + REST_FORMAT + ?mobileOS=Android&rating=4.
        String methodName = String.format(
                getUri() + "/%s/rating%s?mobileOS=%s&rating=%s",
                userId, REST_FORMAT, "Android", rating);

        // Without a stored user id, no request is made and false is returned.
        if (userId != -1) {
            // The reply body is ignored; only isValidRequest decides the result.
            invokeRequest(RestClient.Verb.GET, methodName, null);
            if (isValidRequest()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Request a prm decryption.
     *
     * @param prm             - crypted prm.
     * @param referenceToUse  - receives the reference to use, if any.
     * @return - status of the request.
     */
    public int decryptPrm(String prm, StringBuilder referenceToUse) {
        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/decryptprm%s", userId,
                subscriptionId, REST_FORMAT);

        // Requires a stored user id, a subscription id and a non-null prm; otherwise it falls
        // through to -1 without a request.
        if (userId != -1 && subscriptionId != null && prm != null) {
            JSONObject prmItem = new JSONObject();
            try {
                prmItem.put(JSON_ENCRYPTED_PRM, prm);
            } catch (JSONException e) {
                Log.e("SubWSClientAdapter", e.getMessage());
                return -1;
            }

            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    prmItem);

            if (isValidResponse(response) && isValidRequest()) {
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.has(JSON_IS_CORRECT)
                            && !json.isNull(JSON_IS_CORRECT)) {
                        // 0 means the prm is correct. Otherwise the server's prm status code is
                        // returned, and the reference to use is appended to referenceToUse when
                        // present. The builder is appended to, not cleared, so callers should pass
                        // an empty one.
                        if (json.getBoolean(JSON_IS_CORRECT))
                            return 0;
                        else {
                            // A reply marked incorrect but carrying no prm status returns -1, and
                            // referenceToUse is left unchanged.
                            if (json.has(JSON_PRM_STATUS)
                                    && !json.isNull(JSON_PRM_STATUS)) {
                                if (json.has(JSON_REFERENCE_TO_USE)
                                        && !json.isNull(JSON_REFERENCE_TO_USE))
                                    referenceToUse.append(json.getString(JSON_REFERENCE_TO_USE));
                                return json.getInt(JSON_PRM_STATUS);
                            } else
                                return -1;
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, and the method ends at the -1 below. The same
                    // happens when the reply lacks the correctness flag.
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Request a cid decryption.
     *
     * @param cid - encrypted cid.
     * @return - status of the request.
     */
    public int decryptCid(String cid) {

        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/decryptcid%s", userId, subscriptionId, REST_FORMAT);

        // Requires a stored user id, a subscription id and a non-null cid; otherwise no request is
        // sent and -1 is returned.
        if (userId != -1 && subscriptionId != null && cid != null) {
            JSONObject cidItem = new JSONObject();
            try {
                cidItem.put(JSON_ENCRYPTED_CID, cid);
            } catch (JSONException e) {
                Log.e("SubWSClientAdapter", e.getMessage());
                return -1;
            }

            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    cidItem);

            if (isValidResponse(response) && isValidRequest()) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The server's cid status is returned as is. A missing status, an invalid
                    // reply or a parse error all end at -1, so a server value of -1 looks the same
                    // as a local failure.
                    if (json.has(JSON_CID_STATUS)
                            && !json.isNull(JSON_CID_STATUS))
                        return json.getInt(JSON_CID_STATUS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Request a wifi connection information encryption.
     *
     * @param connection - wifi connection information to crypt, filled with the encrypted information.
     * @return - true if the connection was encrypted.
     */
    public boolean encryptConnection(WifiConnection connection) {
        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/encryptConnection%s", userId,
                subscriptionId, REST_FORMAT);

        // Requires a stored user id, a subscription id, and both SSID and password set on the
        // connection; otherwise false is returned without a request.
        if (userId != -1 && subscriptionId != null && connection.getSsid() != null && connection.getPassword() != null) {
            JSONObject cidItem = new JSONObject();
            try {
                cidItem.put(JSON_SSID, connection.getSsid());
                cidItem.put(JSON_PASSWORD, connection.getPassword());
            } catch (JSONException e) {
                Log.e("SubWSClientAdapter", e.getMessage());
                return false;
            }

            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    cidItem);

            if (isValidResponse(response) && isValidRequest()) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The connection object is updated in place. The SSID is written before the
                    // password is checked, so a reply with an SSID but no password returns false
                    // with the new SSID and the old password.
                    if (json.has(JSON_SSID)
                            && !json.isNull(JSON_SSID))
                        connection.setSsid(json.getString(JSON_SSID));
                    else
                        return false;

                    if (json.has(JSON_PASSWORD)
                            && !json.isNull(JSON_PASSWORD))
                        connection.setPassword(json.getString(JSON_PASSWORD));
                    else
                        return false;

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Request to send a notification error status.
     *
     * @return - status of the request.
     */
    public boolean sendNotificationStatus(int errorCode) {
        // The model is the manufacturer and model joined by one space; manufacturer M and model X
        // give "M X".
        String currentMobileModel = Build.MANUFACTURER + " " + Build.MODEL;

        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/sendNotifStatus%s", userId,
                subscriptionId, REST_FORMAT);

        // An error code of -1 is treated as no error, and nothing is sent.
        if (userId != -1 && subscriptionId != null && errorCode != -1) {
            JSONObject statusItem = new JSONObject();
            try {
                statusItem.put(JSON_ERROR_CODE, errorCode);
                statusItem.put(JSON_PHONE_MODEL, currentMobileModel);
            } catch (JSONException e) {
                Log.e("SubWSClientAdapter", e.getMessage());
                return false;
            }

            String response = invokeRequest(RestClient.Verb.POST, methodName,
                    statusItem);

            if (isValidResponse(response) && isValidRequest()) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The result is the server's errorAdded flag. A missing flag, an invalid reply
                    // or a parse error all give false.
                    if (json.has(JSON_ERROR_ADDED)
                            && !json.isNull(JSON_ERROR_ADDED))
                        return json.getBoolean(JSON_ERROR_ADDED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Request to send a signal price survey.
     *
     * @return - status of the request.
     */
    public int sendSignalPriceSurvey(int elecProviderId, boolean heatingExists, String devices) {
        // Unlike the other requests, this one does not check for a stored user id or subscription
        // id before sending.
        int result = -1;

        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(getUri() + "/%s/%s/specialPrice/survey", userId,
                subscriptionId, REST_FORMAT);

        // If building the body fails, the exception goes to Crashlytics and -1 is returned without
        // a request.
        JSONObject statusItem = new JSONObject();
        try {
            statusItem.put(JSON_SPECIAL_PRICING_ID, elecProviderId);
            statusItem.put(JSON_SPECIAL_PRICING_HABITS, heatingExists);
            statusItem.put(JSON_SPECIAL_PRICING_DEVICES, devices);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return result;
        }

        // The reply body is ignored. The result is the inherited statusCode, read right after this
        // call, so nothing may run another request in between.
        invokeRequest(RestClient.Verb.POST, methodName, statusItem);
        result = statusCode;

        return result;
    }

    /**
     * Start a meter detection with the given offsets.
     *
     * @param offsets - power alterations and levels to reach.
     * @return the result of the detection.
     */
    public MeterDetectionResult launchMeterDetection(
            MeterDetectionOffsets offsets) {
        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/meterDetection", userId, subscriptionId,
                REST_FORMAT);

        JSONObject jsonParams = null;

        try {
            // Gson serializes the offsets, and the text is reparsed into a JSONObject because
            // invokeRequest takes a JSONObject body.
            String stringResult = new Gson().toJson(offsets);
            jsonParams = new JSONObject(stringResult);

            String stringResult2 = invokeRequest(RestClient.Verb.POST, methodName, jsonParams);
            // Gson returns null for an empty reply. In that case an empty result is built, so
            // callers always get an object whose statusCode is the inherited request status.
            MeterDetectionResult result = new Gson().fromJson(stringResult2, MeterDetectionResult.class);
            if (result == null)
                result = new MeterDetectionResult();
            result.statusCode = statusCode;

            return result;

        } catch (Exception e) {
            Crashlytics.logException(e);
            MeterDetectionResult result = new MeterDetectionResult();
            result.statusCode = -1;
            return result;
        }
    }

    /**
     * Request to fetch parameters for the meter detection.
     *
     * @return - the parameters.
     */
    public MeterDetectionParameters getMeterDetectionParameters() {
        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance()
                .getSubscriptionId(context);
        String methodName = String.format(
                getUri() + "/%s/%s/meterDetectionParameters", userId, subscriptionId,
                REST_FORMAT);

        try {
            String stringResult = invokeRequest(RestClient.Verb.GET, methodName, null);
            // Returns null when Gson yields nothing from an empty reply, and also when any
            // exception is caught below. Callers must handle null.
            MeterDetectionParameters result = new Gson().fromJson(stringResult, MeterDetectionParameters.class);

            return result;

        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    public ApiStatus<MaxPower> getMaxPowerForYear() {
        // The ids are read on the calling thread before the lambda, so the supplier captures fixed
        // values.
        final Integer userId = PreferencesUtils.getInstance().getUserId(context);
        final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);

        // The lambda only builds the maxPower URL and returns the raw reply. It is handed to
        // executeQuery together with MaxPower.class, matching the ApiStatus<MaxPower> returned.
        return executeQuery(() -> {
            String methodName = String.format(getUri() + "/%s/%s/maxPower", userId, subscriptionId, REST_FORMAT);
            return invokeRequest(RestClient.Verb.GET, methodName, null);
        }, MaxPower.class);
    }

    public ApiStatus<UsagesDecomposition> getUsagesDecomposition() {
        // The ids are captured the same way as for max power, before executeQuery runs the
        // request.
        final Integer userId = PreferencesUtils.getInstance().getUserId(context);
        final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);

        // The consumptionPeriod reply is passed to executeQuery along with
        // UsagesDecomposition.class as its target type.
        return executeQuery(() -> {
            String methodName = String.format(getUri() + "/%s/%s/consumptionPeriod", userId, subscriptionId, REST_FORMAT);
            return invokeRequest(RestClient.Verb.GET, methodName, null);
        }, UsagesDecomposition.class);
    }

    public ApiStatus postUsagesDecompositionPeriodValidation(final PeriodValidation period) {
        final Integer userId = PreferencesUtils.getInstance().getUserId(context);
        final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);

        return executeQuery(() -> {
            JSONObject jsonTicket = null;
            try {
                // Only fields marked with Gson's @Expose are serialized. If reparsing into a
                // JSONObject fails, the error goes to Crashlytics and the request is still sent
                // with a null body.
                String stringResult = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(period);
                jsonTicket = new JSONObject(stringResult);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }

            // The feedback status travels in the query string as well as in whatever the exposed
            // fields carry in the body.
            String methodName = String.format(getUri() + "/%s/%s/consumptionPeriodFeedback?feedbackStatus=%s",
                    userId, subscriptionId, period.feedbackStatus, REST_FORMAT);
            return invokeRequest(RestClient.Verb.POST, methodName, jsonTicket);
        }, ApiStatus.class);
    }

}
