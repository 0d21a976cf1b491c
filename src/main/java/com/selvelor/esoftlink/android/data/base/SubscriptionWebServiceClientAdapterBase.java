/*
 * Converts subscription records between the REST API's JSON and Subscription entities, and sends
 * scan, diagnostic and serial-number reports for the current user. Most requests build their URL
 * from ids stored in PreferencesUtils and go through the inherited invokeRequest. The reply is
 * parsed only after isValidResponse and isValidRequest both pass. Every read goes through extract,
 * which copies the fields that are present and hands nested probe, user and eligibility data to
 * those entities' own adapters. extractItems applies extract across a JSON array and reports a
 * total from a Meta block, while itemToJson and postJson build the outgoing bodies.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.wifi.data.AtomeWifi;
import com.selvelor.esoftlink.android.view.installation.wifi.data.SecurityFeature;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter WebService Subscription base.
 */



public abstract class SubscriptionWebServiceClientAdapterBase extends WebServiceClientAdapter<Subscription> {

    /**
     * Tag for every Log.e call in this class; JSON parse failures in the request methods are
     * logged under it and turned into -1 rather than thrown.
     */
    protected static final String TAG = "SubWSClientAdapter";

    /**
     * JSON key names. They are static but not final, so assigning one at run time changes it for
     * every instance. extract and itemToJson reach them through
     * SubscriptionWebServiceClientAdapter, so a static of the same name declared in that subclass
     * would hide the value given here.
     */
    protected static String JSON_OBJECT_SUBSCRIPTION = "Subscription";
    protected static String JSON_ID = "id";
    protected static String JSON_HEATER_TYPE = "heaterType";
    protected static String JSON_HEATER = "heater";
    protected static String JSON_QUANTITYPEOPLE = "quantityPeople";
    protected static String JSON_TUTORIALSEEN = "tutorialSeen";
    protected static String JSON_WIZARDPASSED = "wizardPassed";
    protected static String JSON_WIZARD_UP_TO_DATE = "wizardUpToDate";
    protected static String JSON_ERLPAIRED = "erlPaired";
    protected static String JSON_CUSTOMERID = "customerId";
    protected static String JSON_SERIAL_NUMBER = "serialNumber";
    protected static String JSON_GOAL = "goal";
    protected static String JSON_REFERENCE = "reference";
    protected static String JSON_MATRICULE = "matricule";
    protected static String JSON_PRM_STATUS = "prmStatus";
    protected static String JSON_PASSWORD = "password";

    /**
     * Pattern for 24-hour times with seconds; public so code outside this adapter can format or
     * parse time values with it.
     */
    public static final String TIME_FORMAT = "HH:mm:ss";
    protected static String JSON_PROBE = "probe";
    protected static String JSON_USER = "user";
    protected static String JSON_ELIGIBILITY_RESULTS = "eligibilityResults";
    protected static String JSON_TIME = "time";
    protected static String JSON_START_PERIOD = "startPeriod";
    protected static String JSON_STATUS = "status";
    protected static String JSON_STATUS_VALUE_BEGIN = "begin";
    protected static String JSON_PRICE = "price";
    /**
     * Public, unlike most keys here, so other classes can address the periods value. extract
     * stores whatever is under it as a plain string.
     */
    public static String JSON_PRICE_PERIODS = "periods";
    protected static String JSON_BASIC_PRICE = "basicPrice";
    protected static String JSON_TARGET_STD = "logTargetStd";
    protected static String JSON_ISCONNECTED = "isConnected";
    protected static String JSON_WATER_HEATING = "waterHeating";
    protected static String JSON_IS_CORRECT = "isCorrect";
    protected static String JSON_ENCRYPTED_PRM = "prmEncrypted";
    protected static String JSON_PRM = "prm";
    /**
     * Public for the same reason as JSON_PRICE_PERIODS; its value is also kept as a string by
     * extract.
     */
    public static String JSON_SIGNAL_PRICE_LIST = "specialPricingList";
    protected static String JSON_SUBSCRIPTION_TYPE = "type";
    protected static String JSON_ORDER_TRACKING_URL = "orderTrackingURL";
    protected static String JSON_SPECIAL_PRICING_ID = "specialPricingId";
    protected static String JSON_SSID = "ssid";
    protected static String JSON_ERROR_CODE = "notifDescription";
    protected static String JSON_ERROR_ADDED = "notifAdded";
    protected static String JSON_REFERENCE_TO_USE = "referenceToUse";
    protected static String JSON_CID_STATUS = "cidStatus";
    protected static String JSON_ENCRYPTED_CID = "cidEncrypted";
    protected static String JSON_IS_ONLINE_NAME = "isOnline";
    protected static String JSON_IS_ACTIVE_RESULT = "isActive";
    protected static String JSON_CO2_IMPACT_RESULT = "impactCo2";
    protected static String JSON_VEHICLE_KM_IMPACT_RESULT = "impactVehicleKm";
    protected static String JSON_VEHICLE_TYPE_IMPACT_RESULT = "impactVehicleType";
    protected static String JSON_GREEN_OFFER_RESULT = "isGreen";
    protected static String JSON_PAIRINGDATE_RESULT = "pairingDate";
    protected static String JSON_LAST_ELIGIBILITY_RESULT = "lastEligibilityResult";
    protected static String JSON_TOTAL = "total";
    protected static String JSON_PHONE_MODEL = "phoneModel";
    protected static String JSON_ERLSTATE = "erlState";
    protected static String JSON_SPECIAL_PRICING_DEVICES = "changedConsumptionHabitsImpactedDevicesList";
    protected static String JSON_SPECIAL_PRICING_HABITS = "userHasChangedConsumptionHabits";

    /**
     * Each shorter constructor forwards to the next longer one, supplying null for every parameter
     * it lacks. The five-argument form then passes everything to the WebServiceClientAdapter
     * constructor.
     */
    public SubscriptionWebServiceClientAdapterBase(Context context) {
        this(context, null);
    }

    public SubscriptionWebServiceClientAdapterBase(Context context, Integer apiVersion) {
        this(context, null, apiVersion);
    }

    public SubscriptionWebServiceClientAdapterBase(Context context, String uri, Integer apiVersion) {
        this(context, uri, apiVersion, null);
    }

    public SubscriptionWebServiceClientAdapterBase(Context context, String uri, Integer apiVersion, String restFormat) {
        this(context, uri, apiVersion, restFormat, null);
    }

    public SubscriptionWebServiceClientAdapterBase(Context context, String uri, Integer apiVersion, String restFormat, String lang) {
        super(context, uri, apiVersion, restFormat, lang);
    }

    /**
     * Path prefix for every request URL built with getUri() below; getAll uses the user adapter's
     * prefix instead.
     */
    public static String getUri() {
        return "subscription";
    }

    /**
     *
     * @param subscriptions list receiving the extracted subscriptions
     * @return total number of items.
     */
    @Override
    public int getAll(List<Subscription> subscriptions) {
        // Targets the user resource's getsubscriptions endpoint, so unlike the other reads it
        // needs no stored id in the URL.
        String responseBody = invokeRequest(RestClient.Verb.GET, String.format(UserWebServiceClientAdapter.getUri() + "/getsubscriptions%s", REST_FORMAT), null);
        // Both checks must pass before the body is parsed; failing either one skips straight to
        // the -1 at the end.
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                try {
                    JSONObject rootMessage = new JSONObject(responseBody);
                    // Returns the Meta total from extractItems, not the number of items added. A
                    // reply without a Meta object yields -1 even though the list was filled, and a
                    // Meta object without nbt yields 0.
                    return extractItems(rootMessage, "subscriptions", subscriptions);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return -1;
    }

    @Override
    public int get(Subscription subscription) {
        // The URL is the prefix, then the user id from preferences, then REST_FORMAT, e.g.
        // subscription/42 plus the format suffix; the argument only receives the parsed data.
        String responseBody = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), null);
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                try {
                    JSONObject rootMessage = new JSONObject(responseBody);
                    // Gives 0 only when the reply has an id key. Without one, extract returns
                    // false before copying any field, so the item is left untouched and -1
                    // follows.
                    if (extract(rootMessage, subscription)) {
                        return 0;
                    }
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage());
                }
            }
        }
        return -1;
    }

    /**
     * Sends the item as built by itemToJson, then writes the server's reply back into the same
     * item.
     */
    public int update(Subscription item) {
        String responseBody = invokeRequest(RestClient.Verb.PUT, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), itemToJson(item));
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                try {
                   // extract's result is ignored, so a reply without an id still returns 0 and
                   // leaves the item as it was sent. Only a body that is not a JSON object gives
                   // -1.
                   extract(new JSONObject(responseBody), item);
                    return 0;
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage());
                }
            }
        }
        return -1;
    }

    @Override
    public int delete(Subscription item) {
        // The stored user id alone picks the target, and no body is parsed, so success rests only
        // on the two validity checks.
        String responseBody = invokeRequest(RestClient.Verb.DELETE, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), null);
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Reports one scanned Wi-Fi network, its position networkIndex, and the count of networks
     * scanned. Only the SSID length goes out, never the SSID text.
     */
    public SimpleApiStatus sendScanResult(final int nbNetworkScanned, final int networkIndex, final AtomeWifi atomeWifi) {
        JSONObject globalObject = new JSONObject();
        try {
            globalObject.put("nbNetworkScanned", nbNetworkScanned);
            globalObject.put("networkIndex", networkIndex);
            globalObject.put("ssidLength", atomeWifi.getSsid().length());
            globalObject.put("rssi", atomeWifi.getRssi());
            globalObject.put("phy", atomeWifi.getMaxDataRate());
            globalObject.put("bssType", atomeWifi.getNetworkType().getName());
            globalObject.put("securityType", atomeWifi.getSecurityType().getValue());
            // securityFeatures
            int securityFeaturesFlag = 0;
            for (SecurityFeature securityFeature : atomeWifi.getSecurityFeature()) {
                securityFeaturesFlag += securityFeature.getValue();
            }
            globalObject.put("securityFeatures", securityFeaturesFlag);
            globalObject.put("channel", atomeWifi.getChannel());
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        // Pattern with two %s slots, filled by postJson with the user id and then the subscription
        // id.
        return postJson("/%s/%s/scanResult", globalObject);
    }

    /**
     * Posts the diagnostic text under the key diagnostic to the diagnosticResult endpoint of the
     * stored user and subscription; the outcome comes back as a SimpleApiStatus.
     */
    public SimpleApiStatus sendDiagnosticResult(final String diagnosticResult) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("diagnostic", diagnosticResult);
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        return postJson("/%s/%s/diagnosticResult", jsonObject);
    }

    /**
     * Posts a single serialNumber field to the eligibility/scannedSerialNumber endpoint of the
     * stored user and subscription.
     */
    public SimpleApiStatus sendEligibilitySerialNumber(final String serialNumber) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serialNumber", serialNumber);
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        return postJson("/%s/%s/eligibility/scannedSerialNumber", jsonObject);
    }

    /**
     * Sends a POST and reports the outcome as a SimpleApiStatus holding a Code and, on failure,
     * the parsed error body, instead of returning 0 or -1.
     */
    private SimpleApiStatus postJson(String url, JSONObject jsonObject) {
        SimpleApiStatus status = new SimpleApiStatus();
        // UNKNOWN is only a starting value; the next step overwrites it whenever invokeRequest
        // returns.
        status.apiStatusCode = Code.UNKNOWN;
        // Fills the url pattern with the user id, then the subscription id. String.format ignores
        // extra arguments, so REST_FORMAT has no effect with the two-slot patterns passed here.
        // E.g. /%s/%s/scanResult with ids 7 and 12 becomes subscription/7/12/scanResult.
        String responseBody = invokeRequest(RestClient.Verb.POST, String.format(getUri() + url, PreferencesUtils.getInstance().getUserId(context), PreferencesUtils.getInstance().getSubscriptionId(context), REST_FORMAT), jsonObject);
        // Maps the inherited statusCode field, as it stands right after invokeRequest, to a Code
        // value.
        status.apiStatusCode = Code.fromStatusCode(statusCode);
        try {
            // An error body is parsed only for a failed request. A body Gson cannot map, or any
            // other exception here, is logged and leaves errorBody as SimpleApiStatus created it.
            if(!isValidRequest()) {
                status.errorBody = new Gson().fromJson(responseBody, ErrorStatus.class);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return status;
    }

    /**
     * Sends the same GET as get, built from the stored user id. Unlike get, it returns 0 even when
     * extract rejects the reply for lacking an id; only a malformed body or a failed check gives
     * -1.
     */
    public int getByProbe(Subscription subscription, Probe probe) {
        String responseBody = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), null);
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                try {
                    JSONObject rootMessage = new JSONObject(responseBody);
                    extract(rootMessage, subscription);
                    return 0;
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage());
                }
            }
        }
        return -1;
    }

    /**
     * Reads the array under Subscriptions with a capital S. JSON keys are case-sensitive, so a
     * reply keyed subscriptions, as getAll expects, adds nothing here. The return value is the
     * Meta total, as in getAll.
     */
    public int getByUser(List<Subscription> subscriptions, User user) {
        String responseBody = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), null);
        if (isValidResponse(responseBody)) {
            if (isValidRequest()) {
                try {
                    JSONObject rootMessage = new JSONObject(responseBody);
                    return extractItems(rootMessage, "Subscriptions", subscriptions);
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.getMessage());
                }
            }
        }
        return -1;

    }

    /**
     * Only checks that an id key exists; a key holding JSON null still passes, and extract then
     * leaves the item's id as it was.
     */
    public boolean isValidJSON(JSONObject jsonObject) {
        return jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ID);
    }



    /**
     * Copies a field only when its key is present and not null, so missing fields keep whatever
     * the item already held; update relies on this when it reuses the item it sent. The return
     * value says whether an id key was present, not whether every field was read.
     */
    @Override
    public boolean extract(JSONObject jsonObject, Subscription item) {
        boolean extracted = isValidJSON(jsonObject);
        if (extracted) {
            // One JSONException, e.g. a text value under goal that getInt cannot convert, stops
            // all remaining fields. Fields set before it stay set, and the method still returns
            // true.
            try {
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ID) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_ID)) {
                    item.setId(jsonObject.getInt(SubscriptionWebServiceClientAdapter.JSON_ID));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_HEATER_TYPE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_HEATER_TYPE)) {
                    item.setHeater(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_HEATER_TYPE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_WATER_HEATING) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_WATER_HEATING)) {
                    item.setWaterHeatingElec(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_WATER_HEATING));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_QUANTITYPEOPLE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_QUANTITYPEOPLE)) {
                    item.setQuantityPeople(jsonObject.getInt(SubscriptionWebServiceClientAdapter.JSON_QUANTITYPEOPLE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_TUTORIALSEEN) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_TUTORIALSEEN)) {
                    item.setTutorialSeen(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_TUTORIALSEEN));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_WIZARDPASSED) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_WIZARDPASSED)) {
                    item.setWizardPassed(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_WIZARDPASSED));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_WIZARD_UP_TO_DATE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_WIZARD_UP_TO_DATE)) {
                    item.setWizardUpToDate(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_WIZARD_UP_TO_DATE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ERLSTATE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_ERLSTATE)) {
                    item.setErlState(jsonObject.getInt(SubscriptionWebServiceClientAdapter.JSON_ERLSTATE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ERLPAIRED) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_ERLPAIRED)) {
                    item.setErlPaired(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_ERLPAIRED));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_CUSTOMERID) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_CUSTOMERID)) {
                    item.setCustomerId(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_CUSTOMERID));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_SERIAL_NUMBER) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_SERIAL_NUMBER)) {
                    item.setSerialNumber(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_SERIAL_NUMBER));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_REFERENCE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_REFERENCE)) {
                    item.setReference(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_REFERENCE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_GOAL) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_GOAL)) {
                    item.setGoal(jsonObject.getInt(SubscriptionWebServiceClientAdapter.JSON_GOAL));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_PROBE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_PROBE)) {
                    // Probe data has its own try that catches any exception, so bad probe data is
                    // logged and skipped without stopping the outer field sequence. optJSONObject
                    // gives null when the value is not an object, and the probe is attached only
                    // when the probe adapter accepts it.
                    try {
                        ProbeWebServiceClientAdapter probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(context);
                        Probe probe = new Probe();
                        if (probeWebServiceClientAdapter.extract(jsonObject.optJSONObject(SubscriptionWebServiceClientAdapter.JSON_PROBE), probe)) {
                            item.setProbe(probe);
                        }
                    } catch (Exception jsonException) {
                        Log.e(TAG, "Json doesn't contains Probe data");
                    }
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_PRICE_PERIODS) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_PRICE_PERIODS)) {
                    // Stored as the value's string form; for an array or object this is its JSON
                    // text, left for Subscription to interpret.
                    item.setPeriodsAsString(jsonObject.getString(JSON_PRICE_PERIODS));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_SIGNAL_PRICE_LIST) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_SIGNAL_PRICE_LIST)) {
                    item.setSignalPricesAsString(jsonObject.getString(JSON_SIGNAL_PRICE_LIST));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_USER) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_USER)) {
                    try {
                        // The user adapter comes from getInstance rather than a new instance;
                        // otherwise user data is handled like the probe.
                        UserWebServiceClientAdapter userWebServiceClientAdapter = UserWebServiceClientAdapter.getInstance(context);
                        User user = new User();
                        if (userWebServiceClientAdapter.extract(jsonObject.optJSONObject(SubscriptionWebServiceClientAdapter.JSON_USER), user)) {
                            item.setUser(user);
                        }
                    } catch (Exception jsonException) {
                        Log.e(TAG, "Json doesn't contains User data");
                    }
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ELIGIBILITY_RESULTS) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_ELIGIBILITY_RESULTS)) {
                    // The eligibility adapter parses the array under eligibilityResults into this
                    // list, which is then reduced to a single result.
                    List<EligibilityResult> eligibilityResults = new ArrayList<>();
                    EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(context);
                    try {
                        eligibilityResultWebServiceClientAdapter.extractItems(jsonObject, SubscriptionWebServiceClientAdapter.JSON_ELIGIBILITY_RESULTS, eligibilityResults);
                        // keep the most recently created result
                        Iterator<EligibilityResult> iterator = eligibilityResults.iterator();
                        EligibilityResult lastEligibilityResult = null;
                        DateTime lastCreatedAt = null;
                        while (iterator.hasNext()) {
                            EligibilityResult eligibilityResult = iterator.next();
                            // Keeps the result with the latest createdAt and skips results without
                            // a date. isBefore is strict, so among equal dates the first one wins;
                            // e.g. times t1, t3, t2 with t1 < t2 < t3 keep t3.
                            if (eligibilityResult.getCreatedAt() != null
                                    && (lastCreatedAt == null || lastCreatedAt.isBefore(eligibilityResult.getCreatedAt()))) {
                                lastCreatedAt = eligibilityResult.getCreatedAt();
                                lastEligibilityResult = eligibilityResult;
                            }
                        }
                        // When no result carries a date this stores null, replacing any
                        // eligibility result the item held before.
                        item.setEligibilityResult(lastEligibilityResult);
                    } catch (JSONException jsonException) {
                        // A parse failure here is logged and leaves the item's previous
                        // eligibility result in place.
                        Log.e(TAG, jsonException.getMessage());
                    }

                    // Read only inside the eligibilityResults branch, so a reply without
                    // eligibility results leaves the tracking URL unchanged.
                    if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_ORDER_TRACKING_URL) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_ORDER_TRACKING_URL)) {
                        item.setOrderTrackingURL(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_ORDER_TRACKING_URL));
                    }

                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_SUBSCRIPTION_TYPE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_SUBSCRIPTION_TYPE)) {
                    item.setType(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_SUBSCRIPTION_TYPE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_MATRICULE) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_MATRICULE)) {
                    item.setMatricule(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_MATRICULE));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_IS_ONLINE_NAME) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_IS_ONLINE_NAME)) {
                    item.setIsOnline(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_IS_ONLINE_NAME));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_LAST_ELIGIBILITY_RESULT) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_LAST_ELIGIBILITY_RESULT)) {
                    // A separate string field, independent of the result object chosen from the
                    // array above.
                    item.setLastEligibilityResult(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_LAST_ELIGIBILITY_RESULT));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_IS_ACTIVE_RESULT) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_IS_ACTIVE_RESULT)) {
                    item.setActive(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_IS_ACTIVE_RESULT));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_PAIRINGDATE_RESULT) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_PAIRINGDATE_RESULT)) {
                    // Kept as the raw string; no date parsing happens here.
                    item.setPairingDate(jsonObject.getString(SubscriptionWebServiceClientAdapter.JSON_PAIRINGDATE_RESULT));
                }
                if (jsonObject.has(SubscriptionWebServiceClientAdapter.JSON_GREEN_OFFER_RESULT) && !jsonObject.isNull(SubscriptionWebServiceClientAdapter.JSON_GREEN_OFFER_RESULT)) {
                    item.setIsGreen(jsonObject.getBoolean(SubscriptionWebServiceClientAdapter.JSON_GREEN_OFFER_RESULT));
                }
            } catch (JSONException je) {
                Crashlytics.logException(je);
            }
        }
        return extracted;
    }

    @Override
    public JSONObject itemToJson(Subscription item) {
        // Builds the body for update from a subset of the fields extract reads. org.json's put
        // with a null value removes the key, so a null string such as a missing customerId is
        // absent from the body.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ID, item.getId());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_HEATER_TYPE, item.getHeater());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_QUANTITYPEOPLE, item.getQuantityPeople());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_TUTORIALSEEN, item.isTutorialSeen());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_WIZARDPASSED, item.isWizardPassed());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ERLSTATE, item.getErlState());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ERLPAIRED, item.isErlPaired());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_CUSTOMERID, item.getCustomerId());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_SERIAL_NUMBER, item.getSerialNumber());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_REFERENCE, item.getReference());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_GOAL, item.getGoal());
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_WATER_HEATING, item.isWaterHeatingElec());
            // Each related object is written as an id-only object by its own adapter, so only a
            // reference is sent, not its contents.
            if (item.getProbe() != null) {
                ProbeWebServiceClientAdapter probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(context);
                jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_PROBE, probeWebServiceClientAdapter.itemIdToJson(item.getProbe()));
            }
            if (item.getUser() != null) {
                UserWebServiceClientAdapter userWebServiceClientAdapter = UserWebServiceClientAdapter.getInstance(context);
                jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_USER, userWebServiceClientAdapter.itemIdToJson(item.getUser()));
            }
            if (item.getEligibilityResult() != null) {
                EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(context);
                // The chosen eligibility result goes out as one id-only object under the
                // eligibilityResults key.
                jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ELIGIBILITY_RESULTS, eligibilityResultWebServiceClientAdapter.itemIdToJson(item.getEligibilityResult()));
            }
            // Written unconditionally; a null URL removes the key rather than sending JSON null.
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ORDER_TRACKING_URL, item.getOrderTrackingURL());
        } catch (JSONException jsonException) {
            Log.e(TAG, jsonException.getMessage());
        }
        return jsonObject;
    }

    @Override
    public JSONObject itemIdToJson(Subscription item) {
        // Produces just an object with the id, the same id-only shape this adapter embeds for
        // probe and user.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SubscriptionWebServiceClientAdapter.JSON_ID, item.getId());
        } catch (JSONException jsonException) {
            Log.e(TAG, jsonException.getMessage());
        }
        return jsonObject;
    }

    @Override
    public int extractItems(JSONObject rootMessage, String listName, List<Subscription> subscriptions, int limit) throws JSONException{
        // optJSONArray gives null for a missing or non-array key. In that case nothing is added,
        // but the Meta total is still read.
        JSONArray items = rootMessage.optJSONArray(listName);
        if (items != null) {
            int nbItems = items.length();
            // A limit of 0 or less means no cap; e.g. 10 items with limit 3 add the first 3, and
            // with limit 0 all 10.
            if (limit > 0 && nbItems > limit) {
                nbItems = limit;
            }
            Subscription element;
            for (int i = 0; i < nbItems; i++) {
                // getJSONObject throws for an element that is not an object, which ends the loop
                // and propagates; items already added stay in the list.
                JSONObject itemMessage = items.getJSONObject(i);
                element = new Subscription();
                // extract's result is ignored, so an element without an id is still added as a
                // Subscription holding only its defaults.
                extract(itemMessage, element);
                // Each add locks the list itself, so other code that synchronizes on the same list
                // cannot add to it at the same moment.
                synchronized (subscriptions) {
                    subscriptions.add(element);
                }
            }
        }
        // Stays -1 when Meta is absent or JSON null, since isNull is true for both; when Meta is
        // present but has no nbt, the total is 0.
        int total = -1;
        if (!rootMessage.isNull("Meta")) {
            JSONObject metaObject = rootMessage.optJSONObject("Meta");
            total = metaObject.optInt("nbt", 0);
        }
        return total;
    }

    @Override
    public int extractItems(JSONObject root, String list, List<Subscription> result) throws JSONException {
        // Passes limit 0, so every array element is extracted.
        return extractItems(root, list, result, 0);
    }
}
