package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationPreferencesWebServiceClientAdapterBase fetches and updates notification preferences through a REST
 * webservice.
 */
public abstract class NotificationPreferencesWebServiceClientAdapterBase extends WebServiceClientAdapter<NotificationPreferences> {

    /**
     * TAG is an alias for the current class Name
     */
    protected static final String TAG = "NotifPrefsWSClient";
    /**
     * TIME_FORMAT is a time of day format pattern
     */
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * JSON_ID is the JSON Object key for the Notification preferences' ID
     */
    protected static String JSON_ID = "id";

    // NOTIFICATION PREFERENCES
    /**
     * JSON_CUSTOM_POWER_LIMIT_ENABLED is the JSON Object key for the Notification preferences setting regarding handling of custom
     *         power limit override
     */
    protected static String JSON_CUSTOM_POWER_LIMIT_ENABLED = "custom_power_limit_enabled";
    /**
     * JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED is the JSON Object key for the Notification preferences setting regarding handling of custom
     *         minimum power limit override
     */
    protected static String JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED = "custom_min_power_limit_enabled";
    /**
     * JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED is the JSON Object key for the Notification preferences setting regarding handling of custom
     *         maximum power limit override
     */
    protected static String JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED = "custom_max_power_limit_enabled";
    /**
     * JSON_CUSTOM_POWER_LIMIT_MIN_WATT is the JSON Object key for the Notification preferences containing the custom minimum power limit
     *         override value in Watts
     */
    protected static String JSON_CUSTOM_POWER_LIMIT_MIN_WATT = "custom_power_limit_min_w";
    /**
     * JSON_CUSTOM_POWER_LIMIT_MAX_WATT is the JSON Object key for the Notification preferences containing the custom maximum power limit
     *         override value in Watts
     */
    protected static String JSON_CUSTOM_POWER_LIMIT_MAX_WATT = "custom_power_limit_max_w";
    /**
     * JSON_POWER_LIMIT_ENABLED is the JSON Object key for the Notification preferences setting regarding power limit alerts
     */
    protected static String JSON_POWER_LIMIT_ENABLED = "power_limit_enabled";
    /**
     * JSON_CUSTOM_ENERGY_EUR_ENABLED is the JSON Object key for the Notification preferences setting regarding energy Eur overrun
     */
    protected static String JSON_CUSTOM_ENERGY_EUR_ENABLED = "energy_overrun_eur_enabled";
    /**
     * JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT is the JSON Object key for the Notification preferences containing the energy upper limit in
     *         Eur
     */
    protected static String JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT = "energy_overrun_max_eur";
    /**
     * JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT is the JSON Object key for the Notification preferences containing the energy lower limit in
     *         Eur
     */
    protected static String JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT = "energy_overrun_min_eur";
    /**
     * JSON_CUSTOM_ENERGY_WH_ENABLED is the JSON Object key for the Notification preferences setting regarding energy Wh overrun
     */
    protected static String JSON_CUSTOM_ENERGY_WH_ENABLED = "energy_overrun_wh_enabled";
    /**
     * JSON_CUSTOM_ENERGY_MAX_WH_LIMIT is the JSON Object key for the Notification preferences containing the energy upper limit in Wh
     */
    protected static String JSON_CUSTOM_ENERGY_MAX_WH_LIMIT = "energy_overrun_max_wh";
    /**
     * JSON_CUSTOM_ENERGY_MIN_WH_LIMIT is the JSON Object key for the Notification preferences containing the energy lower limit in Wh
     */
    protected static String JSON_CUSTOM_ENERGY_MIN_WH_LIMIT = "energy_overrun_min_wh";
    /**
     * JSON_UNPLUG_ENABLED is the JSON Object key for the Notification preferences setting regarding unplug alerts
     */
    protected static String JSON_UNPLUG_ENABLED = "unplug_enabled";
    /**
     * JSON_DAILY_CONSUMPTION_ENABLED is the JSON Object key for the Notification preferences setting regarding daily consumption
     *         alerts
     */
    protected static String JSON_DAILY_CONSUMPTION_ENABLED = "energy_consumed_daily_enabled";
    /**
     * JSON_WEEKLY_CONSUMPTION_ENABLED is the JSON Object key for the Notification preferences setting regarding weekly consumption
     *         alerts
     */
    protected static String JSON_WEEKLY_CONSUMPTION_ENABLED = "energy_consumed_weekly_enabled";
    /**
     * JSON_MONTHLY_CONSUMPTION_ENABLED is the JSON Object key for the Notification preferences setting regarding monthly consumption
     *         alerts
     */
    protected static String JSON_MONTHLY_CONSUMPTION_ENABLED = "energy_consumed_monthly_enabled";

    /**
     * Json Key for the daily CO2 notification setting
     */
    protected static String JSON_DAILY_CO2_NOTIF_ENABLED = "co2_daily_notif_enable";

    /**
     * Json Key for CO2 emission peak notify behaviour
     */
    protected static String JSON_CO2_EMISSION_PEAK_ENABLED = "co2_emission_peak_notif_enable";

    /**
     * Each shorter constructor passes null for the arguments it omits, so every path ends in the
     * five-argument super constructor.
     */
    public NotificationPreferencesWebServiceClientAdapterBase(Context context) {
        this(context, null);
    }

    public NotificationPreferencesWebServiceClientAdapterBase(Context context, Integer id) {
        this(context, null, id);
    }

    public NotificationPreferencesWebServiceClientAdapterBase(Context context, String identifier, Integer id) {
        this(context, identifier, id, null);
    }

    public NotificationPreferencesWebServiceClientAdapterBase(Context context, String identifier, Integer id, String mobileId) {
        this(context, identifier, id, mobileId, null);
    }

    public NotificationPreferencesWebServiceClientAdapterBase(Context context, String identifier, Integer id, String mobileId,
            String paging) {
        super(context, identifier, id, mobileId, paging);
    }

    /**
     * @return String the URI fragment for the table queries
     */
    public static String getUri() {
        // The returned pattern is completed with String.format. Arguments fill the inherited URI's
        // placeholders first, then the "%s" after "/preferences", then any placeholder the caller
        // appends. get and update both pass arguments in that order.
        return NotificationsWebServiceClientAdapterBase.getUri() + "/preferences%s";
    }

    /**
     * There is no id-only JSON form for preferences, so callers get null rather than an object.
     */
    @Override
    public JSONObject itemIdToJson(NotificationPreferences item) {
        // Intentionally does nothing
        return null;
    }

    @Override
    public JSONObject itemToJson(NotificationPreferences item) {
        // If a put throws, the error is only logged and the partly filled object is still
        // returned. The keys written must match those read in extract and sent in itemToParams.
        JSONObject json = new JSONObject();
        try {
            // Set custom power limit
            json.put(JSON_CUSTOM_POWER_LIMIT_ENABLED, item.getCustomPowerLimitEnabled());
            json.put(JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED, item.getCustomMinPowerLimitEnabled());
            json.put(JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED, item.getCustomMaxPowerLimitEnabled());
            json.put(JSON_CUSTOM_POWER_LIMIT_MIN_WATT, item.getCustomPowerLimitMinW());
            json.put(JSON_CUSTOM_POWER_LIMIT_MAX_WATT, item.getCustomPowerLimitMaxW());
            // Set default power limit
            json.put(JSON_POWER_LIMIT_ENABLED, item.getCutoffWarningEnabled());

            // Set energy in Eur
            json.put(JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT, item.getEnergyOverrunMinEur());
            json.put(JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT, item.getEnergyOverrunMaxEur());
            json.put(JSON_CUSTOM_ENERGY_EUR_ENABLED, item.getEnergyOverrunEurEnabled());

            // Set unplugging
            json.put(JSON_UNPLUG_ENABLED, item.getUnplugEnabled());

            // Set energy in Wh
            json.put(JSON_CUSTOM_ENERGY_WH_ENABLED, item.getEnergyOverrunWhEnabled());
            json.put(JSON_CUSTOM_ENERGY_MAX_WH_LIMIT, item.getEnergyOverrunMaxWh());
            json.put(JSON_CUSTOM_ENERGY_MIN_WH_LIMIT, item.getEnergyOverrunMinWh());

            // Daily, weekly, monthly energy consumed notification
            json.put(JSON_DAILY_CONSUMPTION_ENABLED, item.getDailyConsumptionEnabled());
            json.put(JSON_WEEKLY_CONSUMPTION_ENABLED, item.getWeeklyConsumptionEnabled());
            json.put(JSON_MONTHLY_CONSUMPTION_ENABLED, item.getMonthlyConsumptionEnabled());

            // CO2
            json.put(JSON_DAILY_CO2_NOTIF_ENABLED, item.isCo2DailyNotifEnable());
            json.put(JSON_CO2_EMISSION_PEAK_ENABLED, item.isCo2EmissionPeakEnable());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    @Override
    public boolean extract(JSONObject json, NotificationPreferences dbItem) {
        // Validity depends only on the id key being present. If a later read throws, the error is
        // logged and true is still returned, with dbItem holding only the fields set before the
        // failure.
        boolean valid = isValidJSON(json);
        if (valid) {
            try {
                // Presence is tested with this class's JSON_ID, but the value is read with
                // UserWebServiceClientAdapter.JSON_ID. Both constants must name the same key, or
                // getInt throws and no other field is read.
                if (json.has(JSON_ID) && !json.isNull(JSON_ID)) {
                    dbItem.setId(json.getInt(UserWebServiceClientAdapter.JSON_ID));
                }
                // A missing or JSON null flag is stored as 0, so an empty reply switches every
                // alert off. A number sent as a string is accepted, because getInt converts
                // numeric strings.
                if (json.has(JSON_CUSTOM_POWER_LIMIT_ENABLED) && !json.isNull(JSON_CUSTOM_POWER_LIMIT_ENABLED)) {
                    dbItem.setCustomPowerLimitEnabled(json.getInt(JSON_CUSTOM_POWER_LIMIT_ENABLED));
                } else {
                    dbItem.setCustomPowerLimitEnabled(0);
                }
                if (json.has(JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED) && !json.isNull(JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED)) {
                    dbItem.setCustomMinPowerLimitEnabled(json.getInt(JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED));
                } else {
                    dbItem.setCustomMinPowerLimitEnabled(0);
                }
                if (json.has(JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED) && !json.isNull(JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED)) {
                    dbItem.setCustomMaxPowerLimitEnabled(json.getInt(JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED));
                } else {
                    dbItem.setCustomMaxPowerLimitEnabled(0);
                }
                // The minimum must be set before the maximum, since a missing maximum is derived
                // from it.
                if (json.has(JSON_CUSTOM_POWER_LIMIT_MIN_WATT) && !json.isNull(JSON_CUSTOM_POWER_LIMIT_MIN_WATT)) {
                    dbItem.setCustomPowerLimitMinW(json.getInt(JSON_CUSTOM_POWER_LIMIT_MIN_WATT));
                } else {
                    dbItem.setCustomPowerLimitMinW(0);
                }
                if (json.has(JSON_CUSTOM_POWER_LIMIT_MAX_WATT) && !json.isNull(JSON_CUSTOM_POWER_LIMIT_MAX_WATT)) {
                    dbItem.setCustomPowerLimitMaxW(json.getInt(JSON_CUSTOM_POWER_LIMIT_MAX_WATT));
                } else {
                    // Max should be at least one over min
                    dbItem.setCustomPowerLimitMaxW(dbItem.getCustomPowerLimitMinW() + 1);
                }

                if (json.has(JSON_POWER_LIMIT_ENABLED) && !json.isNull(JSON_POWER_LIMIT_ENABLED)) {
                    dbItem.setCutoffWarningEnabled(json.getInt(JSON_POWER_LIMIT_ENABLED));
                } else {
                    dbItem.setCutoffWarningEnabled(0);
                }

                if (json.has(JSON_CUSTOM_ENERGY_WH_ENABLED) && !json.isNull(JSON_CUSTOM_ENERGY_WH_ENABLED)) {
                    dbItem.setEnergyOverrunWhEnabled(json.getInt(JSON_CUSTOM_ENERGY_WH_ENABLED));
                } else {
                    dbItem.setEnergyOverrunWhEnabled(0);
                }

                // Unlike the power limits, a missing Wh or Eur bound is 0, with no relation kept
                // between the minimum and the maximum.
                if (json.has(JSON_CUSTOM_ENERGY_MAX_WH_LIMIT) && !json.isNull(JSON_CUSTOM_ENERGY_MAX_WH_LIMIT)) {
                    dbItem.setEnergyOverrunMaxWh(json.getInt(JSON_CUSTOM_ENERGY_MAX_WH_LIMIT));
                } else {
                    dbItem.setEnergyOverrunMaxWh(0);
                }

                if (json.has(JSON_CUSTOM_ENERGY_MIN_WH_LIMIT) && !json.isNull(JSON_CUSTOM_ENERGY_MIN_WH_LIMIT)) {
                    dbItem.setEnergyOverrunMinWh(json.getInt(JSON_CUSTOM_ENERGY_MIN_WH_LIMIT));
                } else {
                    dbItem.setEnergyOverrunMinWh(0);
                }

                if (json.has(JSON_CUSTOM_ENERGY_EUR_ENABLED) && !json.isNull(JSON_CUSTOM_ENERGY_EUR_ENABLED)) {
                    dbItem.setEnergyOverrunEurEnabled(json.getInt(JSON_CUSTOM_ENERGY_EUR_ENABLED));
                } else {
                    dbItem.setEnergyOverrunEurEnabled(0);
                }

                if (json.has(JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT) && !json.isNull(JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT)) {
                    dbItem.setEnergyOverrunMinEur(json.getInt(JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT));
                } else {
                    dbItem.setEnergyOverrunMinEur(0);
                }

                if (json.has(JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT) && !json.isNull(JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT)) {
                    dbItem.setEnergyOverrunMaxEur(json.getInt(JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT));
                } else {
                    dbItem.setEnergyOverrunMaxEur(0);
                }

                if (json.has(JSON_UNPLUG_ENABLED) && !json.isNull(JSON_UNPLUG_ENABLED)) {
                    dbItem.setUnplugEnabled(json.getInt(JSON_UNPLUG_ENABLED));
                } else {
                    dbItem.setUnplugEnabled(0);
                }

                if (json.has(JSON_DAILY_CONSUMPTION_ENABLED) && !json.isNull(JSON_DAILY_CONSUMPTION_ENABLED)) {
                    dbItem.setDailyConsumptionEnabled(json.getInt(JSON_DAILY_CONSUMPTION_ENABLED));
                } else {
                    dbItem.setDailyConsumptionEnabled(0);
                }

                if (json.has(JSON_WEEKLY_CONSUMPTION_ENABLED) && !json.isNull(JSON_WEEKLY_CONSUMPTION_ENABLED)) {
                    dbItem.setWeeklyConsumptionEnabled(json.getInt(JSON_WEEKLY_CONSUMPTION_ENABLED));
                } else {
                    dbItem.setWeeklyConsumptionEnabled(0);
                }

                if (json.has(JSON_MONTHLY_CONSUMPTION_ENABLED) && !json.isNull(JSON_MONTHLY_CONSUMPTION_ENABLED)) {
                    dbItem.setMonthlyConsumptionEnabled(json.getInt(JSON_MONTHLY_CONSUMPTION_ENABLED));
                } else {
                    dbItem.setMonthlyConsumptionEnabled(0);
                }

                // The CO2 flags are booleans, not ints. getBoolean accepts true, false or those
                // words as strings, but a 0 or 1 throws JSONException. That leaves this flag and
                // the one after it unset.
                if (json.has(JSON_DAILY_CO2_NOTIF_ENABLED) && !json.isNull(JSON_DAILY_CO2_NOTIF_ENABLED)) {
                    dbItem.setCo2DailyNotifEnable(json.getBoolean(JSON_DAILY_CO2_NOTIF_ENABLED));
                } else {
                    dbItem.setCo2DailyNotifEnable(false);
                }

                if (json.has(JSON_CO2_EMISSION_PEAK_ENABLED) && !json.isNull(JSON_CO2_EMISSION_PEAK_ENABLED)) {
                    dbItem.setCo2EmissionPeakEnable(json.getBoolean(JSON_CO2_EMISSION_PEAK_ENABLED));
                } else {
                    dbItem.setCo2EmissionPeakEnable(false);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return valid;
    }

    /**
     * Only the key's presence is checked, so {"id": null} passes. extract then skips the id but
     * still applies defaults to every other field.
     */
    public boolean isValidJSON(JSONObject json) {
        return json.has(JSON_ID);
    }

    /**
     * Preferences come back as a single object, so list extraction adds nothing and reports 0
     * items.
     */
    @Override
    public int extractItems(JSONObject json, String dbKey, List<NotificationPreferences> returnList) throws JSONException {
        return 0;
    }

    @Override
    public int extractItems(JSONObject json, String dbKey, List<NotificationPreferences> returnList, int maxItems)
            throws JSONException {
        return 0;
    }

    /**
     * delete does nothing.
     */
    @Override
    public int delete(NotificationPreferences dbItem) {
        return 0;
    }

    /**
     * get fetches the NotificationPreferences of the given user and device from the webservice adapter.
     * 
     * @param item The item to fill
     * @param identifier The identifier of the user
     * @param mobileId The mobileId of the device the user is using.
     * @return 0 if successful, -1 otherwise
     */
    public int get(NotificationPreferences item, String identifier, String mobileId) {
        // The mobile id is appended without URL encoding, and a null one is sent as the text
        // "null". For example, identifier "u1" and mobileId "m9" yield a query of the form
        // "?<mobile id key>=m9".
        String response = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s", identifier, REST_FORMAT, "?"
                + NotificationsWebServiceClientAdapterBase.JSON_MOBILE_ID + "=" + mobileId), null);
        int returnValue = -1;
        // The response body and the request status must both be valid. Otherwise item is left
        // untouched and -1 is returned.
        if (isValidResponse(response)) {
            if (isValidRequest()) {
                try {
                    // Returns -1 when the reply lacks an id or cannot be parsed as JSON. On a
                    // parse failure item stays unchanged.
                    returnValue = extract(new JSONObject(response), item) ? 0 : -1;
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return returnValue;
    }

    @Override
    public int getAll(List<NotificationPreferences> returnList) {
        // Intentionally does nothing
        return 0;
    }

    /**
     * update sends the given NotificationPreferences to the webservice adapter.
     * 
     * @param item The item to update
     * @param identifier The identifier of the user
     * @param mobileId The mobileId of the device the user is using.
     * @return 0 if successful, -1 otherwise
     */
    public int update(NotificationPreferences item, String identifier, String mobileId) {
        // The preferences travel as query parameters on a GET with a null body, so itemToJson
        // plays no part here. Four arguments fill the inherited placeholder, the "/preferences"
        // placeholder, then the mobile id pair and the parameter string.
        invokeRequest(RestClient.Verb.GET, String.format(getUri() + "?%s%s", identifier, REST_FORMAT, NotificationsWebServiceClientAdapterBase.JSON_MOBILE_ID + "="
                + mobileId, itemToParams(item)), null);
        // The reply body is ignored, so success means only that the request was judged valid, not
        // that the server stored the values.
        return isValidRequest() ? 0 : -1;
    }

    public String itemToParams(NotificationPreferences item) {
        // Every pair starts with "&", so the result can follow the mobile id pair directly, as in
        // "mobile_id=m9&unplug_enabled=1". Int flags appear as digits, but the two CO2 flags
        // appear as "true" or "false". Values are not URL-encoded.
        return "".concat("&").concat(JSON_CUSTOM_POWER_LIMIT_ENABLED).concat("=").concat(String.valueOf(item.getCustomPowerLimitEnabled()))
                .concat("&").concat(JSON_CUSTOM_MIN_POWER_LIMIT_ENABLED).concat("=").concat(String.valueOf(item.getCustomMinPowerLimitEnabled()))
                .concat("&").concat(JSON_CUSTOM_MAX_POWER_LIMIT_ENABLED).concat("=").concat(String.valueOf(item.getCustomMaxPowerLimitEnabled()))
                .concat("&").concat(JSON_CUSTOM_POWER_LIMIT_MIN_WATT).concat("=").concat(String.valueOf(item.getCustomPowerLimitMinW()))
                .concat("&").concat(JSON_CUSTOM_POWER_LIMIT_MAX_WATT).concat("=").concat(String.valueOf(item.getCustomPowerLimitMaxW()))
                .concat("&").concat(JSON_POWER_LIMIT_ENABLED).concat("=").concat(String.valueOf(item.getCutoffWarningEnabled())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_MIN_EUR_LIMIT).concat("=").concat(String.valueOf(item.getEnergyOverrunMinEur())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_MAX_EUR_LIMIT).concat("=").concat(String.valueOf(item.getEnergyOverrunMaxEur())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_EUR_ENABLED).concat("=").concat(String.valueOf(item.getEnergyOverrunEurEnabled())).concat("&")
                .concat(JSON_UNPLUG_ENABLED).concat("=").concat(String.valueOf(item.getUnplugEnabled())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_WH_ENABLED).concat("=").concat(String.valueOf(item.getEnergyOverrunWhEnabled())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_MAX_WH_LIMIT).concat("=").concat(String.valueOf(item.getEnergyOverrunMaxWh())).concat("&")
                .concat(JSON_CUSTOM_ENERGY_MIN_WH_LIMIT).concat("=").concat(String.valueOf(item.getEnergyOverrunMinWh())).concat("&")
                .concat(JSON_DAILY_CONSUMPTION_ENABLED).concat("=").concat(String.valueOf(item.getDailyConsumptionEnabled())).concat("&")
                .concat(JSON_WEEKLY_CONSUMPTION_ENABLED).concat("=").concat(String.valueOf(item.getWeeklyConsumptionEnabled())).concat("&")
                .concat(JSON_MONTHLY_CONSUMPTION_ENABLED).concat("=").concat(String.valueOf(item.getMonthlyConsumptionEnabled())).concat("&")
                .concat(JSON_DAILY_CO2_NOTIF_ENABLED).concat("=").concat(String.valueOf(item.isCo2DailyNotifEnable())).concat("&")
                .concat(JSON_CO2_EMISSION_PEAK_ENABLED).concat("=").concat(String.valueOf(item.isCo2EmissionPeakEnable()));
    }

}
