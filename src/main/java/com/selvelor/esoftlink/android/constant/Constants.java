/*
 * Holds the app's shared constant values and one lookup method, all static, so no instance is
 * needed. The values cover graph tab key arrays, price code aliases, Bluetooth characteristic UUID
 * strings, timings, backend result codes and notification codes. Two YouTube fields are chosen
 * once, at class initialisation, from FlavorUtil.isBeMarket(). The OtaCharacteristic and
 * AtomeNotification enums each tie a constant to a fixed value through a private final field and
 * getter. getExpertGraphAndTabForActionCode turns an ActionType into an expert-mode graph type and
 * tab index, or null.
 */
package com.selvelor.esoftlink.android.constant;

import android.util.Pair;

import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Constants used throughout the application
 */
public class Constants {

    /**
     * graph tab keys
     */
    public static final String LIVE_KEY = "live";
    /**
     * Like LIVE_KEY, each key is a plain lowercase string, and the tab arrays below repeat these
     * same literals rather than referencing the constants.
     */
    public static final String HOUR_KEY = "hour";
    public static final String DAY_KEY = "day";
    public static final String PAST_DAY_KEY = "yesterday";
    public static final String WEEK_KEY = "week";
    public static final String MONTH_KEY = "month";
    public static final String YEAR_KEY = "year";

    /**
     * tabs of the graphs
     */
    public static final String[] HOUSING_COMPARATOR_GRAPH_TAB = {"day", "week", "month", "year"};
    /**
     * Each entry equals one of the key constants above, for example "week" equals WEEK_KEY, so
     * changing a key's value means changing the matching literals in these arrays too.
     */
    public static final String[] CONSUMPTION_GRAPH_TAB = {"day", "week", "month", "year"};
    public static final String[] CONSUMPTION_OBJECTIVE_GRAPH_TAB = {"week", "month", "year"};
    public static final String[] POWER_INSTANT_GRAPH_TAB = {"live", "hour", "day"};
    public static final String[] POWER_MAX_GRAPH_TAB = {"week", "month"};
    public static final String[] ELECTRICITY_PRODUCTION_GRAPH_TAB = {"day", "week", "month", "year"};
    /**
     * Unlike the other tab sets, this one starts with "yesterday" (PAST_DAY_KEY) instead of "day".
     */
    public static final String[] DECOMPOSITION_GRAPH_TAB = {"yesterday", "week", "month", "year"};
    public static final String GRAPH_TAB_STRING_SUFFIX = "_time";

    /**
     * Price codes
     */
    public static final String[] PRICE_HBASE_CODES = {"H BASE", "BASE"};
    /**
     * Several text codes map to the same price period here, so a code such as "HC" or "HCDE" falls
     * in the off-peak group. No string appears in two of the four arrays, so a code belongs to at
     * most one group.
     */
    public static final String[] PRICE_HCREUSES_CODES = {"H CREUSES", "HC", "HCDE"};
    public static final String[] PRICE_HPLEINES_CODES = {"H PLEINES", "HP", "HPDE"};
    public static final String[] PRICE_HSUPERCREUSES_CODES = {"HSCDE"};

    /**
     * SIGNAL_LOW and SIGNAL_HIGH have no alias array above; the matching string codes are
     * CODE_SIGNAL_PRICE_LOW and CODE_SIGNAL_PRICE_HIGH further down.
     */
    public enum PriceType { HP, HC, HSC, BASE, NONE, SIGNAL_LOW, SIGNAL_HIGH }

    /**
     * interval for day graphs
     */
    public static final String[] INTERVAL_DAY_TIME = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00",
            "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
            "19:00", "20:00", "21:00", "22:00", "23:00"};

    /**
     * Each array holds two values, lower first. The day band 85 to 115 is the widest, at 15 either
     * side of 100, while the year band 95 to 105 is the narrowest, at 5 either side.
     */
    public static final int[] CONSUMPTION_DAY_CHANGES_INTERVAL = {85, 115};
    public static final int[] CONSUMPTION_WEEK_CHANGES_INTERVAL = {90, 110};
    public static final int[] CONSUMPTION_MONTH_CHANGES_INTERVAL = {90, 110};
    public static final int[] CONSUMPTION_YEAR_CHANGES_INTERVAL = {95, 105};

    /**
     * other strings
     */
    public static final String MORE_CASE = "more";
    public static final String LESS_CASE = "less";
    public static final String STABLE_CASE = "stable";

    /**
     * time after which the notification is displayed again
     */
    public final static int REPETITIVE_TIME_FOR_UNREAD_NOTIFICATION = 5000;

    /**
     * Bluetooth Service Atome Link
     */
    public static final String ERL_SERVICE_UUID = "0000ff10-0000-1000-8000-00805f9b34fb";
    /**
     * These UUID strings share the ERL_UUID_FLAG layout, with only the two digits after "ff"
     * differing between characteristics.
     */
    public static final String ERL_PASSWORD = "0000ff13-0000-1000-8000-00805f9b34fb";
    public static final String ERL_NOTIFICATION = "0000ff11-0000-1000-8000-00805f9b34fb";
    public static final String ERL_SSID = "0000ff12-0000-1000-8000-00805f9b34fb";
    public static final String ERL_PRM = "0000ff16-0000-1000-8000-00805f9b34fb";
    public static final String ERL_CID = "0000ff17-0000-1000-8000-00805f9b34fb";
    public static final String ERL_READ = "0000ff14-0000-1000-8000-00805f9b34fb";

    /**
     * Atome Link connection states
     */
    public static final int ERL_STATE_UNKNOWN = -1;
    /**
     * Unknown is the only negative state; the known states rise from 0 (disconnected) through 1
     * (pending) to 2 (connected).
     */
    public static final int ERL_STATE_DISCONNECTED = 0;
    public static final int ERL_STATE_PENDING = 1;
    public static final int ERL_STATE_CONNECTED = 2;

    /**
     * Bluetooth Service Atome Link for wifi scan
     */
    public static final String PROV_SCAN_WIFI = "0000ff18-0000-1000-8000-00805f9b34fb";
    /**
     * The scan characteristics use ff18 to ff21, but the order of the fields does not follow the
     * numbering, since results index is ff21 and notification is ff20.
     */
    public static final String PROV_SCAN_RESULTS = "0000ff19-0000-1000-8000-00805f9b34fb";
    public static final String PROV_SCAN_RESULTS_INDEX = "0000ff21-0000-1000-8000-00805f9b34fb";
    public static final String PROV_SCAN_NOTIFICATION = "0000ff20-0000-1000-8000-00805f9b34fb";

    /**
     * With the template below, String.format(ERL_UUID_FLAG, 31) yields this same string, because
     * %02d writes the number as two decimal digits; 5 would give "0000ff05-...".
     */
    public static final String PROV_WIFI_DIAGNOSTIC = "0000ff31-0000-1000-8000-00805f9b34fb";

    /**
     * Template for Atome Link Bluetooth characteristic UUIDs
     */
    public static final String ERL_UUID_FLAG = "0000ff%02d-0000-1000-8000-00805f9b34fb";

    /**
     * OTA UUID handle
     */
    public enum OtaCharacteristic {
        /**
         * The OTA characteristics run from ff22 to ff30 in declaration order, following on from
         * the scan characteristics above.
         */
        ERL_READ_VERSION("0000ff22-0000-1000-8000-00805f9b34fb"),
        ERL_NEW_VERSION_INFO("0000ff23-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_BIN_TRANSFER_START("0000ff24-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_TRANSFER_CHUNK("0000ff25-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_READY_TO_RECEIVED("0000ff26-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_ENCRYPTED_MD5("0000ff27-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_ABORT_TRANSFER("0000ff28-0000-1000-8000-00805f9b34fb"),
        ERL_OTA_NOTIFY("0000ff29-0000-1000-8000-00805f9b34fb"),
        ERL_REBOOT_OTA("0000ff30-0000-1000-8000-00805f9b34fb");

        /**
         * Set once in the constructor, so each constant's UUID string cannot change at run time.
         */
        private final String characteristic;

        OtaCharacteristic(String characteristic) {
            this.characteristic = characteristic;
        }

        /**
         * Returns the full UUID string passed to the constructor, for example
         * "0000ff29-0000-1000-8000-00805f9b34fb" for ERL_OTA_NOTIFY.
         */
        public String getCharacteristic() {
            return characteristic;
        }

    }

    public static final String CONTRACT_TYPE_LABEL_PAR = "PAR";
    public static final String CONTRACT_TYPE_LABEL_PRO = "PRO";
    /**
     * In the regex "\\-" is a literal hyphen and the name must end with exactly four digits or
     * uppercase letters: "Atome-1A2B" matches, while "Atome-1a2b" and "Atome-1A2B3" do not. There
     * is no "^" anchor, so Matcher.find() can also match a longer name that ends this way.
     */
    public static final String ERL_PATTERN = "Atome\\-[0-9A-Z]{4}$";
    public static final String PRM_UNKNOWN_FORMAT = "??????????????";
    public final static String EXTRA_DEVICE_NAME = "device_name";
    public final static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * The first level is below the second, 0.8 against 1.0.
     */
    public static final double LEVEL1_CONS = 0.8;
    public static final double LEVEL2_CONS = 1.0;
    //bounds of the image gradient for consumption
    public static final double LEVEL_CONS_MAX_IMG_GRADIENT = 0.85;
    public static final double LEVEL_CONS_MIN_IMG_GRADIENT = 0.1;
    //bounds of the image gradient for power
    public static final double LEVEL_POWER_MAX_IMG_GRADIENT = 0.024;
    public static final double LEVEL_POWER_MIN_IMG_GRADIENT = 0.024;

    /* Approximate number of wifi levels by default */
    public static final int WIFI_NUMBER_SIGNAL_LEVELS = 10;
    /**
     * The cutoff risk values read as seconds, 30 and 60, while NONE uses -1, a value no real
     * duration takes.
     */
    public static final double FILTERED_POWER_LIMIT_FACTOR = 1.3;
    public static final int FILTERED_POWER_CUTOFF_RISK_NONE = -1;
    public static final int FILTERED_POWER_CUTOFF_RISK_30S = 30;
    public static final int FILTERED_POWER_CUTOFF_RISK_60S = 60;

    /**
     * duration in ms before a failure is accepted
     */
    public static final long ACCEPTED_TIME_BEFORE_FAILURE = 20000;
    /**
     * 60000 ms is one minute, three times the 20000 ms failure delay above.
     */
    public static final long ACCEPTED_TIME_BETWEEN_TWO_SAME_TOAST = 60000;

    /**
     * time in milliseconds the home fragment threads wait the first time
     */
    public static final long HOME_FRAGMENTS_THREAD_WAITING_FIRST_TIME = 200;

    //Tab and animation timings, in ms
    public final static int TIME_BEFORE_ANIMATION_HC_TO_GRAPH_IN_MS = 400;
    /**
     * All these timings are in milliseconds, and the graph-to-home delay is 50 ms longer than the
     * opposite direction.
     */
    public final static int TIME_BEFORE_ANIMATION_GRAPH_TO_HC_IN_MS = 450;
    public final static int TIME_BEFORE_CHANGING_GRAPH_TAB = 500;
    public final static int TIME_BEFORE_EXECUTING_TASK_AFTER_TABHOST_ANIMATION_IN_MS = 150;
    /**
     * 0.5F is a float literal widened to double, unlike the other double literals around it.
     */
    public final static double HOME_ACTIVITY_TABHOST_UNSELECTED_ICON_SIZE = 0.5F;
    public final static double HOME_ACTIVITY_TABHOST_UNSELECTED_ICON_SIZE_HOME = 0.6;
    public final static double HOME_ACTIVITY_TABHOST_SELECTED_ICON_SIZE = 0.7;
    public static final double HOME_FRAGMENT_TABHOST_MARGIN = 0.15;
    public static final double HOME_FRAGMENT_TABHOST_ITEM_SIZE = 0.7;

    /**
     * Only this timer carries a unit in its name, 10000 ms or ten seconds; the three below are
     * small counts with no unit given.
     */
    public final static int WAITING_TIME_FOR_INSTALLATION_TIMER_NOT_FR_MS = 10000;
    public final static int WAITING_TIME_FOR_INSTALLATION_TIMER_OLD_VERSION = 8;
    public final static int WAITING_TIME_FOR_INSTALLATION_TIMER_NEW_VERSION = 4;
    public final static int WAITING_TIME_FOR_RECONFIGURATION_TIMER_OLD_VERSION = 4;
    public final static int MAX_DISPLAYABLE_YOOM = 10;

    /**
     * The same value, six months, is used on each side of the reference point.
     */
    public final static int PRICE_PERIOD_MONTHS_BEFORE = 6;
    public final static int PRICE_PERIOD_MONTHS_AFTER = 6;

    /**
     * date format used by the REST updates
     */
    public final static String REST_UPDATE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public final static String YOUTUBE_LINK_UNPLUG_ATOME = "1fxqwaAHBjo";
    public final static String YOUTUBE_LINK_UNPLUG_ATOME_TRIPHASE = "e5-ZBBCIVuU";
    /**
     * FlavorUtil.isBeMarket() is read during class initialisation, so the chosen ID is fixed for
     * the life of the process; in that flavor both plug fields share one ID.
     */
    public final static String YOUTUBE_LINK_PLUG_ATOME = FlavorUtil.isBeMarket() ? "GgCEu_x4iOA" : "fxrktEG4RmY";
    public final static String YOUTUBE_LINK_PLUG_ATOME_TRIPHASE = FlavorUtil.isBeMarket() ? "GgCEu_x4iOA" : "B_DUa1qONuE";
    public final static String YOUTUBE_LINK_PUT_COVER = "tHimf_DnQ2o";
    public final static String YOUTUBE_LINK_PUT_COVER_TRIPHASE = "2JrBvVXXb64";
    public final static String YOUTUBE_LINK_REMOVE_COVER = "VPiNCnGLOFk";
    public final static String YOUTUBE_LINK_REMOVE_COVER_TRIPHASE = "7HTKVcbsDEQ";
    public final static String YOUTUBE_LINK_ATOME_DEMO = "e5-ZBBCIVuU";

    /**
     * A fixed placeholder string used as an auth token value, kept apart from any real token.
     */
    public final static String FAKE_AUTH_TOKEN_LOGOUT = "LOGOUT_USER_TOKEN";
    /**
     * An IANA time zone ID, in the form TimeZone.getTimeZone and ZoneId.of accept.
     */
    public static final String DEFAULT_TIMEZONE = "Europe/Paris";

    /**
     * Both retry counts are five.
     */
    public static final int NB_RETRY_AUTH_TOKEN_REFRESH = 5;
    public static final int NB_RETRY_WS_CALL = 5;

    /**
     * Key strings for notification extras; senders and receivers must use the same spelling.
     */
    public static final String NOTIFICATION_EXTRA_TYPE = "notificationType";
    public static final String NOTIFICATION_EXTRA_SIGNAL_PRICE_SURVEY_ID = "specialPricingId";
    public static final String NOTIFICATION_EXTRA_OTA = "ota";
    public static final String NOTIFICATION_EXTRA_OTA_TYPE_HANDLE = "ble";

    public static final String CODE_SIGNAL_PRICE_LOW = "SIGNAL_PRICE_LOW";
    public static final String CODE_SIGNAL_PRICE_HIGH = "SIGNAL_PRICE_HIGH";

    /**
     * A folder name used to group the meter photos named by the formats below.
     */
    public final static String ATOME_PICTURE_FOLDER_NAME = "Atome";
    /**
     * %d fills in a number, so the value is a format string and not a regex. For example, 3
     * gives "linky_3.jpg".
     */
    public final static String LINKY_PICTURE_FILENAME_FORMAT = "linky_%d.jpg";
    /**
     * Filled in the same way as the format above: 3 gives "full_linky_3.jpg".
     */
    public final static String LINKY_FULL_PICTURE_FILENAME_FORMAT = "full_linky_%d.jpg";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. The codes are strings, so contains("63") is true for
     * TRIPHASE_METERS while contains(63) is false. No code appears in both lists.
     */
    public static final List<String> MONOPHASE_METERS = Arrays.asList("61", "62", "64", "67", "70", "75");
    public static final List<String> TRIPHASE_METERS = Arrays.asList("63", "68", "71", "76");

    public static final String NOTIFICATION_CHANNEL = "atome_notification_channel";

    public static final String OS_NAME = "Android";

    /**
     * Unknown is 0, and the three known meter types use 1 to 3.
     */
    public static final int MONOPHASE_METER_TYPE = 1;
    public static final int TRIPHASE_METER_TYPE = 2;
    public static final int NO_METER_TYPE = 3;
    public static final int UNKNOWN_METER_TYPE = 0;
    public static final int MIN_SERIAL_NUMBER_FOR_NEW_INSTALL_PROCESS = 1824;
    public static final int MIN_FIRMWARE_VERSION_FOR_NEW_INSTALL_PROCESS = 1060001;
    public static final int MIN_FIRMWARE_VERSION_FOR_ALERT_UNPLUG = 1050101;

    public static final int METER_DETECTION_WAITING_TIME_DEFAULT = 5;
    /**
     * 200 is the HTTP status code for success.
     */
    public static final int METER_DETECTION_WS_SUCCESS = 200;

    /***
     * Codes used by backend when asking for a meter/supply point/new user
     */
    public static final int BACKEND_CODE_PRM_OK = 0;
    /**
     * The meter codes run from 0 to 10 without repeats, 0 meaning success.
     */
    public static final int BACKEND_CODE_PRM_WRONG_PRM = 1;
    public static final int BACKEND_CODE_PRM_FORMAT_PRM = 2;
    public static final int BACKEND_CODE_PRM_WRONG_ACCOUNT = 3;
    public static final int BACKEND_CODE_PRM_WRONG_SETTING_PRM = 4;
    public static final int BACKEND_PRM_UNKNOWN_ADSC_NON_TDE = 5;

    public static final int BACKEND_CODE_ADSC_ALREADY_KNOWN_TDE = 6;
    public static final int BACKEND_CODE_ADSC_NON_TDE_NO_ERROR = 7;
    public static final int BACKEND_CODE_UNKNOWN_PRM_NON_TDE = 8;
    public static final int BACKEND_CODE_ADSC_ALREADY_ATTRIBUTED_NON_TDE = 9;
    public static final int BACKEND_CODE_ADSC_PRM_NOT_DECODED = 10;

    /**
     * The contract ID codes start at 1, not 0, for success, and reuse the numbers 1 to 5 already
     * taken by the meter codes above, so a bare int does not say which family it comes from.
     */
    public static final int BACKEND_CODE_CID_OK = 1;
    public static final int BACKEND_CODE_CID_UNKNOWN = 2;
    public static final int BACKEND_CODE_CID_WRONG_USER = 3;
    public static final int BACKEND_CODE_CID_OTHER_CONTRACT = 4;
    public static final int BACKEND_CODE_CID_UPDATED = 5;

    /**
     * Thirteen months, one more than a full year.
     */
    public static final int DATA_COLLECTION_POPUP_DELAY_IN_MONTH = 13;
    /**
     * Codes are written in hex and rise in declaration order without duplicates, but with gaps:
     * 0x0A is 10 and 0x13 is 19, and 0x03 to 0x08 are not used.
     */
    public enum AtomeNotification {
        ERROR_CODE_BLE_INITIALIZE_SERVICE(0x00),
        ERROR_CODE_BLE_BLUETOOTH_NOT_SUPPORTED(0x01),
        ERROR_CODE_BLE_BLUETOOTH_DISCONNECT(0x02),
        ERROR_CODE_BLE_BLUETOOTH_ERROR_UNKNOWN(0x09),
        ERROR_CODE_BLE_INVALID_PRM_SENT_BY_ATOME(0x0A),
        ERROR_CODE_BLE_WRONG_PRM(0x0B),
        ERROR_CODE_BLE_WRONG_PRM_FORMAT(0x0C),
        ERROR_CODE_BLE_UNKNOWN_ERROR_PRM(0x13),
        ERROR_CODE_BLE_CID_UNKNOWN(0x14),
        ERROR_CODE_BLE_CID_ALREADY_LINKED(0x15),
        ERROR_CODE_BLE_CID_SWAP(0x16),
        ERROR_CODE_BLE_CID_UNKNOWN_OR_ALREADY_ASSOCIATED(0x17),
        ERROR_CODE_BLE_INVALID_CID_SENT_BY_ATOME(0x1D),
        ERROR_CODE_BLE_NO_WIFI_NETWORK_FOUND(0x1E),
        ERROR_CODE_BLE_WIFI_DHCP(0x1F),
        ERROR_CODE_BLE_WIFI_DNS(0x20),
        ERROR_CODE_BLE_WIFI_NTP(0x21),
        ERROR_CODE_BLE_WIFI_DTLS(0x22),
        ERROR_CODE_BLE_WIFI_WRONG_PWD(0x23),
        ERROR_CODE_BLE_WIFI_LOST_CONNEXION(0x24),
        NOTIFICATION_CODE_BLE_NTP_CONNECTION_ATTEMPT1(0x25),
        NOTIFICATION_CODE_BLE_NTP_CONNECTION_ATTEMPT2(0x26),
        ERROR_CODE_BLE_WIFI_UNKNOWN_ERROR(0x27),
        ERROR_CODE_BLE_SSID_PWD_NOT_WELL_ENCRYPTED(0x28),
        NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT1(0x29),
        NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT2(0x2A),
        NOTIFICATION_CODE_BLE_SSID_RECEIVED(0x2B),
        NOTIFICATION_CODE_BLE_PASSWORD_RECEIVED(0x2C),
        NOTIFICATION_CODE_BLE_WIFI_SSID_TOO_LONG(0x2D),
        ERROR_CODE_BLE_INVALID_NOTIF_SENT_BY_ATOME(0x32),
        ERROR_CODE_BLE_NOTIFY_ATOME_PRM_CID(0x33),
        ERROR_CODE_BLE_WIFI_TIC(0x34),
        ERROR_IP_PING_GOOGLE_ERROR(0x39),
        ERROR_ATOME_NO_RESPONSE(0x3A),
        ERROR_CODE_ATOME_UNKNOWN_ERROR(0x3B);

        /**
         * Set once by the constructor and exposed through getNotificationCode.
         */
        private final int notificationCode;

        AtomeNotification(int notificationCode) {
            this.notificationCode = notificationCode;
        }

        /**
         * Returns the int given in the declaration, for example 35 (0x23) for
         * ERL..._WIFI_WRONG_PWD's neighbour ERROR_CODE_BLE_WIFI_WRONG_PWD.
         */
        public int getNotificationCode() {
            return notificationCode;
        }
    }

    /**
     * The upper bound on Wi-Fi password length, in characters.
     */
    public static final int BLE_WIFI_PASSWORD_MAX_LENGTH = 64;

    /*Activity request codes*/
    public final static int MANAGE_ALERTS_REQUEST_CODE = 2;
    /**
     * Taken together the four request codes are 1, 2, 3 and 4, so no two requests share a value.
     */
    public final static int REQUEST_ENABLE_BT = 4;
    public final static int PRICE_CALENDAR_REQUEST_CODE = 0x1;
    public final static int CAMERA_REQUEST_CODE = 0x3;
    public static final String RATING_EXTRA_NAME = "SHOW_RATING";

    /**
     * As a static final boolean, javac inlines this constant into the classes that read it, so
     * changing it means recompiling them too.
     */
    public final static boolean RATING_FEATURE_ENABLED = false;

    /**
     * Days of the week
     */
    public static final int MONDAY = 1;
    /**
     * Monday is 1 and Sunday 7, the numbering of java.time.DayOfWeek.getValue(), not that of
     * java.util.Calendar, where Sunday is 1.
     */
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;
    public static final int SUNDAY = 7;

    public static final int DIAG_MAX_UDP_RETRY = 3;
    /**
     * DIAG timeouts look like milliseconds, the UDP one being 5000 against a default of 2000.
     */
    public static final int DIAG_DEFAULT_TIMEOUT = 2000;
    public static final int DIAG_TIMEOUT_UDP = 5000;
    public static final int DIAG_UDP_PORT = 5685;
    /**
     * A public host name used as the target of the internet access test.
     */
    public static final String DIAG_INTERNET_ACCESS_TEST_HOST = "www.google.com";

    /**
     * steps for the rating prompt
     */
    public static final Integer[] RATING_LAUNCH_STEP = {20, 50, 100};

    /**
     * Two separate caps, one for euro alerts and one for watt-hour alerts.
     */
    public static final int ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_MAX = 20;
    public static final int ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_MAX = 100000;

    // actions that can lead to a graph of the expert mode
    public enum ActionType {
        /**
         * Three values, CONSUMPTION_WIDGET_WITH_OPENED_METER, POWER_WIDGET and FAQ_8, have no case
         * in the switch below, so they map to null.
         */
        CONSUMPTION_WIDGET_WITH_OPENED_METER,
        CONSUMPTION_WIDGET_WITH_GRAPH_WEEK,
        CONSUMPTION_WIDGET_WITH_GRAPH_MONTH,
        CONSUMPTION_WIDGET_WITH_GRAPH_YEAR,
        POWER_WIDGET,
        POWER_WIDGET_GRAPH_INSTANT_NOW,
        POWER_WIDGET_GRAPH_MAX_POWER_MONTH,
        FAQ_8,
        CONSUMPTION_WIDGET_WITH_GRAPH_DAY,
        EMISSION_CO2_WIDGET_GRAPH,
        USAGES_DECOMPOSITION_EUROS,
        USAGES_DECOMPOSITION_PERIODS_VALIDATION
    }

    /**
     * @param action action type
     * @return a pair containing the graph type to display and the menu index to display to,
     * or null if the action has no graph
     */
    public static Pair<ExpertModeActivity.GraphType, Integer> getExpertGraphAndTabForActionCode(ActionType action) {
        // A null action throws NullPointerException here. Tabs 0 to 3 for CONSUMPTION_WH follow
        // the day, week, month, year order of CONSUMPTION_GRAPH_TAB:
        // CONSUMPTION_WIDGET_WITH_GRAPH_MONTH gives (CONSUMPTION_WH, 2), and entry 2 of that array
        // is "month". POWER_MAX tab 1 is likewise "month" in POWER_MAX_GRAPH_TAB.
        switch (action) {
            case CONSUMPTION_WIDGET_WITH_GRAPH_DAY:
                return Pair.create(ExpertModeActivity.GraphType.CONSUMPTION_WH, 0);
            case CONSUMPTION_WIDGET_WITH_GRAPH_WEEK:
                return Pair.create(ExpertModeActivity.GraphType.CONSUMPTION_WH, 1);
            case CONSUMPTION_WIDGET_WITH_GRAPH_MONTH:
                return Pair.create(ExpertModeActivity.GraphType.CONSUMPTION_WH, 2);
            case CONSUMPTION_WIDGET_WITH_GRAPH_YEAR:
                return Pair.create(ExpertModeActivity.GraphType.CONSUMPTION_WH, 3);
            case EMISSION_CO2_WIDGET_GRAPH:
                return Pair.create(ExpertModeActivity.GraphType.CONSUMPTION_CO2, 0);
            case POWER_WIDGET_GRAPH_MAX_POWER_MONTH:
                return Pair.create(ExpertModeActivity.GraphType.POWER_MAX, 1);
            case POWER_WIDGET_GRAPH_INSTANT_NOW:
                return Pair.create(ExpertModeActivity.GraphType.POWER_INSTANT, 0);
            case USAGES_DECOMPOSITION_EUROS:
                return Pair.create(ExpertModeActivity.GraphType.DECOMPOSITION, 0);
            case USAGES_DECOMPOSITION_PERIODS_VALIDATION:
                return Pair.create(ExpertModeActivity.GraphType.DECOMPOSITION, 3);
        }
        // Reached only by the three ActionType values with no case above, so callers must check
        // for null before reading the pair.
        return null;
    }
}
