package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Notification;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationsWebServiceClientAdapterBase
        extends WebServiceClientAdapter<Notification> {

    public static final String DATE_FORMAT = "dd/MM/YYYY";
    public static final String TIME_FORMAT = "HH:mm:ss";

    protected final static String TAG = "NotifWSClientAdapter";
    protected static String JSON_CREATION_DATE = "created_at";
    protected static String JSON_READ = "read";
    protected static String JSON_TYPE = "type";
    protected static String JSON_TITLE = "title";
    protected static String JSON_BODY = "body";
    protected static String JSON_SPECIAL_PRICING_ID = "special_pricing_id";
    protected static String JSON_ID = "batchid";
    protected static String JSON_NOTIFICATIONS_ARRAY = "notifications";
    protected static String JSON_UNREAD = "unreadNotifications";
    protected static String JSON_PUSH_STATE = "alertsEnabled";
    public static String JSON_MOBILE_ID = "mobileId";

    /**
     * Constructs a new NotificationsWebServiceClientAdapterBase object.
     * @param context android context object
     */
    public NotificationsWebServiceClientAdapterBase(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new NotificationsWebServiceClientAdapterBase object.
     * @param context android context object
     * @param subscriptionId the subscription id
     */
    public NotificationsWebServiceClientAdapterBase(Context context, Integer subscriptionId) {
        this(context, null, subscriptionId);
    }

    /**
     * Constructs a new NotificationsWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     */
    public NotificationsWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId) {
        this(context, userId, subscriptionId, null);
    }

    /**
     * Constructs a new NotificationsWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     * @param authToken the authentication token
     */
    public NotificationsWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId, String authToken) {
        this(context, userId, subscriptionId, authToken, null);
    }

    /**
     * Constructs a new NotificationsWebServiceClientAdapterBase object.
     * @param context android context object
     * @param userId the user id
     * @param subscriptionId the subscription id
     * @param authToken the authentication token
     * @param mobileId the mobile id
     */
    public NotificationsWebServiceClientAdapterBase(Context context, String userId, Integer subscriptionId, String authToken, String mobileId) {
        super(context, userId, subscriptionId, authToken, mobileId);
    }


    @Override
    public int delete(Notification t) {
        return 0;
    }

    public int get(final Notification t, String userId, String mobileId) {
        // The user id fills the placeholder of getUri(), then the notification id and REST_FORMAT.
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/%s%s", userId, t.getId(), REST_FORMAT), null);
        // -1 stays the result when the response or status is invalid, when the body is not JSON,
        // or when extract rejects an object without "batchid".
        int result = -1;
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                result = extract(jsonData, t) ? 0 : -1;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the notification uri.
     * @return the notification uri
     */
    public static String getUri() {
        return UserWebServiceClientAdapterBase.getUri() + "/%s/notification";
    }

    /**
     * Retrieves a notification list from webservice
     *
     * @param l list that will hold the notifications list
     * @return the extraction result, -1 on failure
     */
    public int getAll(List<Notification> l, String userId, String mobileId) {
        // mobileId is appended unencoded, so a null mobileId is sent as the text "null".
        String stringParameters = "?" + JSON_MOBILE_ID + "=" + mobileId;
        // String.format fills only the two placeholders (the one from getUri() and the one in the
        // literal); stringParameters is a surplus argument and is silently ignored, so mobileId
        // never reaches this request.
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "%s%s", userId, REST_FORMAT, stringParameters), null);
        int result = -1;
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                // extractItems always returns -1, so the result is -1 even when items were added
                // to l; callers must judge success by the list contents.
                result = extractItems(jsonData, JSON_NOTIFICATIONS_ARRAY, l);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Clears all user notifications
     *
     * @param userId user identifier
     * @return 0 if operation is successful
     */
    public int clearAll(String userId, String mobileId) {
        String stringParameters = "?" + JSON_MOBILE_ID + "=" + mobileId;
        // As in getAll, stringParameters is a surplus format argument and is dropped from the
        // request.
        invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/readAllAlert%s%s", userId, REST_FORMAT, stringParameters), null);
        // Only the request status is checked here; the response body is ignored.
        return isValidRequest() ? 0 : -1;
    }

    public int update(Notification t) {
        return 0;
    }

    /**
     * Update read status of notification
     *
     * @param t notification
     * @param userId user identifier
     * @return 0 if operation is successful
     */
    public int updateRead(Notification t, String userId, String mobileId) {
        // Five arguments fill the two placeholders from getUri() and the literal plus the two
        // remaining ones, in order: userId, REST_FORMAT, then the read flag and id query parts;
        // the mobileId part is surplus and dropped.
        invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/setread%s%s%s%s", userId, REST_FORMAT,
                        "?" + JSON_READ + "=" + t.isRead(), "&" + JSON_ID + "=" + t.getId(),
                        "&" + JSON_MOBILE_ID + "=" + mobileId), null);
        return isValidRequest() ? 0 : -1;
    }

    /**
     * Return the unread notifications number
     *
     * @param userId user identifier
     * @return number of unread notification
     */
    public int getUnread(String userId, String mobileId) {
        // Three placeholders take userId, REST_FORMAT and the query key, leaving mobileId unused,
        // so the key is followed by the literal's remaining text.
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/unread%s?%s=%s", userId, REST_FORMAT, JSON_MOBILE_ID, mobileId), null);
        // -1 means the count could not be obtained, distinct from a real count of zero.
        int unread = -1;
        if (isValidRequest() && isValidResponse(jsonResponse)) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                // A missing or null "unreadNotifications" leaves the result at -1 rather than
                // zero.
                if (jsonData.has(JSON_UNREAD) && !jsonData.isNull(JSON_UNREAD)) {
                    unread = jsonData.getInt(JSON_UNREAD);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return unread;
    }

    /**
     * Set the push notification state
     *
     * @param fcmToken Firebase Cloud Messaging token
     * @param state    new state
     * @param userId   user identifier
     * @return true if the request succeeded, false otherwise
     */
    public boolean setPushNotificationState(String fcmToken, boolean state, String userId, String mobileId) {
        // The format has four placeholders after the one in getUri(), so the arguments shift:
        // state fills the REST_FORMAT slot and mobileId is dropped.
        invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/activate%s?alerts=%s&" + NotificationWebServiceFirebaseClientAdapterBase.JSON_FCM_TOKEN + "=%s&" + JSON_MOBILE_ID + "=%s", userId, REST_FORMAT, state, fcmToken, mobileId), null);
        return isValidRequest();
    }

    /**
     * Get the current push notification state
     *
     * @param fcmToken Firebase Cloud Messaging token
     * @param userId   user identifier
     * @return true if notifications are enabled, false otherwise
     */
    public boolean getPushNotificationState(String fcmToken, String userId, String mobileId) {
        // Any failure, missing field or JSON null reports push notifications as disabled.
        boolean state = false;
        String jsonResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "/pushsettings%s?" + NotificationWebServiceFirebaseClientAdapterBase.JSON_FCM_TOKEN + "=%s&" + JSON_MOBILE_ID + "=%s", userId, REST_FORMAT, fcmToken, mobileId), null);
        if (isValidResponse(jsonResponse) && isValidRequest()) {
            try {
                JSONObject jsonData = new JSONObject(jsonResponse);
                if (jsonData.has(JSON_PUSH_STATE) && !jsonData.isNull(JSON_PUSH_STATE)) {
                    state = jsonData.getBoolean(JSON_PUSH_STATE);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return state;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<Notification> l) throws JSONException {
        // optJSONArray yields null when the key is absent or not an array, in which case nothing
        // is added.
        JSONArray jsonObjects = jsonRoot.optJSONArray(jsonArray);
        if (jsonObjects != null) {
            int nbItemsFound = jsonObjects.length();
            for (int i = 0; i < nbItemsFound; ++i) {
                JSONObject jsonObject = jsonObjects.getJSONObject(i);
                Notification n = new Notification();
                // The result of extract is ignored, so objects without "batchid" are still added
                // as empty notifications.
                extract(jsonObject, n);
                // Locking on the list lets other threads that also lock on it read it while items
                // are added.
                synchronized (l) {
                    l.add(n);
                }
            }
        }
        // Always -1, whatever was parsed.
        return -1;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<Notification> l,
                            int maxItemsNbt) throws JSONException {
        return 0;
    }

    public boolean isValidJSON(JSONObject jsonObject) {
        return jsonObject.has(JSON_ID);
    }

    @Override
    public boolean extract(JSONObject jsonObject, Notification t) {
        // Only the presence of "batchid" makes the object valid; every other field is optional.
        boolean result = isValidJSON(jsonObject);
        if (result) {
            try {
                if (jsonObject.has(JSON_ID) && !jsonObject.isNull(JSON_ID)) {
                    t.setId(jsonObject.getString(JSON_ID));
                }

                if (jsonObject.has(JSON_CREATION_DATE) && !jsonObject.isNull(JSON_CREATION_DATE)) {
                    // The pattern expects an offset such as "2020-01-31T10:15:00+0100";
                    // withOffsetParsed keeps that offset instead of converting to the default
                    // zone.
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                        t.setCreationDate(dateFormatter.withOffsetParsed().parseDateTime(jsonObject.getString(JSON_CREATION_DATE)));
                    } catch (IllegalArgumentException e) {
                        Crashlytics.logException(e);
                    }
                }

                if (jsonObject.has(JSON_READ) && !jsonObject.isNull(JSON_READ)) {
                    t.setIsRead(jsonObject.getBoolean(JSON_READ));
                }

                if (jsonObject.has(JSON_TYPE) && !jsonObject.isNull(JSON_TYPE)) {
                    t.setType(jsonObject.getInt(JSON_TYPE));
                }

                if (jsonObject.has(JSON_BODY) && !jsonObject.isNull(JSON_BODY)) {
                    t.setBody(jsonObject.getString(JSON_BODY));
                }
                if (jsonObject.has(JSON_TITLE) && !jsonObject.isNull(JSON_TITLE)) {
                    t.setTitle(jsonObject.getString(JSON_TITLE));
                }
                if (jsonObject.has(JSON_SPECIAL_PRICING_ID) && !jsonObject.isNull(JSON_SPECIAL_PRICING_ID)) {
                    String specialPricingId = jsonObject.getString(JSON_SPECIAL_PRICING_ID);
                    // Only ids that are integer strings are kept; anything else clears the special
                    // pricing id to null.
                    t.setSpecialPricingId(ConversionUtils.isInteger(specialPricingId) ? specialPricingId : null);
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
        return result;
    }

    @Override
    public JSONObject itemToJson(Notification t) {
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    @Override
    public JSONObject itemIdToJson(Notification t) {
        return null;
    }
}
