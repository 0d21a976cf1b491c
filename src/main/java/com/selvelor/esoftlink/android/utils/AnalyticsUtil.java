/*
 * Sends screen views, interactions and user properties to Firebase Analytics through static
 * methods that share one FirebaseAnalytics instance. init must set that instance before any other
 * call; until then each call hits the null field, and the resulting NullPointerException is caught
 * and logged. sendEvent lowercases a screen path and its category into a "screen" event, and drops
 * a repeat of the same screen within 1.5 s. setBpUserProperties writes the user properties, and
 * both sendUserProperties and setSignalPriceProperty call it. setSignalPriceProperty also keeps
 * the signal-price flag stored in preferences in step. No failure reaches the caller; every
 * exception is caught and logged to Crashlytics.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Every field and method is static, so the analytics handle and the repeat-throttle state are
 * shared by all callers in the process.
 */
public class AnalyticsUtil {

    /**
     * Set only by init and null until then; every method here dereferences it inside its try
     * block.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    public static final String EVENT_ACTION = "clic_alerte_inapp";

    /**
     * Some category values repeat the screen categories below: EVENT_CATEGORY_HOME_COMPARATOR
     * equals SCREEN_CAT2_HC, and EVENT_CATEGORY_RTE_CO2 equals SCREEN_CAT2_CO2.
     */
    public static final String EVENT_CATEGORY_SIGNAL_PRICE = "Signal_prix";
    public static final String EVENT_CATEGORY_HOME_COMPARATOR = "Comparateur_foyer";
    public static final String EVENT_CATEGORY_POWER = "Puissance";
    public static final String EVENT_CATEGORY_CONSO = "Conso";
    public static final String EVENT_CATEGORY_RTE_CO2 = "RTE_CO2";
    public static final String EVENT_CATEGORY_ATOME_CONNEXION = "Connexion_Atome";
    public static final String EVENT_CATEGORY_UI_ADMIN = "UI_Admin";

    /**
     * If these are passed as the event argument of sendInteraction, they are lowercased before
     * sending, so EVENT_CLIC_CONSO_LIMIT_KWH arrives as clic_alerte_inapp_limite_conso_kwh.
     */
    public static final String EVENT_CLIC_NEW_HC = "clic_alerte_inapp_nouveaute_Comp_foyer";
    public static final String EVENT_CLIC_SP_INFORM = "clic_alerte_inapp_prev_tarif_special";
    public static final String EVENT_CLIC_SP_START = "clic_alerte_inapp_debut_tarif_special";
    public static final String EVENT_CLIC_WARN_CUT_OFF = "clic_alerte_inapp_risque_coupure";
    public static final String EVENT_CLIC_MIN_POWER = "clic_alerte_inapp_puissance_minimale";
    public static final String EVENT_CLIC_MAX_POWER = "clic_alerte_inapp_puissance_maximale";
    public static final String EVENT_CLIC_CONSO_LIMIT_EUROS = "clic_alerte_inapp_limite_conso_euro";
    public static final String EVENT_CLIC_CONSO_LIMIT_KWH = "clic_alerte_inapp_limite_conso_kWh";
    public static final String EVENT_CLIC_CONSO_LIMIT_DAY = "clic_alerte_inapp_conso_quotidienne";
    public static final String EVENT_CLIC_CONSO_LIMIT_WEEK = "clic_alerte_inapp_conso_hebdomadaire";
    public static final String EVENT_CLIC_CONSO_LIMIT_MONTH = "clic_alerte_inapp_conso_mensuelle";
    public static final String EVENT_CLIC_NEW_CO2 = "clic_alerte_inapp_nouveaute_CO2";
    public static final String EVENT_CLIC_CO2_DAILY_ALERT = "clic_alerte_inapp_CO2_quotidienne";
    public static final String EVENT_CLIC_CO2_PEAK_ALERT = "clic_alerte_inapp_pic_emission";
    public static final String EVENT_CLIC_ATOME_PLUG_OUT = "clic_alerte_inapp_clé_débranchée";
    public static final String EVENT_CLIC_UI_ADMIN = "clic_alerte_inapp_UI_Admin";

    /**
     * Screen name of the last event actually sent, kept in the caller's case; sendEvent compares
     * against it ignoring case. Starts null, which equalsIgnoreCase treats as no match.
     */
    private static String lastEventSendingTag;
    /**
     * Wall-clock time in ms of that send. It starts at 0, so the first event is never throttled.
     */
    private static long lastEventSendingTime;
    /**
     * Written as user_user_id whenever setBpUserProperties gets a null user id.
     */
    private static final String USER_ID_TRACKING_DISABLE_ID = "none";
    /**
     * A screen name equal, ignoring case, to the last one sent is skipped if fewer than this many
     * ms have passed since that send.
     */
    private static final long MIN_TIME_BETWEEN_SAME_TAG_IN_MS = 1500;

    /**
     * Values for the screenCat2 argument of sendEvent. They are lowercased on sending, so
     * SCREEN_CAT2_HC goes out as comparateur_foyer.
     */
    public static final String SCREEN_CAT2_HC = "Comparateur_foyer";
    public static final String SCREEN_CAT2_SETTING = "parametres";
    public static final String SCREEN_CAT2_CONSO = "conso";
    public static final String SCREEN_CAT2_CO2 = "RTE_CO2";
    public static final String SCREEN_CAT2_PRICE = "tarif";
    public static final String SCREEN_CAT2_POWER = "puissance";
    public static final String SCREEN_CAT2_ALERT = "alertes";
    public static final String SCREEN_CAT2_ADVICE = "conseils";
    public static final String SCREEN_CAT2_MENU = "menu";

    public static final String SCREEN_CAT2_DECOMPOSITION = "Decomposition_usages";
    public static final String SCREEN_CAT2_EVO_CONSO = "evolution_conso";
    public static final String SCREEN_CAT2_PREV_CONSO = "prevision_conso";
    public static final String SCREEN_CAT2_DASH_EXPERT = "dashboard_mode_expert";

    /**
     * Takes the Application rather than an Activity, so the instance is not tied to a single
     * screen's lifetime. Must run before any other method here.
     */
    public static void init(Application application) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(application);
    }

    /**
     * Both arguments must be non-null. A null throws inside the try block, is only logged, and
     * nothing is sent.
     */
    public static void sendEvent(String screenName, String screenCat2) {
        try {
            // Both conditions must hold to skip. Example: "Menu" is sent at t=1000, then "menu"
            // arrives at t=2000; the gap is 1000 < 1500 and the names match ignoring case, so it
            // is dropped. At t=2600 it would be sent. A different screen sent in between replaces
            // the stored tag, so "Menu", "Parametres", "Menu" within 1500 ms are all sent.
            if (System.currentTimeMillis() - lastEventSendingTime < MIN_TIME_BETWEEN_SAME_TAG_IN_MS
                    && screenName.equalsIgnoreCase(lastEventSendingTag)) {
                return;
            }
            // screen_cat1 and env_work are fixed values; only screen_name and screen_cat2 come
            // from the caller, and both are lowercased.
            Bundle params = new Bundle();
            params.putString("screen_name", screenName.toLowerCase());
            params.putString("screen_cat1", "cœur_app");
            params.putString("screen_cat2", screenCat2.toLowerCase());
            params.putString("env_work", "prodFrance".toLowerCase());
            firebaseAnalytics.logEvent("screen", params);
            // Updated only after logEvent returns, so a call that threw earlier does not start a
            // throttle window.
            lastEventSendingTime = System.currentTimeMillis();
            lastEventSendingTag = screenName;
        } catch (Exception e) {
            // Catches every Exception, including a missing init or null arguments, so analytics
            // errors never propagate to the caller.
            Crashlytics.logException(e);
        }
    }

    /**
     * Logs an event whose name is the lowercased event argument, with lowercased category and
     * action parameters. Unlike sendEvent it has no repeat throttle, so every call is sent. A null
     * argument throws inside the try block and is only logged.
     */
    public static void sendInteraction(String categ, String action, String event) {
        try {
            Bundle params = new Bundle();
            params.putString("category", categ.toLowerCase());
            params.putString("action", action.toLowerCase());
            firebaseAnalytics.logEvent(event.toLowerCase(), params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Screen paths for sendEvent's screenName, shaped as mode/section/detail. sendEvent lowercases
     * them, so standard and expert variants stay distinct but differences in letter case
     * disappear.
     */
    public static final String TAG_CO2_PROD_GRAPH_WEEK = "Mode_standard/Graphe_production/7jours";
    public static final String TAG_CO2_PROD_GRAPH_MONTH = "Mode_standard/Graphe_production/30jours";
    public static final String TAG_CO2_PROD_GRAPH_YEAR = "Mode_standard/Graphe_production/12mois";
    public static final String TAG_CO2_PROD_GRAPH_DAY = "Mode_standard/Graphe_production/24h";
    public static final String TAG_CO2_EXPERT_PROD_GRAPH_WEEK = "Mode_expert/Graphe_production/7jours";
    public static final String TAG_CO2_EXPERT_PROD_GRAPH_MONTH = "Mode_expert/Graphe_production/30jours";
    public static final String TAG_CO2_EXPERT_PROD_GRAPH_YEAR = "Mode_expert/Graphe_production/12mois";
    public static final String TAG_CO2_EXPERT_PROD_GRAPH_DAY = "Mode_expert/Graphe_production/24h";
    public static final String TAG_CO2_GAUGE = "Mode_standard/Impact_environnemental/jauge";
    public static final String TAG_CO2_PREV_GRAPH = "Mode_standard/Impact_environnemental/graphe_prevision";
    public static final String TAG_CO2_EXPERT_PREV_GRAPH = "Mode_expert/Impact_environnemental/graphe_prevision";

    public static final String TAG_SETTING_HOME = "Parametres";
    public static final String TAG_SETTING_RECONFIGURE_ATOME = "Parametres/Reconfigurer_Wifi_Atome";
    public static final String TAG_SETTING_LEGAL = "Parametres/Mentions_legales";
    public static final String TAG_SETTING_FAQ = "Parametres/FAQ";
    public static final String TAG_SETTING_RATE_APP = "Parametres/Noter_appli";
    public static final String TAG_SETTING_PERSONAL_DATA = "Parametres/Donnees_Personnelles";
    public static final String TAG_SETTING_TUTOS = "Parametres/tutoriels";
    public static final String TAG_SETTING_CONTACT_US = "Parametres/Nous_contacter";

    public static final String TAG_HC_POPUP_INFO = "Comparateur_de_foyer/popup_info";
    public static final String TAG_HC_PAST_WEEK = "Comparateur_de_foyer/semaine_derniere";
    public static final String TAG_HC_PAST_MONTH = "Comparateur_de_foyer/mois_dernier";
    public static final String TAG_HC_PAST_YEAR = "Comparateur_de_foyer/annee_derniere";
    public static final String TAG_HC_YESTERDAY = "Comparateur_de_foyer/hier";
    public static final String TAG_HC_SURVEY = "Comparateur_de_foyer/questionnaire";

    /**
     * The week and day paths use votre_conso while the month and year paths use Votre_conso; after
     * lowercasing in sendEvent, all four report under the same votre_conso prefix.
     */
    public static final String TAG_CONSO_STANDARD_WEEK = "Mode_standard/votre_conso/cette_semaine";
    public static final String TAG_CONSO_STANDARD_MONTH = "Mode_standard/Votre_conso/ce_mois";
    public static final String TAG_CONSO_STANDARD_YEAR = "Mode_standard/Votre_conso/cette_annee";
    public static final String TAG_CONSO_STANDARD_DAY = "Mode_standard/votre_conso/aujourdhui";
    public static final String TAG_CONSO_REFERENCE_WEEK = "Mode_standard/Votre_conso/conso_ref/cette_semaine";
    public static final String TAG_CONSO_REFERENCE_MONTH = "Mode_standard/Votre_conso/conso_ref/ce_mois";
    public static final String TAG_CONSO_REFERENCE_YEAR = "Mode_standard/Votre_conso/conso_ref/cette_annee";
    public static final String TAG_CONSO_REFERENCE_DAY = "Mode_standard/Votre_conso/conso_ref/aujourdhui";
    public static final String TAG_EXPERT_MODE_HOME = "Mode_expert/Votre activité";
    // page home du mode expert

    // Analytics conso graphic
    public static final String TAG_CONSO_GRAPH_EUROS_WEEK = "Mode_standard/Graphe_conso/euro/7jours";
    public static final String TAG_CONSO_GRAPH_EUROS_MONTH = "Mode_standard/Graphe_conso/euro/30jours";
    public static final String TAG_CONSO_GRAPH_EUROS_YEAR = "Mode_standard/Graphe_conso/euro/12mois";
    public static final String TAG_CONSO_GRAPH_EUROS_DAY = "Mode_standard/Graphe_conso/euro/24h";

    public static final String TAG_CONSO_GRAPH_KWH_WEEK = "Mode_standard/Graphe_conso/kWh/7jours";
    public static final String TAG_CONSO_GRAPH_KWH_MONTH = "Mode_standard/Graphe_conso/kWh/30jours";
    public static final String TAG_CONSO_GRAPH_KWH_YEAR = "Mode_standard/Graphe_conso/kWh/12mois";
    public static final String TAG_CONSO_GRAPH_KWH_DAY = "Mode_standard/Graphe_conso/kWh/24h";

    public static final String TAG_CONSO_GRAPH_C02_WEEK = "Mode_standard/Graphe_conso/CO2/7jours";
    public static final String TAG_CONSO_GRAPH_C02_MONTH = "Mode_standard/Graphe_conso/CO2/30jours";
    public static final String TAG_CONSO_GRAPH_C02_YEAR = "Mode_standard/Graphe_conso/CO2/12mois";
    public static final String TAG_CONSO_GRAPH_C02_DAY = "Mode_standard/Graphe_conso/CO2/24h";

    public static final String TAG_CONSO_EXPERT_GRAPH_EUROS_WEEK = "Mode_expert/Graphe_conso/euro/7jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_EUROS_MONTH = "Mode_expert/Graphe_conso/euro/30jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_EUROS_YEAR = "Mode_expert/Graphe_conso/euro/12mois";
    public static final String TAG_CONSO_EXPERT_GRAPH_EUROS_DAY = "Mode_expert/Graphe_conso/euro/24h";

    public static final String TAG_CONSO_EXPERT_GRAPH_KWH_WEEK = "Mode_expert/Graphe_conso/kWh/7jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_KWH_MONTH = "Mode_expert/Graphe_conso/kWh/30jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_KWH_YEAR = "Mode_expert/Graphe_conso/kWh/12mois";
    public static final String TAG_CONSO_EXPERT_GRAPH_KWH_DAY = "Mode_expert/Graphe_conso/kWh/24h";

    public static final String TAG_CONSO_EXPERT_GRAPH_C02_WEEK = "Mode_expert/Graphe_conso/CO2/7jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_C02_MONTH = "Mode_expert/Graphe_conso/CO2/30jours";
    public static final String TAG_CONSO_EXPERT_GRAPH_C02_YEAR = "Mode_expert/Graphe_conso/CO2/12mois";
    public static final String TAG_CONSO_EXPERT_GRAPH_C02_DAY = "Mode_expert/Graphe_conso/CO2/24h";

    // Analytics decomposition graphic

    public static final String TAG_DECOMPOSITION_GRAPH_EUROS_WEEK = "Mode_standard/Graphe_decomposition/euro/7jours";
    public static final String TAG_DECOMPOSITION_GRAPH_EUROS_MONTH = "Mode_standard/Graphe_decomposition/euro/30jours";
    public static final String TAG_DECOMPOSITION_GRAPH_EUROS_YEAR = "Mode_standard/Graphe_decomposition/euro/12mois";
    public static final String TAG_DECOMPOSITION_GRAPH_EUROS_PAST_DAY = "Mode_standard/Graphe_decomposition/euro/24h";

    public static final String TAG_DECOMPOSITION_GRAPH_KWH_WEEK = "Mode_standard/Graphe_decomposition/kWh/7jours";
    public static final String TAG_DECOMPOSITION_GRAPH_KWH_MONTH = "Mode_standard/Graphe_decomposition/kWh/30jours";
    public static final String TAG_DECOMPOSITION_GRAPH_KWH_YEAR = "Mode_standard/Graphe_decomposition/kWh/12mois";
    public static final String TAG_DECOMPOSITION_GRAPH_KWH_PAST_DAY = "Mode_standard/Graphe_decomposition/kWh/24h";

    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_EUROS_WEEK = "Mode_expert/Graphe_decomposition/euro/7jours";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_EUROS_MONTH = "Mode_expert/Graphe_decomposition/euro/30jours";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_EUROS_YEAR = "Mode_expert/Graphe_decomposition/euro/12mois";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_EUROS_PAST_DAY = "Mode_expert/Graphe_decomposition/euro/24h";

    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_KWH_WEEK = "Mode_expert/Graphe_decomposition/kWh/7jours";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_KWH_MONTH = "Mode_expert/Graphe_decomposition/kWh/30jours";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_KWH_YEAR = "Mode_expert/Graphe_decomposition/kWh/12mois";
    public static final String TAG_DECOMPOSITION_EXPERT_GRAPH_KWH_PAST_DAY = "Mode_expert/Graphe_decomposition/kWh/24h";


    // Analytics evolution conso graphic
    public static final String TAG_EVO_CONSO_WEEK = "Graphe_evolution_conso/7jours";
    public static final String TAG_EVO_CONSO_MONTH = "Graphe_evolution_conso/30jours";
    public static final String TAG_EVO_CONSO_YEAR = "Graphe_evolution_conso/12mois";
    public static final String TAG_EVO_CONSO_DAY = "Graphe_evolution_conso/24h";

    public static final String TAG_PREV_CONSO_WEEK = "Prevision_Conso/7jours";
    public static final String TAG_PREV_CONSO_MONTH = "Prevision_Conso/30jours";
    public static final String TAG_PREV_CONSO_YEAR = "Prevision_Conso/12mois";

    // Analytics power graphic
    public static final String TAG_POWER_GRAPH_INSTANT_NOW = "Mode_standard/Graphe_puissance/instantanee/actuelle";
    public static final String TAG_POWER_GRAPH_INSTANT_DAY = "Mode_standard/Graphe_puissance/instantanee/24h";
    public static final String TAG_POWER_GRAPH_MAX_WEEK = "Mode_standard/Graphe_puissance/maximale/7jours";
    public static final String TAG_POWER_GRAPH_MAX_MONTH = "Mode_standard/Graphe_puissance/maximale/30jours";

    // Analytics expert mode power graphic
    public static final String TAG_POWER_EXPERT_GRAPH_INSTANT_NOW = "Mode_expert/Graphe_puissance/instantanee/actuelle";
    public static final String TAG_POWER_EXPERT_GRAPH_INSTANT_DAY = "Mode_expert/Graphe_puissance/instantanee/24h";
    public static final String TAG_POWER_EXPERT_GRAPH_MAX_WEEK = "Mode_expert/Graphe_puissance/maximale/7jours";
    public static final String TAG_POWER_EXPERT_GRAPH_MAX_MONTH = "Mode_expert/Graphe_puissance/maximale/30jours";

    /**
     * Some of these tags contain spaces, which are kept as they are: Mode_standard/Votre tarif is
     * sent as mode_standard/votre tarif.
     */
    public static final String TAG_PRICE_EXPERT_GRAPH = "Mode_expert/Graphe_calendrier_tarif";
    public static final String TAG_MENU_HOME = "Menu";
    public static final String TAG_PRICE_HOME = "Mode_standard/Votre tarif";
    public static final String TAG_PRICE_CALENDAR = "Mode_standard/Calendrier";

    public static final String TAG_POWER_HOME = "Mode_standard/Votre_puissance";
    public static final String TAG_ALERT_LIST = "Liste_Alertes";
    public static final String TAG_ALERT_SETTING = "Gerer_mes_alertes";
    public static final String TAG_ADVICE_HOME = "Nos_conseils";


    /**
     * set Data for monitoring/segment analytics if userData Collection is OFF
     *
     * @param userID       : user id, or null to send the tracking-disabled id
     * @param isGreenOffer : whether the user has the green offer
     * @param resetData    : set if previous data should be deleted
     */
    public static void setBpUserProperties(String userID, boolean isGreenOffer, boolean resetData) {
        try {

            // The reset runs before the properties are written, so the new values are set on the
            // cleared data and are not cleared along with the old data.
            if (resetData) {
                firebaseAnalytics.resetAnalyticsData();
            }
            // A null id is replaced so the property is still written: a null userID sends
            // user_user_id = none.
            if (userID == null) {
                userID = USER_ID_TRACKING_DISABLE_ID;
            }
            firebaseAnalytics.setUserProperty("user_user_id", userID);
            // Build.MODEL is the device model name reported by the OS.
            firebaseAnalytics.setUserProperty("model_telephone", Build.MODEL);
            // The boolean is sent as the string "1" or "0".
            firebaseAnalytics.setUserProperty("offre_verte", String.valueOf(isGreenOffer ? 1 : 0));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Package-private shortcut that writes the same three user properties with resetData false, so
     * existing analytics data is kept.
     */
    static void sendUserProperties(String userID, boolean isGreenOffer) {

        try {

            setBpUserProperties(userID, isGreenOffer, false);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void setSignalPriceProperty(Context ct, boolean isSignalPrice) {
        try {

            // Acts only when the stored flag differs from the new value, so repeating the same
            // value neither stores anything nor resets analytics data.
            if (PreferencesUtils.getInstance().isSignalPriceActive(ct) != isSignalPrice) {

                PreferencesUtils.getInstance().setIsSignalPriceActive(ct, isSignalPrice);
                // When user data collection is off, the properties are rewritten with a reset.
                // Example: stored false, call with true, collection off: the flag is saved as
                // true, analytics data is reset, user_user_id becomes the subscription id, and
                // offre_verte comes from preferences. Turning the flag off instead passes null,
                // which is sent as none.
                if (!PreferencesUtils.getInstance().isUserDataCollectionEnable(ct)) {
                    setBpUserProperties(isSignalPrice ? PreferencesUtils.getInstance()
                            .getSubscriptionId(ct) : null, PreferencesUtils.getInstance()
                            .isGreenOffer(ct), true);
                }
            }
            // Written on every call, whether the flag changed or not, and after any reset above,
            // so the reset does not clear it.
            firebaseAnalytics.setUserProperty("signal_prix", String.valueOf(isSignalPrice ? 1 : 0));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
