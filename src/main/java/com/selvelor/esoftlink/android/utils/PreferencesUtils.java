package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.DaySpecialWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.app_resources.AppVersionUpdate;
import com.selvelor.esoftlink.android.data.base.SubscriptionWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.entity.NtfUserPreferences;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.preferences.PreferenceManager;
import com.selvelor.esoftlink.android.utils.preferences.VadAuthToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtils {

    /**
     * Public so callers can compare against the value returned when detection was never recorded.
     */
    public static final boolean PREFERENCE_IS_METER_DETECTION_VALIDATED_DEFAULT = false;

    private static final String ESOFTLINK_PREFERENCES = "ESOFTLINK_PREFERENCES";
    private static final String PREFERENCE_SHOWDISCONNECT_KEY = "PREFERENCE_SHOWDISCONNECT_KEY";
    private static final String PREFERENCE_USER_PASSWORD_KEY = "PREFERENCE_USER_PASSWORD_KEY";
    private static final String PREFERENCE_KEEP_USER_CREDENTIAL_KEY = "PREFERENCE_KEEP_USER_CREDENTIAL_KEY";
    private static final String PREFERENCE_AGREE_KEEP_USER_CREDENTIAL_KEY = "PREFERENCE_AGREE_KEEP_USER_CREDENTIAL_KEY";
    private static final String PREFERENCE_CHECKCONNECTION_KEY = "PREFERENCE_CHECKCONNECTION_KEY";
    private static final String PREFERENCE_NEW_INSTALLATION_PROCESS_BACKEND_INFO_KEY = "PREFERENCE_NEW_INSTALLATION_PROCESS_BACKEND_INFO_KEY";
    private static final String PREFERENCE_NEW_INSTALLATION_PROCESS_PAIRED_ATOME_INFO_KEY = "PREFERENCE_NEW_INSTALLATION_PROCESS_PAIRED_ATOME_INFO_KEY";
    private static final String PREFERENCE_ELIGIBILITY_KEY = "PREFERENCE_ELIGIBILITY_KEY";
    private static final String PREFERENCE_QUIZ_KEY = "PREFERENCE_QUIZ_KEY";
    private static final String PREFERENCE_HAS_TRIAL_ENDED = "PREFERENCE_HAS_TRIAL_ENDED";
    private static final String PREFERENCE_QUIZ_UP_TO_DATE_KEY = "PREFERENCE_QUIZ_UP_TO_DATE_KEY";
    private static final String PREFERENCE_TUTO_KEY = "PREFERENCE_TUTO_KEY";
    private static final String PREFERENCE_TUTO_ENV_IMPACT_KEY = "PREFERENCE_TUTO_ENV_IMPACT_KEY";
    private static final String PREFERENCE_TUTO_CONSO_CO2_KEY = "PREFERENCE_TUTO_CONSO_CO2_KEY";
    private static final String PREFERENCE_TUTO_HOME_COMPARATOR_KEY = "PREFERENCE_TUTO_HOME_COMPARATOR_KEY";
    private static final String PREFERENCE_TUTO_EXPERT_MODE_KEY = "PREFERENCE_TUTO_EXPERT_MODE_KEY";
    private static final String PREFERENCE_CONNECTION_KEY = "PREFERENCE_CONNECTION_KEY";
    private static final String PREFERENCE_USER_EMAIL_KEY = "PREFERENCE_USER_EMAIL_KEY";
    private static final String PREFERENCE_USER_LOGOUT = "PREFERENCE_USER_LOGOUT";
    private static final String PREFERENCE_SETTINGS_HAS_MULTI_SUBSCRIPTION = "PREFERENCE_SETTINGS_HAS_MULTI_SUBSCRIPTION";
    private static final String PREFERENCE_SETTINGS_PAIRED_ATOME_KEY = "PREFERENCE_SETTINGS_PAIRED_ATOME_KEY";
    private static final String PREFERENCE_SETTINGS_CID = "PREFERENCE_SETTINGS_CID";
    private static final String PREFERENCE_SETTINGS_PRM = "PREFERENCE_SETTINGS_PRM";
    private static final String PREFERENCE_SETTINGS_SERIAL_NUMBER = "PREFERENCE_SETTINGS_SERIAL_NUMBER";
    private static final String PREFERENCE_SETTINGS_USER_ID = "PREFERENCE_SETTINGS_USER_ID";
    private static final String PREFERENCE_SETTINGS_SUBSCRIPTION_ID = "PREFERENCE_SETTINGS_SUBSCRIPTION_ID";
    private static final String PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE = "PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE";
    private static final String PREFERENCE_SETTINGS_MOBILE_ID = "PREFERENCE_SETTINGS_MOBILE_ID";
    private static final String PREFERENCE_SETTINGS_MAIL_KEY = "PREFERENCE_SETTINGS_MAIL_KEY";
    private static final String PREFERENCE_SETTINGS_ZIPCODE_KEY = "PREFERENCE_SETTINGS_ZIPCODE_KEY";
    private static final String PREFERENCE_SETTINGS_ERL_STATE_KEY = "PREFERENCE_SETTINGS_ERL_STATE_KEY";
    private static final String PREFERENCE_SETTINGS_FIRMWARE_VERSION_KEY = "PREFERENCE_SETTINGS_FIRMWARE_VERSION_KEY";
    private static final String PREFERENCE_SETTINGS_HARDWARE_VERSION_KEY = "PREFERENCE_SETTINGS_HARDWARE_VERSION_KEY";
    private static final String PREFERENCE_SETTINGS_METER_TYPE_KEY = "PREFERENCE_SETTINGS_METER_TYPE_KEY";
    private static final String PREFERENCE_SETTINGS_FIRMWARE_UPDATED_AT_KEY = "PREFERENCE_SETTINGS_FIRMWARE_UPDATED_AT_KEY";
    private static final String PREFERENCE_SETTINGS_RATE_KEY = "PREFERENCE_SETTINGS_RATE_KEY";
    private static final String PREFERENCE_SETTINGS_AREA_KEY = "PREFERENCE_SETTINGS_AREA_KEY";
    private static final String PREFERENCE_SETTINGS_HOUSING_KEY = "PREFERENCE_SETTINGS_HOUSING_KEY";
    private static final String PREFERENCE_SETTINGS_BUILDING_KEY = "PREFERENCE_SETTINGS_BUILDING_KEY";
    private static final String PREFERENCE_SETTINGS_LEVEL_KEY = "PREFERENCE_SETTINGS_LEVEL_KEY";
    private static final String PREFERENCE_SETTINGS_HEATER_KEY = "PREFERENCE_SETTINGS_HEATER_KEY";
    private static final String PREFERENCE_SETTINGS_QUANTITYPEOPLE_KEY = "PREFERENCE_SETTINGS_QUANTITYPEOPLE_KEY";
    private static final String PREFERENCE_SETTINGS_GOAL_KEY = "PREFERENCE_SETTINGS_GOAL_KEY";
    private static final String PREFERENCE_SETTINGS_WIFI_KEY = "PREFERENCE_SETTINGS_WIFI_KEY";
    private static final String PREFERENCE_RESET_CONNECTION_KEY = "PREFERENCE_RESET_CONNECTION_KEY";
    private static final String PREFERENCE_NOTIFICATION_KEY = "PREFERENCE_NOTIFICATION_KEY";
    private static final String PREFERENCE_NOTIFICATION_TYPE_REDIRECTION = "PREFERENCE_NOTIFICATION_TYPE_REDIRECTION";
    private static final String PREFERENCE_LAUNCH_COUNT_KEY = "PREFERENCE_LAUNCH_COUNT_KEY";
    private static final String PREFERENCE_HAS_RATED_NEW_VERSION_KEY = "PREFERENCE_HAS_RATED_NEW_VERSION_KEY";
    private static final String PREFERENCE_USER_CALENDAR_PERIODS_KEY = "PREFERENCE_USER_CALENDAR_PERIODS_KEY";
    private static final String PREFERENCE_USER_CONNECTED_MAIN_PARTS_APP = "PREFERENCE_USER_CONNECTED_MAIN_PARTS_APP";
    private static final String PREFERENCE_APP_LAST_UPDATE_POPUP_SEEN = "PREFERENCE_APP_LAST_UPDATE_POPUP_SEEN";
    private static final String PREFERENCE_APP_MAJ_VERSION_PREF = "PREFERENCE_APP_MAJ_VERSION_PREF";
    private static final String PREFERENCE_SUBSCRIPTION_KEY = "PREFERENCE_SUBSCRIPTION_KEY";
    private static final String PREFERENCE_STARTING_INSTALLATION_TIME_KEY = "PREFERENCE_STARTING_INSTALLATION_TIME_KEY";
    private static final String PREFERENCE_STARTING_OTA_BLE = "PREFERENCE_STARTING_OTA_BLE";
    private static final String PREFERENCE_Is_RECONFIGURATION_PROCESS_KEY = "PREFERENCE_Is_RECONFIGURATION_PROCESS_KEY";
    private static final String PREFERENCE_SIGNAL_PRICE_DISPLAY_LINKY = "PREFERENCE_SIGNAL_PRICE_DISPLAY_LINKY";
    private static final String PREFERENCE_USER_TOKEN_KEY = "PREFERENCE_USER_TOKEN_KEY";
    private static final String PREFERENCE_VAD_AND_USER_TOKEN_KEY = "PREFERENCE_VAD_AND_USER_TOKEN_KEY";
    private static final String PREFERENCE_SUBSCRIPTION_ORDER_TRACKING_URL_KEY = "PREFERENCE_SUBSCRIPTION_ORDER_TRACKING_URL_KEY";
    private static final String PREFERENCE_STARTING_SIGNAL_PRICE_SURVEY_ID = "PREFERENCE_STARTING_SIGNAL_PRICE_SURVEY_ID";
    private static final String PREFERENCE_DATA_COLLECTION_STATUS= "PREFERENCE_DATA_COLLECTION_STATUS";
    private static final String PREFERENCE_DATA_COLLECTION_DATE = "PREFERENCE_DATA_COLLECTION_DATE";
    private static final String PREFERENCE_DATA_IS_SIGNAL_PRICE_ACTIVE= "PREFERENCE_DATA_IS_SIGNAL_PRICE_ACTIVE";
    private static final String PREFERENCE_USER_PROFILE_FIRST_NAME_KEY = "PREFERENCE_USER_PROFILE_FIRST_NAME_KEY";
    private static final String PREFERENCE_USER_PROFILE_LAST_NAME_KEY = "PREFERENCE_USER_PROFILE_LAST_NAME_KEY";
    private static final String PREFERENCE_USER_PROFILE_ADDRESS_NAME_KEY = "PREFERENCE_USER_PROFILE_ADDRESS_NAME_KEY";
    private static final String PREFERENCE_USER_PROFILE_PHONE_NAME_KEY = "PREFERENCE_USER_PROFILE_PHONE_NAME_KEY";
    private static final String PREFERENCE_USER_PROFILE_EXPERT_MODE_ON_KEY = "PREFERENCE_USER_PROFILE_EXPERT_MODE_ON_KEY";
    private static final String PREFERENCE_IS_TDE_USER = "PREFERENCE_IS_TDE_USER";
    private static final String PREFERENCE_IS_HOME_SELLER = "PREFERENCE_IS_HOME_SELLER";
    private static final String PREFERENCE_NON_TDE_USER_NEED_REGISTRATION = "PREFERENCE_NON_TDE_USER_NEED_REGISTRATION";
    private static final String PREFERENCE_USER_NEED_VALIDATE_CGU = "PREFERENCE_USER_NEED_VALIDATE_CGU";
    private static final String PREFERENCE_USER_NEED_VALIDATE_EMAIL = "PREFERENCE_USER_NEED_VALIDATE_EMAIL";
    private static final String PREFERENCE_USER_NEED_UPDATE_PASSWORD = "PREFERENCE_USER_NEED_UPDATE_PASSWORD";
    private static final String PREFERENCE_IS_METER_DETECTION_VALIDATED = "PREFERENCE_IS_METER_DETECTION_VALIDATED";
    private static final String PREFERENCE_USER_PROFILE_NTF_PREF_KEY = "PREFERENCE_USER_PROFILE_NTF_PREF_KEY";
    private static final String PREFERENCE_USER_SIGNAL_PRICE_KEY = "PREFERENCE_USER_SIGNAL_PRICE_KEY";

    // -- Badge based preferences
    private static final String PREFERENCE_BADGE_ENV_IMPACT_CO2 = "PREFERENCE_BADGE_ENV_IMPACT_CO2";
    private static final String PREFERENCE_BADGE_ENV_IMPACT_PRODUCTION = "PREFERENCE_BADGE_ENV_IMPACT_PRODUCTION";
    private static final String PREFERENCE_BADGE_LINKY_CO2 = "PREFERENCE_BADGE_LINKY_CO2";
    private static final String PREFERENCE_BADGE_DECOMPOSITION = "PREFERENCE_BADGE_DECOMPOSITION";
    private static final String PREFERENCE_BADGE_LINKY_CO2_GRAPH = "PREFERENCE_BADGE_LINKY_CO2_GRAPH";
    private static final String PREFERENCE_BADGE_ENERGY_GRAPH = "PREFERENCE_BADGE_ENERGY_GRAPH";
    private static final String PREFERENCE_BADGE_ENV_IMPACT = "PREFERENCE_BADGE_ENV_IMPACT";
    private static final String PREFERENCE_NOTIF_NEW_ENV_IMPACT_READ = "PREFERENCE_NOTIF_NEW_ENV_IMPACT_READ";
    private static final String PREFERENCE_NOTIF_NEW_DECOMPOSITION_READ = "PREFERENCE_NOTIF_NEW_DECOMPOSITION_READ";
    private static final String PREFERENCE_BADGE_HOME_COMPARATOR = "PREFERENCE_BADGE_HOME_COMPARATOR";
    private static final String PREFERENCE_NOTIF_HOME_COMPARATOR_READ = "PREFERENCE_NOTIF_HOME_COMPARATOR_READ";
    private static final String PREFERENCE_NOTIF_HC_RTE_TIME_KEY = "PREFERENCE_NOTIF_HC_RTE_TIME_KEY";
    private static final String PREFERENCE_BADGE_MENU_HC = "PREFERENCE_BADGE_MENU_HC";
    private static final String PREFERENCE_BADGE_EXPERT_MODE = "PREFERENCE_BADGE_EXPERT_MODE";
    private static final String PREFERENCE_NOTIF_EXPERT_MODE_TIME_KEY = "PREFERENCE_NOTIF_EXPERT_MODE_TIME_KEY";
    private static final String PREFERENCE_NOTIF_DECOMPOSITION_TIME_KEY = "PREFERENCE_NOTIF_DECOMPOSITION_TIME_KEY";
    private static final String PREFERENCE_BADGE_SIGNAL_PRICE_CALENDAR = "PREFERENCE_BADGE_SIGNAL_PRICE_CALENDAR";
    private static final String PREFERENCE_BADGE_SIGNAL_PRICE = "PREFERENCE_BADGE_SIGNAL_PRICE";
    private static final String PREFERENCE_NOTIF_EXPERT_MODE_READ = "PREFERENCE_NOTIF_EXPERT_MODE_READ";
    private static final String PREFERENCE_BADGE_CO2_ALERT = "PREFERENCE_BADGE_CO2_ALERT";
    private static final String PREFERENCE_USER_ACCESS_PRICE = "PREFERENCE_USER_ACCESS_PRICE";
    private static final String PREFERENCE_USER_ACCESS_CO2 = "PREFERENCE_USER_ACCESS_CO2";
    private static final String PREFERENCE_USER_ACCESS_DECOMPOSITION = "PREFERENCE_USER_ACCESS_DECOMPOSITION";
    /**
     * Badge flags are computed once when the class loads. Outside the FR market every badge getter
     * reports "already shown" and every badge setter does nothing, so badges never appear there.
     */
    private static final boolean BADGES_ENV_IMPACT_ENABLED = FlavorUtil.isFrMarket();
    private static final boolean BADGES_HOME_COMPARATOR_ENABLED = FlavorUtil.isFrMarket();
    private static final boolean BADGES_EXPERT_MODE_ENABLED = FlavorUtil.isFrMarket();
    private static final boolean BADGES_SIGNAL_PRICE_ENABLED = FlavorUtil.isFrMarket();
    private static final boolean BADGES_CO2_ALERT_ENABLED = FlavorUtil.isFrMarket();
    private static final boolean BADGES_DECOMPOSITION_ENABLED = FlavorUtil.isFrMarket();

    private static String PREFERENCE_ELIGIBILITY_WIFI_SSID_KEY = "PREFERENCE_ELIGIBILITY_WIFI_SSID_KEY";
    private static String PREFERENCE_ELIGIBILITY_PATH_OF_PICTURE_KEY = "PREFERENCE_ELIGIBILITY_PATH_OF_PICTURE_KEY";
    private static String PREFERENCE_USERS_IS_FREE_OFFER = "PREFERENCE_USERS_IS_FREE_OFFER";
    private static String PREFERENCE_PAIRING_DATE = "PREFERENCE_PAIRING_DATE";
    private static String PREFERENCE_IS_GREEN_OFFER = "PREFERENCE_IS_GREEN_OFFER";

    /**
     * The constant name differs from the stored key text. The value string is what lives on disk,
     * so renaming it would orphan the saved RSSI.
     */
    private static String PREFERENCE_SUBSCRIPTION_RSSI = "PREFERENCE_SETTINGS_RSSI";
    /**
     * Sentinel meaning "no RSSI recorded". It is returned as the default and written back by
     * clearPreferences, so callers must compare against it rather than against 0.
     */
    public static int RSSI_DEFAULT_VALUE = Integer.MIN_VALUE;

    /**
     * In-memory copies kept in static fields. They outlive the singleton's lifetime in the process
     * and are not part of the shared file.
     */
    private static Subscription cacheSubscription = null;
    private static EligibilityResult cacheEligibilityResult = null;

    private final MutableLiveData<String> authTokenLiveData;
    private static volatile PreferencesUtils instance = null;

    private static PreferenceManager<String> stringCache;
    private static PreferenceManager<Boolean> booleanCache;
    private static PreferenceManager<Integer> integerCache;
    private static PreferenceManager<DateTime> dateCache;
    /**
     * Type token for Joda DateTime, used to register the subscription serializer for that exact
     * type.
     */
    private static final Type DATE_TIME_TYPE = new TypeToken<DateTime>(){}.getType();

    /**
     * Every instance rebuilds the static managers, so the guard below keeps them from being
     * replaced after first use. It only stops a second construction once instance is already set.
     */
    private PreferencesUtils() {

        // Prevent from the reflection api.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        authTokenLiveData = new MutableLiveData<>();

        // Each manager is bound to one typed reader and writer. The String and Boolean helpers are
        // the ones that handle null, Boolean by deleting the key.
        stringCache = new PreferenceManager<>(PreferencesUtils::getString, PreferencesUtils::putString);
        booleanCache = new PreferenceManager<>(PreferencesUtils::getBoolean, PreferencesUtils::putBoolean);
        integerCache = new PreferenceManager<>(PreferencesUtils::getInt, PreferencesUtils::putInt);
        dateCache = new PreferenceManager<>(PreferencesUtils::getDateTime, PreferencesUtils::putDateTime);
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully constructed
     * object, and the inner check stops two threads that both saw null from building twice.
     */
    public static PreferencesUtils getInstance() {
        if (instance == null) {
            synchronized (PreferencesUtils.class) {
                if (instance == null) {
                    instance = new PreferencesUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Null until subscription data has been saved or after clearPreferences.
     */
    public String getSubscribedMail(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_MAIL_KEY, null);
    }

    void setSubscribedMail(Context context, String subscribedMail) {
        save(context, PREFERENCE_SETTINGS_MAIL_KEY, subscribedMail);
    }

    public String getZipcode(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_ZIPCODE_KEY, null);
    }

    private void setZipcode(Context context, String zipcode) {
        save(context, PREFERENCE_SETTINGS_ZIPCODE_KEY, zipcode);
    }

    /**
     * Returns 0 when unset, which callers cannot tell apart from a stored 0.
     */
    public Integer getSubscribedArea(Context context) {
        return integerCache.getPreference(context, PREFERENCE_SETTINGS_AREA_KEY, 0);
    }

    private void setSubscribedArea(Context context, Integer area) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_AREA_KEY, area);
    }

    public String getSubscribedHousing(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_HOUSING_KEY, null);
    }

    private void setSubscribedHousing(Context context, String housing) {
        save(context, PREFERENCE_SETTINGS_HOUSING_KEY, housing);
    }

    public String getSubscribedBuilding(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_BUILDING_KEY, null);
    }

    private void setSubscribedBuilding(Context context, String building) {
        save(context, PREFERENCE_SETTINGS_BUILDING_KEY, building);
    }

    public String getSubscribedLevel(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_LEVEL_KEY, null);
    }

    private void setSubscribedLevel(Context context, String level) {
        save(context, PREFERENCE_SETTINGS_LEVEL_KEY, level);
    }

    public String getSubscribedHeater(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_HEATER_KEY, null);
    }

    private void setSubscribedHeater(Context context, String heater) {
        save(context, PREFERENCE_SETTINGS_HEATER_KEY, heater);
    }

    public Integer getSubscribedQuantityPeople(Context context) {
        return integerCache.getPreference(context, PREFERENCE_SETTINGS_QUANTITYPEOPLE_KEY, 0);
    }

    private void setSubscribedQuantityPeople(Context context, Integer quantityPeople) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_QUANTITYPEOPLE_KEY, quantityPeople);
    }

    void setActivatedWifi(Context context, boolean activatedWifi) {
        save(context, PREFERENCE_SETTINGS_WIFI_KEY, activatedWifi);
    }

    public void setPairedAtome(Context context, String pairedAtome) {
        save(context, PREFERENCE_SETTINGS_PAIRED_ATOME_KEY, pairedAtome);
    }

    public Integer getErlState(Context context) {
        return integerCache.getPreference(context, PREFERENCE_SETTINGS_ERL_STATE_KEY, 0);
    }

    public void setErlState(Context context, int erlState) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_ERL_STATE_KEY, erlState);
    }

    /**
     * 0 means "unknown"; clearPreferences writes the same value.
     */
    public Integer getFirmwareVersion(Context context) {
        return integerCache.getPreference(context, PREFERENCE_SETTINGS_FIRMWARE_VERSION_KEY, 0);
    }

    void setFirmwareVersion(Context context, int firmwareVersion) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_FIRMWARE_VERSION_KEY, firmwareVersion);
    }

    public void setMeterType(Context context, int meterType) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_METER_TYPE_KEY, meterType);
    }

    public Integer getMeterType(Context context) {
        return integerCache.getPreference(context, PREFERENCE_SETTINGS_METER_TYPE_KEY, 0);
    }

    public void setFirmwareUpdatedAt(Context context, String firmwareUpdatedAt) {
        save(context, PREFERENCE_SETTINGS_FIRMWARE_UPDATED_AT_KEY, firmwareUpdatedAt);
    }

    void setRate(Context context, int rate) {
        integerCache.putPreference(context, PREFERENCE_SETTINGS_RATE_KEY, rate);
    }

    /**
     * Returns "" when unset, unlike most string getters here, which return null.
     */
    public String getCID(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_CID, "");
    }

    public void setCID(Context context, String CID) {
        save(context, PREFERENCE_SETTINGS_CID, CID);
    }

    public String getSerialNumber(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_SERIAL_NUMBER, "");
    }

    void setSerialNumber(Context context, String serialNumber) {
        save(context, PREFERENCE_SETTINGS_SERIAL_NUMBER, serialNumber);
    }

    public void setUserId(Context context, Integer userId) { integerCache.putPreference(context, PREFERENCE_SETTINGS_USER_ID, userId); }

    /**
     * -1 marks "no user"; clearUserSecurityPreferences writes the same value.
     */
    public Integer getUserId(Context context) { return integerCache.getPreference(context, PREFERENCE_SETTINGS_USER_ID, -1); }

    public void setSubscriptionId(Context context, String sid) { save(context, PREFERENCE_SETTINGS_SUBSCRIPTION_ID, sid); }

    public String getSubscriptionId(Context context) { return stringCache.getPreference(context, PREFERENCE_SETTINGS_SUBSCRIPTION_ID, null); }

    void setMobileId(Context context, String mobileId) { save(context, PREFERENCE_SETTINGS_MOBILE_ID, mobileId); }

    public String getMobileId(Context context) { return stringCache.getPreference(context, PREFERENCE_SETTINGS_MOBILE_ID, null); }

    void setSubscriptionType(Context context, String subscriptionType) { save(context, PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE, subscriptionType); }

    public String getSubscriptionType(Context context) { return stringCache.getPreference(context, PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE, null); }

    void setHasMultiSubscription(Context context, boolean hasMultiSubscription) { save(context, PREFERENCE_SETTINGS_HAS_MULTI_SUBSCRIPTION, hasMultiSubscription); }

    public Boolean getHasMultiSubscription(Context context) { return get(context, PREFERENCE_SETTINGS_HAS_MULTI_SUBSCRIPTION, false); }

    public String getPrm(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SETTINGS_PRM, "");
    }

    public void setPrm(Context context, String prm) {
        save(context, PREFERENCE_SETTINGS_PRM, prm);
    }

    void setHasShowDisconnect(Context context) {
        save(context, PREFERENCE_SHOWDISCONNECT_KEY,true);
    }

    /**
     * Stores false, not true, under the check-connection key.
     */
    void setHasCheckedConnection(Context context) {
        save(context, PREFERENCE_CHECKCONNECTION_KEY,false);
    }

    boolean hasCheckedEligibility(Context context) { return get(context, PREFERENCE_ELIGIBILITY_KEY, false); }

    void setHasCheckedEligibility(Context context, boolean checked) {
        save(context, PREFERENCE_ELIGIBILITY_KEY, checked);
    }

    public boolean hasShowQuiz(Context context) {
        return get(context, PREFERENCE_QUIZ_KEY,false);
    }

    public void setHasShowQuiz(Context context, boolean shown) {
        save(context, PREFERENCE_QUIZ_KEY,shown);
    }

    public boolean hasQuizUpToDate(Context context) {
        return get(context, PREFERENCE_QUIZ_UP_TO_DATE_KEY,false);
    }

    void setQuizUpToDate(Context context, boolean quizUpToDate) {
        save(context, PREFERENCE_QUIZ_UP_TO_DATE_KEY,quizUpToDate);
    }

    /**
     * Defaults to true outside the FR market, so the tutorial counts as already seen there unless
     * explicitly set.
     */
    public boolean hasShowTuto(Context context) {
        return get(context, PREFERENCE_TUTO_KEY,!FlavorUtil.isFrMarket());
    }

    public void setHasShowTuto(Context context, boolean shown) {
        save(context, PREFERENCE_TUTO_KEY,shown);
    }

    /**
     * Same market default as hasShowTuto: non-FR installs treat this tutorial as seen.
     */
    public boolean hasShownEnvImpactTuto(Context context) {
        return get(context, PREFERENCE_TUTO_ENV_IMPACT_KEY,!FlavorUtil.isFrMarket());
    }

    public void setHasShownEnvImpactTuto(Context context, boolean shown) {
        save(context, PREFERENCE_TUTO_ENV_IMPACT_KEY,shown);
    }

    public boolean hasShownConsoCo2Tuto(Context context) {
        return get(context, PREFERENCE_TUTO_CONSO_CO2_KEY,!FlavorUtil.isFrMarket());
    }

    public void setHasShownConsoCo2Tuto(Context context, boolean shown) {
        save(context, PREFERENCE_TUTO_CONSO_CO2_KEY,shown);
    }

    public boolean hasShownConsoHomeComparatorTuto(Context context) {
        return get(context, PREFERENCE_TUTO_HOME_COMPARATOR_KEY,!FlavorUtil.isFrMarket());
    }

    public void setHasShownConsoHomeComparatorTuto(Context context, boolean shown) {
        save(context, PREFERENCE_TUTO_HOME_COMPARATOR_KEY,shown);
    }

    public boolean hasShownExpertModeTuto(Context context) {
        return get(context, PREFERENCE_TUTO_EXPERT_MODE_KEY,!FlavorUtil.isFrMarket());
    }

    public void setHasShownExpertModeTuto(Context context, boolean shown) {
        save(context, PREFERENCE_TUTO_EXPERT_MODE_KEY,shown);
    }

    public boolean hasSelectConnection(Context context) {
        return get(context, PREFERENCE_CONNECTION_KEY,false);
    }

    public void setHasSelectConnection(Context context, boolean connected) {
        save(context, PREFERENCE_CONNECTION_KEY,connected);
    }

    /**
     * The password goes through EncryptionUtils before storage, so the raw preference holds only
     * its output. Reading must go through getUserPassword.
     */
    public void setUserPassword(Context context, String password) {
        save(context, PREFERENCE_USER_PASSWORD_KEY, EncryptionUtils.INSTANCE.attemptEncrypt(password));
    }

    /**
     * Decryption is applied to whatever is stored, including null when nothing was saved.
     */
    public String getUserPassword(Context context) {
        String encryptPassword = stringCache.getPreference(context, PREFERENCE_USER_PASSWORD_KEY, null);
        return EncryptionUtils.INSTANCE.attemptDecrypt(encryptPassword);
    }

    public void setUserEmail(Context context, String email) { save(context, PREFERENCE_USER_EMAIL_KEY, email); }

    public String getUserEmail(Context context) { return stringCache.getPreference(context, PREFERENCE_USER_EMAIL_KEY, null); }

    public void setKeepUserCredential(Context context, boolean keepUSerCredential) {
        save(context, PREFERENCE_KEEP_USER_CREDENTIAL_KEY, keepUSerCredential);
    }

    public Boolean getKeepUserCredential(Context context) {
        return get(context, PREFERENCE_KEEP_USER_CREDENTIAL_KEY, false);
    }

    public void setHasAgreedKeepUserCredential(Context context, boolean agreeKeepUserCredential) {
        save(context, PREFERENCE_AGREE_KEEP_USER_CREDENTIAL_KEY, agreeKeepUserCredential);
    }

    public Boolean getHasAgreedKeepUserCredential(Context context) {
        return get(context, PREFERENCE_AGREE_KEEP_USER_CREDENTIAL_KEY, false);
    }

    /**
     * Defaults to true: a fresh install counts as logged out.
     */
    public Boolean isUserLogout(Context context) {
        return get(context, PREFERENCE_USER_LOGOUT, true);
    }

    public void setUserLogout(Context context, boolean shown) {
        save(context, PREFERENCE_USER_LOGOUT,shown);
    }

    public void setIsNewInstallationProcessBackendInfo(Context context, boolean keepUSerCredential) {
        save(context, PREFERENCE_NEW_INSTALLATION_PROCESS_BACKEND_INFO_KEY, keepUSerCredential);
    }

    public Boolean getIsNewInstallationProcessBackendInfo(Context context) {
        return get(context, PREFERENCE_NEW_INSTALLATION_PROCESS_BACKEND_INFO_KEY, false);
    }

    public void setIsNewInstallationProcessPairedAtomeInfo(Context context, boolean keepUSerCredential) {
        save(context, PREFERENCE_NEW_INSTALLATION_PROCESS_PAIRED_ATOME_INFO_KEY, keepUSerCredential);
    }

    public Boolean getIsNewInstallationProcessPairedAtomeInfo(Context context) {
        return get(context, PREFERENCE_NEW_INSTALLATION_PROCESS_PAIRED_ATOME_INFO_KEY, false);
    }

    /**
     * Never returns null; an empty result is created on demand and kept.
     */
    public EligibilityResult getCacheEligibilityResult() {
        if (cacheEligibilityResult == null) {
            cacheEligibilityResult = new EligibilityResult();
        }
        return cacheEligibilityResult;
    }

    public void setCacheEligibilityResult(EligibilityResult result) {
        cacheEligibilityResult = result;
    }

    boolean hasResettedConnection(Context context) {
        return get(context, PREFERENCE_RESET_CONNECTION_KEY,false);
    }

    public void setHasResettedConnection(Context context, boolean connected) {
        save(context, PREFERENCE_RESET_CONNECTION_KEY, connected);
    }

    public boolean isGreenOffer(Context context){
        return get(context, PREFERENCE_IS_GREEN_OFFER, false);
    }

    void setIsGreenOffer(Context context, boolean greenOffer){
        save(context, PREFERENCE_IS_GREEN_OFFER, greenOffer);
    }

    boolean hasClickedOnNotification(Context context) {
        return get(context, PREFERENCE_NOTIFICATION_KEY, false);
    }

    public void setHasClickedOnNotification(Context context, boolean hasClicked) {
        save(context, PREFERENCE_NOTIFICATION_KEY, hasClicked);
    }

    Integer getLaunchCount(Context context) {
        return integerCache.getPreference(context, PREFERENCE_LAUNCH_COUNT_KEY, 0);
    }

    void setLaunchCount(Context context, int launchCount) {
        integerCache.putPreference(context, PREFERENCE_LAUNCH_COUNT_KEY, launchCount);
    }

    Boolean getHasRatedNewVersionOfApp(Context context) {
        return get(context, PREFERENCE_HAS_RATED_NEW_VERSION_KEY, false);
    }

    void setHasRatedNewVersionOfApp(Context context) {
        save(context, PREFERENCE_HAS_RATED_NEW_VERSION_KEY, true);
    }

    void setRssiForSubscription(Context context, int rssi) { integerCache.putPreference(context, PREFERENCE_SUBSCRIPTION_RSSI, rssi); }

    /**
     * Returns RSSI_DEFAULT_VALUE (Integer.MIN_VALUE) when no reading was stored.
     */
    public Integer getRssiForSubscriptionr(Context context) { return integerCache.getPreference(context, PREFERENCE_SUBSCRIPTION_RSSI, RSSI_DEFAULT_VALUE); }

    /**
     * Stores the subscription's calendar object as it is: its "periods" and "daySpecials" arrays
     * are what getCalendarInformation reads; a subscription without one stores an empty calendar.
     */
    void saveCalendarInformation(Context context, String calendarInformation) {
        save(context, PREFERENCE_USER_CALENDAR_PERIODS_KEY, calendarInformation == null ? "{}" : calendarInformation);
    }

    public boolean isConnectedToMainPartOfApp(Context context) {
        return get(context, PREFERENCE_USER_CONNECTED_MAIN_PARTS_APP, false);
    }

    public void setConnectedToMainPartOfApp(Context context, boolean connected) {
        save(context, PREFERENCE_USER_CONNECTED_MAIN_PARTS_APP, connected);
    }

    public int getLastUpatePopupSeenForVersion(Context context) {
        return integerCache.getPreference(context, PREFERENCE_APP_LAST_UPDATE_POPUP_SEEN, 0);
    }

    public void setLastUpatePopupSeenForVersion(Context context, int versionCode) {
        integerCache.putPreference(context, PREFERENCE_APP_LAST_UPDATE_POPUP_SEEN, versionCode);
    }

    /**
     * Returns null when no update was saved. Otherwise the JSON is rebuilt with a plain Gson.
     */
    public AppVersionUpdate getLastAppVersionUpdate(Context context) {
        String jsonString = stringCache.getPreference(context, PREFERENCE_APP_MAJ_VERSION_PREF, null);
        return jsonString != null ? new Gson().fromJson(jsonString, AppVersionUpdate.class) : null;
    }

    /**
     * A null update stores null, which leaves the preference unset.
     */
    public void saveLastAppVersionUpdate(Context context, AppVersionUpdate update) {
        save(context, PREFERENCE_APP_MAJ_VERSION_PREF, update == null ? null : new Gson().toJson(update));
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed; parse errors are sent to
     * Crashlytics. Items are pulled from the "periods" and "daySpecials" fields, so the stored
     * object has to carry those names.
     */
    public Pair<List<Period>, List<DaySpecial>> getCalendarInformation(Context context) {
        String jsonString = stringCache.getPreference(context, PREFERENCE_USER_CALENDAR_PERIODS_KEY, null);

        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                List<Period> periods = new ArrayList<>();
                List<DaySpecial> daySpecials = new ArrayList<>();

                PeriodWebServiceClientAdapter adapter = new PeriodWebServiceClientAdapter(context);
                // The field name here must match the key written by saveCalendarInformation.
                adapter.extractItems(jsonObject, "periods", periods);

                DaySpecialWebServiceClientAdapter daySpecialWebServiceClientAdapter = new DaySpecialWebServiceClientAdapter(context);
                daySpecialWebServiceClientAdapter.extractItems(jsonObject, "daySpecials", daySpecials);

                return new Pair<>(periods, daySpecials);
            } catch (JSONException jsonException) {
                Crashlytics.logException(jsonException);
            }
        }

        return null;
    }

    /**
     * The subscription is both cached in memory and written as JSON. The custom serializer is
     * registered for Joda DateTime so those fields round-trip in the same form getSubscription
     * expects.
     */
    void setSubscription(Context context, Subscription subscription) {
        cacheSubscription = subscription;
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DATE_TIME_TYPE, new LocalDateSerializerForJson())
                .create();
        String jsonString = gson.toJson(subscription);
        save(context, PREFERENCE_SUBSCRIPTION_KEY, jsonString);
    }

    /**
     * The in-memory copy wins when present. Otherwise the JSON is parsed with the same DateTime
     * serializer as the writer, and a parse failure only prints the stack trace and returns null.
     */
    public Subscription getSubscription(Context context) {
        Subscription subscription = cacheSubscription;
        boolean needToExtract = subscription == null;

        if (needToExtract) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(DATE_TIME_TYPE, new LocalDateSerializerForJson())
                    .create();
            String jsonString = stringCache.getPreference(context, PREFERENCE_SUBSCRIPTION_KEY, null);
            if (jsonString != null) {
                try {
                    subscription = gson.fromJson(jsonString, Subscription.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return subscription;
    }

    /**
     * Stored as ISO text through putDateTime; null removes the key.
     */
    public void setStartingInstallationTime(Context context, DateTime startingInstallationTime) {
        dateCache.putPreference(context, PREFERENCE_STARTING_INSTALLATION_TIME_KEY, startingInstallationTime);
    }

    public DateTime getStartingInstallationTime(Context context) {
        return dateCache.getPreference(context, PREFERENCE_STARTING_INSTALLATION_TIME_KEY, null);
    }

    public void setIsReconfigurationProcess(Context context, boolean isReconfigurationProcess) {
        save(context, PREFERENCE_Is_RECONFIGURATION_PROCESS_KEY, isReconfigurationProcess);
    }

    public boolean getIsReconfigurationProcess(Context context) {
        return get(context, PREFERENCE_Is_RECONFIGURATION_PROCESS_KEY, false);
    }

    public void setSignalPriceChoiceForLinky(Context context, boolean choice) {
        save(context, PREFERENCE_SIGNAL_PRICE_DISPLAY_LINKY, choice);
    }

    /**
     * Defaults to true, so the Linky choice is offered until the user records one.
     */
    public boolean shouldShowSignalPriceChoiceForLinky(Context context) {
        return get(context, PREFERENCE_SIGNAL_PRICE_DISPLAY_LINKY, true);
    }

    /**
     * When a non-null token arrives while the stored token equals the "LOGOUT_USER_TOKEN" marker
     * (ignoring case), only the WebView cookies are cleared. The stored token and the LiveData are
     * left unchanged in that case. Otherwise the token is persisted and observers are notified.
     */
    public void setAuthToken(Context context, String token) {
        if (token != null && "LOGOUT_USER_TOKEN".equalsIgnoreCase(getAuthToken(context))) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            save(context, PREFERENCE_USER_TOKEN_KEY, token);
            // postValue delivers on the main thread, so this setter can be called from background
            // threads. Observers may see only the last of several rapid posts.
            authTokenLiveData.postValue(token);
        }
    }

    /**
     * Returns null when no token was ever saved or after clearUserSecurityPreferences.
     */
    public String getAuthToken(Context context) {
        return stringCache.getPreference(context, PREFERENCE_USER_TOKEN_KEY, null);
    }

    /**
     * The token is stored as JSON. A null argument serializes to the text "null".
     */
    public void setVadAuthToken(Context context, VadAuthToken vadAndUserToken) {
        save(context, PREFERENCE_VAD_AND_USER_TOKEN_KEY, new Gson().toJson(vadAndUserToken));
    }

    /**
     * Gson turns a null or "null" string into a null result. Malformed JSON is logged to
     * Crashlytics and also yields null, so callers must handle null.
     */
    public VadAuthToken getVadAuthToken(Context context) {
        String vadAndUserToken = stringCache.getPreference(context, PREFERENCE_VAD_AND_USER_TOKEN_KEY, null);
        try {
            return new Gson().fromJson(vadAndUserToken, VadAuthToken.class);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return null;
        }
    }

    public String getSubscribedOrderTrackingURL(Context context) {
        return stringCache.getPreference(context, PREFERENCE_SUBSCRIPTION_ORDER_TRACKING_URL_KEY, null);
    }

    void setSubscribedOrderTrackingURL(Context context, String url) {
        save(context, PREFERENCE_SUBSCRIPTION_ORDER_TRACKING_URL_KEY, url);
    }

    public String getEligibilityPathOfPicture(Context context) {
        return stringCache.getPreference(context, PREFERENCE_ELIGIBILITY_PATH_OF_PICTURE_KEY, null);
    }

    public void setEligibilityPathOfPicture(Context context, String path) {
        save(context, PREFERENCE_ELIGIBILITY_PATH_OF_PICTURE_KEY, path);
    }

    public String getEligibilityWifiSSID(Context context) {
        return stringCache.getPreference(context, PREFERENCE_ELIGIBILITY_WIFI_SSID_KEY, null);
    }

    public void setEligibilityWifiSSID(Context context, String path) {
        save(context, PREFERENCE_ELIGIBILITY_WIFI_SSID_KEY, path);
    }

    String getPairingDate(Context context) {
        return stringCache.getPreference(context, PREFERENCE_PAIRING_DATE, null);
    }

    void setPairingDate(Context context, String pairingDate) {
        save(context, PREFERENCE_PAIRING_DATE, pairingDate);
    }

    void setIsFreeOffer(Context context, boolean isFreeOffer){
        save(context, PREFERENCE_USERS_IS_FREE_OFFER, isFreeOffer);
    }

    public boolean getIsFreeOffer(Context context){
        return get(context, PREFERENCE_USERS_IS_FREE_OFFER, false);
    }

    public void setUserFirstName(Context context, String firstName) {
        save(context, PREFERENCE_USER_PROFILE_FIRST_NAME_KEY, firstName);
    }

    public void setUserLastName(Context context, String lastName) {
        save(context, PREFERENCE_USER_PROFILE_LAST_NAME_KEY, lastName);
    }

    public void setUserAddress(Context context, String address) {
        save(context, PREFERENCE_USER_PROFILE_ADDRESS_NAME_KEY, address);
    }

    public void setUserPhone(Context context, String phone) {
        save(context, PREFERENCE_USER_PROFILE_PHONE_NAME_KEY, phone);
    }

    public void setUserExpertModeOn(Context context, boolean isOn) { save(context, PREFERENCE_USER_PROFILE_EXPERT_MODE_ON_KEY, isOn); }

    public String getUserFirstName(Context context) {
        return stringCache.getPreference(context, PREFERENCE_USER_PROFILE_FIRST_NAME_KEY, null);
    }

    public String getUserLastName(Context context) {
        return stringCache.getPreference(context, PREFERENCE_USER_PROFILE_LAST_NAME_KEY, null);
    }

    public String getUserAddress(Context context) {
        return stringCache.getPreference(context, PREFERENCE_USER_PROFILE_ADDRESS_NAME_KEY, null);
    }

    public String getUserPhone(Context context) {
        return stringCache.getPreference(context, PREFERENCE_USER_PROFILE_PHONE_NAME_KEY, null);
    }

    public String getSignalPriceSurveyId(Context context){
        return stringCache.getPreference(context, PREFERENCE_STARTING_SIGNAL_PRICE_SURVEY_ID, null);
    }

    public void setSignalPriceSurveyId(Context context, String signalPriceSurveyId){
        save(context, PREFERENCE_STARTING_SIGNAL_PRICE_SURVEY_ID, signalPriceSurveyId);
    }

    /**
     * Defaults to false on read.
     */
    public void setShouldStartOtaAtStart(Context context, boolean should) {
        booleanCache.putPreference(context, PREFERENCE_STARTING_OTA_BLE, should);
    }

    public boolean shouldStartOtaAtStart(Context context) {
        return booleanCache.getPreference(context, PREFERENCE_STARTING_OTA_BLE, false);
    }

    /**
     * Records the consent change time together with the flag. Analytics then receives the
     * subscription id only when collection is enabled, and null otherwise.
     */
    public void setUserDataCollectionEnable(Context context, boolean dataCollection){
        booleanCache.putPreference(context, PREFERENCE_DATA_COLLECTION_STATUS, dataCollection);
        dateCache.putPreference(context, PREFERENCE_DATA_COLLECTION_DATE, new DateTime());

        AnalyticsUtil.setBpUserProperties(dataCollection ? getInstance().getSubscriptionId(context) : null, isGreenOffer(context), true);
    }

    public int getNotificationTypeRedirection(Context context){
        return integerCache.getPreference(context, PREFERENCE_NOTIFICATION_TYPE_REDIRECTION, -1);
    }

    public void setNotificationTypeRedirection(Context context, int notificationType){
        integerCache.putPreference(context, PREFERENCE_NOTIFICATION_TYPE_REDIRECTION, notificationType);
    }

    public boolean isUserDataCollectionEnable(Context context){
        return get(context, PREFERENCE_DATA_COLLECTION_STATUS, false);
    }

    public void setIsSignalPriceActive(Context context, boolean shown) {
        save(context, PREFERENCE_DATA_IS_SIGNAL_PRICE_ACTIVE,shown);
    }

    public boolean isSignalPriceActive(Context context) {
        return get(context, PREFERENCE_DATA_IS_SIGNAL_PRICE_ACTIVE,false);
    }

    public DateTime getLastUserDataCollectionUpdateDate(Context context){
        return dateCache.getPreference(context, PREFERENCE_DATA_COLLECTION_DATE, null);
    }

    public boolean isUserExpertModeOn(Context context) { return get(context, PREFERENCE_USER_PROFILE_EXPERT_MODE_ON_KEY,false); }

    public void setIsTdeUser(Context context, boolean isTdeUser){ save(context, PREFERENCE_IS_TDE_USER, isTdeUser); }

    public Boolean isTdeUser(Context context){ return get(context, PREFERENCE_IS_TDE_USER, false); }

    public void setIsHomeSeller(Context context, boolean isHomeSeller){ save(context, PREFERENCE_IS_HOME_SELLER, isHomeSeller); }

    public boolean isHomeSeller(Context context){ return get(context, PREFERENCE_IS_HOME_SELLER, false); }

    public void setNonTdeUserNeedRegistration(Context context, boolean needRegister){ save(context, PREFERENCE_NON_TDE_USER_NEED_REGISTRATION, needRegister); }

    public boolean isNonTdeUserNeedRegistration(Context context){ return get(context, PREFERENCE_NON_TDE_USER_NEED_REGISTRATION, false); }

    public void setNeedCguValidation(Context context, boolean needCguValidation){ save(context, PREFERENCE_USER_NEED_VALIDATE_CGU, needCguValidation); }

    public boolean isCguValidationNeeded(Context context){ return get(context, PREFERENCE_USER_NEED_VALIDATE_CGU, false); }

    public void setNeedEmailValidation(Context context, boolean emailValidation){ save(context, PREFERENCE_USER_NEED_VALIDATE_EMAIL, emailValidation); }

    public boolean isEmailValidationNeeded(Context context){ return get(context, PREFERENCE_USER_NEED_VALIDATE_EMAIL, false); }

    public void setNeedPasswordUpdate(Context context, boolean needPasswordUpdate){ save(context, PREFERENCE_USER_NEED_UPDATE_PASSWORD, needPasswordUpdate); }

    public boolean isPasswordUpdateNeeded(Context context){ return get(context, PREFERENCE_USER_NEED_UPDATE_PASSWORD, false); }

    public void setIsMeterDetectionValidated(Context context, boolean isMeterDetectionValidated){ save(context, PREFERENCE_IS_METER_DETECTION_VALIDATED, isMeterDetectionValidated); }

    public Boolean isMeterDetectionValidated(Context context){ return get(context, PREFERENCE_IS_METER_DETECTION_VALIDATED, PREFERENCE_IS_METER_DETECTION_VALIDATED_DEFAULT); }

    public void setHasTrialEnded(Context context, boolean hasEnded){ save(context, PREFERENCE_HAS_TRIAL_ENDED, hasEnded); }

    public Boolean hasTrialEnded(Context context){ return get(context, PREFERENCE_HAS_TRIAL_ENDED, false); }

    /**
     * The stored text is expected to be a JSON array. Absence or a parse error returns null, the
     * latter logged to Crashlytics.
     */
    ArrayList<NtfUserPreferences> getNtfUserPreferences(Context context) {
        String jsonString = stringCache.getPreference(context, PREFERENCE_USER_PROFILE_NTF_PREF_KEY, null);

        if (jsonString != null) {
            try {
                Type type = new TypeToken<List<NtfUserPreferences>>() {
                }.getType();
                return new Gson().fromJson(jsonString, type);
            } catch (Exception jsonException) {
                Crashlytics.logException(jsonException);
            }
        }

        return null;
    }

    /**
     * Stored verbatim; no validation happens until the next read.
     */
    void setNtfUserPreferences(Context context, String notifValue) {
        save(context, PREFERENCE_USER_PROFILE_NTF_PREF_KEY, notifValue);
    }

    void setSignalPricesPreferences(Context context, String signalPrices){
        save(context, PREFERENCE_USER_SIGNAL_PRICE_KEY, signalPrices);
    }

    /**
     * Signal prices use DateUtils' DateTime adapter, unlike the subscription serializer. Data
     * written by setSignalPricesPreferences must be in the form that adapter reads. Missing or
     * unparsable data returns null after logging.
     */
    public ArrayList<SignalPrice> getSignalPricesPreferences(Context context) {
        Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateUtils.DateTimeTypeAdapter()).create();
        String jsonString = stringCache.getPreference(context, PREFERENCE_USER_SIGNAL_PRICE_KEY, null);

        if (jsonString != null) {
            try {
                Type type = new TypeToken<List<SignalPrice>>() {
                }.getType();
                return gson.fromJson(jsonString, type);
            } catch (Exception jsonException) {
                Crashlytics.logException(jsonException);
            }
        }

        return null;
    }

    /**
     * Clears the connection flags and the auth token, then everything clearPreferences resets.
     * clearPreferences writes the token to null again, which is harmless.
     */
    public void clearAllPreferences(Context context){
        clear(context, PREFERENCE_SHOWDISCONNECT_KEY);
        clear(context, PREFERENCE_CHECKCONNECTION_KEY);

        clear(context, PREFERENCE_USER_TOKEN_KEY);
        clearPreferences(context);
    }

    /**
     * Integer settings are reset to 0 and RSSI to its sentinel, instead of being removed, so their
     * getters return the same values as on a fresh install. String settings are set to null, which
     * reads back as the default.
     */
    public void clearPreferences(Context context) {
        clear(context, PREFERENCE_ELIGIBILITY_KEY);
        clear(context, PREFERENCE_QUIZ_KEY);
        clear(context, PREFERENCE_CONNECTION_KEY);

        integerCache.putPreference(context, PREFERENCE_SETTINGS_GOAL_KEY, 0);
        save(context, PREFERENCE_SETTINGS_MAIL_KEY, null);
        save(context, PREFERENCE_SETTINGS_ZIPCODE_KEY, null);
        integerCache.putPreference(context, PREFERENCE_SETTINGS_ERL_STATE_KEY, 0);
        integerCache.putPreference(context, PREFERENCE_SETTINGS_FIRMWARE_VERSION_KEY, 0);
        integerCache.putPreference(context, PREFERENCE_SETTINGS_METER_TYPE_KEY, 0);
        save(context, PREFERENCE_SETTINGS_FIRMWARE_UPDATED_AT_KEY, null);
        integerCache.putPreference(context, PREFERENCE_SETTINGS_HARDWARE_VERSION_KEY, 0);

        clear(context, PREFERENCE_RESET_CONNECTION_KEY);
        clear(context, PREFERENCE_NOTIFICATION_KEY);
        save(context, PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE, null);
        clear(context, PREFERENCE_NEW_INSTALLATION_PROCESS_BACKEND_INFO_KEY);
        integerCache.putPreference(context, PREFERENCE_SUBSCRIPTION_RSSI, RSSI_DEFAULT_VALUE);

        // Status flags and user credentials are wiped last, after the device settings.
        clearStatusReference(context);
        clearUserSecurityPreferences(context);
    }

    /**
     * The expert-mode flag is stored as false rather than removed; reading it gives false either
     * way.
     */
    public void clearStatusReference(Context context){
        clear(context, PREFERENCE_IS_HOME_SELLER);
        clear(context, PREFERENCE_NON_TDE_USER_NEED_REGISTRATION);
        clear(context, PREFERENCE_USERS_IS_FREE_OFFER);
        save(context, PREFERENCE_USER_PROFILE_EXPERT_MODE_ON_KEY,false);
        clear(context, PREFERENCE_USER_PROFILE_NTF_PREF_KEY);
    }

    /**
     * Also drops the in-memory eligibility cache, so the next getCacheEligibilityResult builds an
     * empty one. The user id goes back to -1, the same default its getter uses for "unset".
     */
    private void clearUserSecurityPreferences(Context context) {
        cacheEligibilityResult = null;
        save(context, PREFERENCE_USER_EMAIL_KEY, null);
        save(context, PREFERENCE_USER_PASSWORD_KEY, null);
        save(context, PREFERENCE_USER_TOKEN_KEY, null);
        save(context, PREFERENCE_SETTINGS_CID, null);
        save(context, PREFERENCE_SETTINGS_SERIAL_NUMBER, null);
        integerCache.putPreference(context, PREFERENCE_SETTINGS_USER_ID, -1);
        save(context, PREFERENCE_SETTINGS_SUBSCRIPTION_ID, null);
        save(context, PREFERENCE_SETTINGS_SUBSCRIPTION_TYPE, null);
        save(context, PREFERENCE_SUBSCRIPTION_ORDER_TRACKING_URL_KEY, null);
        clear(context, PREFERENCE_VAD_AND_USER_TOKEN_KEY);

    }

    /**
     * Copies probe and subscription fields used by the housing comparator. The subscription and
     * its probe must be non-null. A null wizard flag is stored as false.
     */
    public void saveHousingComparatorPreferences(Context context, Subscription subscription){
        Probe probe = subscription.getProbe();
        setSubscribedHousing(context, probe.getHousing());
        setSubscribedBuilding(context, probe.getBuilding());
        setSubscribedLevel(context, probe.getLevel());
        setSubscribedArea(context, probe.getArea());
        setZipcode(context, probe.getZipcode());
        setSubscribedQuantityPeople(context, subscription.getQuantityPeople());
        setSubscribedHeater(context, subscription.getHeater());
        Boolean wizardUpToDate = subscription.isWizardUpToDate();
        setQuizUpToDate(context, wizardUpToDate == null ? false : wizardUpToDate);
    }

    /**
     * Emits only tokens written through setAuthToken. It starts with no value and is not seeded
     * from storage.
     */
    public MutableLiveData<String> observeAuthToken () {
        return authTokenLiveData;
    }


    //region private utils methods

    private static SharedPreferences getPreferences(Context context) {
        // Every key in this class shares the single private file named by ESOFTLINK_PREFERENCES.
        // Keys must therefore be unique across all value types, because reading a key with a type
        // other than the one it was written with makes SharedPreferences throw ClassCastException.
        return context.getSharedPreferences(ESOFTLINK_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * With a null context every reader returns the given default without touching storage, so
     * callers never get an exception for a missing context.
     */
    private static String getString(Context context, String key, String defaultValue) {
        if (context != null) {
            return getPreferences(context).getString(key, defaultValue);
        }
        return defaultValue;
    }

    private static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        if (context != null) {
            return getPreferences(context).getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    private static int getInt(Context context, String key, int defaultValue) {
        if (context != null) {
            return getPreferences(context).getInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * The pattern must match the text written by putDateTime. Joda's toString emits millis and a
     * colon-separated offset, which "SSS" and "ZZ" parse back. If either side changes format,
     * parseDateTime throws IllegalArgumentException on every stored value. A missing key yields
     * the caller's default.
     */
    private static DateTime getDateTime(Context context, String key, DateTime defaultValue) {
        if (context != null) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
            String date = getPreferences(context).getString(key, null);
            return (date == null) ? defaultValue : formatter.parseDateTime(date);
        }
        return defaultValue;
    }

    /**
     * apply() writes asynchronously, but the in-memory SharedPreferences map is updated at once,
     * so a read straight after this call sees the new value. Passing null stores nothing under the
     * key, and a later getString returns the default.
     */
    private static String putString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(key, value);
            editor.apply();
        }
        return value;
    }

    /**
     * A null value removes the key instead of storing false. clear() relies on this to delete
     * entries of any type.
     */
    private static Boolean putBoolean(Context context, String key, Boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            if (value != null) {
                editor.putBoolean(key, value);
            } else {
                editor.remove(key);
            }
            editor.apply();
        }
        return value;
    }

    /**
     * A null date removes the key, so a later read falls back to the caller's default. Non-null
     * values are written as DateTime.toString(), which Joda renders as ISO-8601 with milliseconds
     * and offset, for example 2020-01-31T10:15:30.000+01:00.
     */
    private static DateTime putDateTime(Context context, String key, DateTime value) {
        if (context != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            if (value != null) {
                editor.putString(key, value.toString());
            } else {
                editor.remove(key);
            }
            editor.apply();
        }
        return value;
    }

    /**
     * Ints are stored as-is. "Reset" code elsewhere writes 0 or -1 rather than removing the key.
     */
    private static int putInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putInt(key, value);
            editor.apply();
        }
        return value;
    }

    //endregion

    // Badges
    public Boolean hasShownEnvImpactCo2GraphBadge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_ENV_IMPACT_CO2, false);
        } else {
            return true;
        }
    }
    public void setHasShownEnvImpactCo2GraphBadge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_ENV_IMPACT_CO2, hasShownBadge);
        }
    }

    public Boolean hasShownEnvImpactProductionBadge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_ENV_IMPACT_PRODUCTION, false);
        } else {
            return true;
        }
    }
    public void setHasShownEnvImpactProductionBadge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_ENV_IMPACT_PRODUCTION, hasShownBadge);
        }
    }

    public Boolean hasShownEnvImpactBadge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_ENV_IMPACT, false);
        } else {
            return true;
        }
    }
    public void setHasShownEnvImpactBadge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_ENV_IMPACT, hasShownBadge);
        }
    }

    public Boolean hasShownLinkyCo2Badge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_LINKY_CO2, false);
        } else {
            return true;
        }
    }
    public void setHasShownLinkyCo2Badge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_LINKY_CO2, hasShownBadge);
        }
    }

    /**
     * Also requires decomposition access. Without it the badge reads as shown, even though the
     * setter below does not check access.
     */
    public Boolean hasShownDecompositionBadge(Context context){
        if (BADGES_DECOMPOSITION_ENABLED && getInstance().hasUserAccessToDecomposition(context)) {
            return get(context, PREFERENCE_BADGE_DECOMPOSITION, false);
        } else {
            return true;
        }
    }
    public void setHasShownDecompositionBadge(Context context, boolean hasShownBadge) {
        if (BADGES_DECOMPOSITION_ENABLED) {
            save(context, PREFERENCE_BADGE_DECOMPOSITION, hasShownBadge);
        }
    }

    public Boolean hasShownLinkyCo2GraphBadge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_LINKY_CO2_GRAPH, false);
        } else {
            return true;
        }
    }
    public void setHasShownLinkyCo2GraphBadge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_LINKY_CO2_GRAPH, hasShownBadge);
        }
    }

    public Boolean hasReadNewNotifEnvImpact(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_NOTIF_NEW_ENV_IMPACT_READ, false);
        } else {
            return true;
        }
    }
    public void setHasReadNewNotifEnvImpact(Context context, boolean read) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_NOTIF_NEW_ENV_IMPACT_READ, read);
        }
    }

    public Boolean hasReadNewNotifDecomposition(Context context){
        if (BADGES_DECOMPOSITION_ENABLED) {
            return get(context, PREFERENCE_NOTIF_NEW_DECOMPOSITION_READ, false);
        } else {
            return true;
        }
    }
    public void setHasReadNewNotifDecomposition(Context context, boolean read) {
        if (BADGES_DECOMPOSITION_ENABLED) {
            save(context, PREFERENCE_NOTIF_NEW_DECOMPOSITION_READ, read);
        }
    }

    public Boolean hasShownEnergyGraphBadge(Context context){
        if (BADGES_ENV_IMPACT_ENABLED) {
            return get(context, PREFERENCE_BADGE_ENERGY_GRAPH, false);
        } else {
            return true;
        }
    }
    public void setHasShownEnergyGraphBadge(Context context, boolean hasShownBadge) {
        if (BADGES_ENV_IMPACT_ENABLED) {
            save(context, PREFERENCE_BADGE_ENERGY_GRAPH, hasShownBadge);
        }
    }

    public Boolean hasShownHomeComparatorBadge(Context context){
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            return get(context, PREFERENCE_BADGE_HOME_COMPARATOR, false);
        } else {
            return true;
        }
    }
    public void setHasShownHomeComparatorBadge(Context context, boolean hasShownBadge) {
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            save(context, PREFERENCE_BADGE_HOME_COMPARATOR, hasShownBadge);
        }
    }

    public Boolean hasReadHomeComparatorNotif(Context context){
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            return get(context, PREFERENCE_NOTIF_HOME_COMPARATOR_READ, false);
        } else {
            return true;
        }
    }
    public void setHasReadHomeComparatorNotif(Context context, boolean read) {
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            save(context, PREFERENCE_NOTIF_HOME_COMPARATOR_READ, read);
        }
    }

    public Boolean hasShownMenuHCBadge(Context context){
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            return get(context, PREFERENCE_BADGE_MENU_HC, false);
        } else {
            return true;
        }
    }
    public void setHasShownMenuHCBadge(Context context, boolean hasShownBadge) {
        if (BADGES_HOME_COMPARATOR_ENABLED) {
            save(context, PREFERENCE_BADGE_MENU_HC, hasShownBadge);
        }
    }
    /**
     * Static so it can be called without the instance, but it uses dateCache, which only exists
     * after getInstance() has run once.
     */
    static void setNewHCAndRTENotifDateTime(Context context, DateTime newHCAndRTENotifTime){
        dateCache.putPreference(context, PREFERENCE_NOTIF_HC_RTE_TIME_KEY, newHCAndRTENotifTime);
    }
    /**
     * Returns null when no time is stored. Like the setter, it needs the singleton created first.
     */
    public static DateTime getNewHCAndRTENotifDateTime(Context context){
        return dateCache.getPreference(context, PREFERENCE_NOTIF_HC_RTE_TIME_KEY, null);
    }

    public Boolean hasShownExpertModeBadge(Context context){
        if (BADGES_EXPERT_MODE_ENABLED) {
            return get(context, PREFERENCE_BADGE_EXPERT_MODE, false);
        } else {
            return true;
        }
    }
    public void setHasShownExpertHomeBadge(Context context, boolean hasShownBadge) {
        if (BADGES_EXPERT_MODE_ENABLED) {
            save(context, PREFERENCE_BADGE_EXPERT_MODE, hasShownBadge);
        }
    }
    static void setNewExpertModeNotifDateTime(Context context, DateTime newNotifTime){
        dateCache.putPreference(context, PREFERENCE_NOTIF_EXPERT_MODE_TIME_KEY, newNotifTime);
    }
    /**
     * Depends on the singleton having been created so that dateCache is set. Returns null when
     * unset.
     */
    public static DateTime getNewExpertModeNotifDateTime(Context context){
        return dateCache.getPreference(context, PREFERENCE_NOTIF_EXPERT_MODE_TIME_KEY, null);
    }
    static void setNewDecompositionNotifDateTime(Context context, DateTime newNotifTime){
        dateCache.putPreference(context, PREFERENCE_NOTIF_DECOMPOSITION_TIME_KEY, newNotifTime);
    }
    /**
     * Returns null when unset. Requires getInstance() to have run earlier.
     */
    public static DateTime getNewDecompositionNotifDateTime(Context context){
        return dateCache.getPreference(context, PREFERENCE_NOTIF_DECOMPOSITION_TIME_KEY, null);
    }

    public Boolean hasReadExpertModeNotif(Context context){
        if (BADGES_EXPERT_MODE_ENABLED) {
            return get(context, PREFERENCE_NOTIF_EXPERT_MODE_READ, false);
        } else {
            return true;
        }
    }
    public void setHasReadExpertModeNotif(Context context, boolean read) {
        if (BADGES_EXPERT_MODE_ENABLED) {
            save(context, PREFERENCE_NOTIF_EXPERT_MODE_READ, read);
        }
    }

    public Boolean hasShownSignalPriceFragmentBadge(Context context){
        if (BADGES_SIGNAL_PRICE_ENABLED) {
            return get(context, PREFERENCE_BADGE_SIGNAL_PRICE, false);
        } else {
            return true;
        }
    }
    public void setHasShownSignalPriceFragmentBadge(Context context, boolean hasShownBadge) {
        if (BADGES_SIGNAL_PRICE_ENABLED) {
            save(context, PREFERENCE_BADGE_SIGNAL_PRICE, hasShownBadge);
        }
    }

    public Boolean hasShownSignalPriceCalendarBadge(Context context){
        if (BADGES_SIGNAL_PRICE_ENABLED) {
            return get(context, PREFERENCE_BADGE_SIGNAL_PRICE_CALENDAR, false);
        } else {
            return true;
        }
    }
    public void setHasShownSignalPriceCalendarBadge(Context context, boolean hasShownBadge) {
        if (BADGES_SIGNAL_PRICE_ENABLED) {
            save(context, PREFERENCE_BADGE_SIGNAL_PRICE_CALENDAR, hasShownBadge);
        }
    }

    public Boolean hasShownCo2AlertBadge(Context context){
        if (BADGES_CO2_ALERT_ENABLED) {
            return get(context, PREFERENCE_BADGE_CO2_ALERT, false);
        } else {
            return true;
        }
    }
    public void setHasShownCo2AlertBadge(Context context, boolean hasShownBadge) {
        if (BADGES_CO2_ALERT_ENABLED) {
            save(context, PREFERENCE_BADGE_CO2_ALERT, hasShownBadge);
        }
    }

    /**
     * Defaults to false, so access must be granted explicitly.
     */
    public boolean hasUserAccessToCO2(Context context){
        return get(context, PREFERENCE_USER_ACCESS_CO2, false);
    }

    public void setUserAccessToCO2(Context context, boolean userAllowed){
        save(context, PREFERENCE_USER_ACCESS_CO2, userAllowed);
    }

    public boolean hasUserAccessToPrice(Context context){
        return get(context, PREFERENCE_USER_ACCESS_PRICE, false);
    }

    public void setUserAccessToPrice(Context context, boolean userAllowed){
        save(context, PREFERENCE_USER_ACCESS_PRICE, userAllowed);
    }

    public boolean hasUserAccessToDecomposition(Context context){
        return get(context, PREFERENCE_USER_ACCESS_DECOMPOSITION, false);
    }

    public void setUserAccessToDecomposition(Context context, boolean userAllowed){
        save(context, PREFERENCE_USER_ACCESS_DECOMPOSITION, userAllowed);
    }

    /**
     * Boolean writes for any key. Mixing this with a key stored as another type makes later typed
     * reads throw.
     */
    public void save(Context context, String key, boolean value){
        booleanCache.putPreference(context, key, value);
    }
    /**
     * Throws ClassCastException if the key holds a non-boolean value.
     */
    public boolean get(Context context, String key, boolean defaultValue){
        return booleanCache.getPreference(context,key, defaultValue);
    }

    /**
     * A null value leaves the key unreadable as a string, so the getter falls back to its default.
     */
    public void save(Context context, String key, String value) {
        stringCache.putPreference(context, key, value);
    }

    public String get(Context context, String key, String defaultValue) { return stringCache.getPreference(context, key, defaultValue); }

    // Removes the key whatever its stored type
    public void clear(Context context, String key) { booleanCache.putPreference(context, key, null); }
}
