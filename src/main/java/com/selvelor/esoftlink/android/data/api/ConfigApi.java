/*
 * Builds the server URLs from one scheme, host and port, read once when the class loads from
 * system properties, with BuildConfig values as fallback. The graph-query methods format a
 * relative path from user id, prm and query values, then prefix scheme, host and port through
 * formatUrlWithSchemeAndHost. The legal-document methods prefix only the scheme, and the probe
 * setting methods return bare paths that start with a slash. The dashboard methods return
 * templates whose positional placeholders are left unfilled. The NTP servers and the
 * connectivity-check host are also resolved from system properties.
 */
package com.selvelor.esoftlink.android.data.api;

import com.selvelor.esoftlink.android.BuildConfig;
import com.selvelor.esoftlink.android.utils.TextUtils;

public class ConfigApi {
    // BuildConfig's server, each part overridable by a system property (tests and the start).
    private static final String SCHEME = System.getProperty("esoftlink.api.scheme", BuildConfig.API_SCHEME);
    /**
     * These static finals are evaluated at class initialization, so a property set after ConfigApi
     * is first used has no effect.
     */
    private static final String HOST = System.getProperty("esoftlink.api.host", BuildConfig.API_HOST);
    /**
     * Integer.getInteger falls back to BuildConfig.API_PORT when the property is absent or is not
     * a valid integer.
     */
    private static final int PORT = Integer.getInteger("esoftlink.api.port", BuildConfig.API_PORT);

    // The time servers, both replaced by one of this machine's when the property is set.
    public static final String POOL_NTP_0 = System.getProperty("esoftlink.ntp.host", "0.fr.pool.ntp.org");
    public static final String POOL_NTP_1 = System.getProperty("esoftlink.ntp.host", "1.fr.pool.ntp.org");
    /**
     * Defaults to 123, including when the property does not parse as an integer.
     */
    public static final int NTP_PORT = Integer.getInteger("esoftlink.ntp.port", 123);

    private static String getBaseUrl() {
        return String.format("%s://%s:%d/api/", SCHEME, HOST, PORT);
    }

    /**
     * Prefixes only the scheme, so the host comes from pathUrl and HOST and PORT are ignored. The
     * legal-document URLs use this.
     */
    private static String formatUrlWithScheme(String pathUrl) {
        return String.format("%s://%s", SCHEME, pathUrl);
    }

    /**
     * pathUrl is passed as an argument rather than as the format string, so any % tokens in it
     * survive unchanged. A slash is added before it, which is why the graph paths have no leading
     * slash.
     */
    private static String formatUrlWithSchemeAndHost(String pathUrl) {
        return String.format("%s://%s:%d/%s", SCHEME, HOST, PORT, pathUrl);
    }

    /**
     * The public host whose reachability tells that the phone reaches the internet; a system property
     * points it elsewhere (tests and the start: this machine).
     */
    public static String getInternetCheckHost() {
        // Read on every call rather than cached, so a later change to the property takes effect.
        return System.getProperty("esoftlink.internet.host", "www.google.com");
    }

    public static String getHost() {
        return HOST;
    }

    public static int getPort() {
        return PORT;
    }

    public static String getScheme() {
        return SCHEME;
    }

    /**
     * Returns the same base URL as getDevUrl; both depend only on the resolved scheme, host and
     * port.
     */
    public static String getProdUrl() {
        return getBaseUrl();
    }

    public static String getDevUrl() {
        return getBaseUrl();
    }

    public static String getTosUrl() {

        String pdf = "legal-docs.example/" +
                "documents/contracts/" +
                "terms-of-use.pdf";

        return formatUrlWithScheme(pdf);
    }

    public static String getGdprUrl() {

        String pdf = "legal-docs.example/" +
                "documents/contracts/" +
                "privacy-charter.pdf";

        return formatUrlWithScheme(pdf);
    }

    public static String getGraphConsumptionEnergyUrl(int userId, String prm, String period,
                                                      boolean comparison, String date) {
        // The boolean prints as true or false, and the date option is appended last: userId 7, prm
        // p, period day, comparison true and date d give
        // 7/p/graph-query-comparator?period=day&comparator=true&date=d.
        String urlPath = String.format("%d/%s/graph-query-comparator?period=%s&comparator=%s%s",
                userId, prm, period, comparison, getDateOption(date));

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getGraphConsumptionSpentUrl(int userId, String prm, String period, String date) {

        // Has the same optional date tail as the comparator URL, but no comparator parameter.
        String urlPath = String.format("%d/%s/graph-query-spending?period=%s%s",
                userId, prm, period, getDateOption(date));

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getGraphCO2UserEmissionUrl(int userId, String prm, String period) {

        String urlPath = String.format("%d/%s/graph-query-rte-user-impact?period=%s", userId, prm, period);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getGraphPowerUrl(int userId, String prm, String period, String mobileId) {
        // mobileId is formatted with %s, so a null value appears as the text null.
        String urlPath = String.format("%d/%s/graph-query-live?period=%s&mobileId=%s",
                userId, prm, period, mobileId);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getGraphPowerMaxUrl(int userId, String prm, String period, String mobileId) {
        String urlPath = String.format("%d/%s/graph-query-live-max?period=%s&mobileId=%s",
                userId, prm, period, mobileId);

        return formatUrlWithSchemeAndHost(urlPath);
    }


    /*
     * Lecture des parametres
     */
    public static String getProbeGetSettingsUrl(int userId, String prm, String query) {
        // Returns a bare path with a leading slash and no scheme or host, unlike the graph
        // methods. query is appended directly after setting, so it must carry its own separator:
        // userId 7, prm p and query ?a=1 give /7/p/setting?a=1.
        String urlPath = String.format("/%d/%s/setting%s", userId, prm, query);
        return urlPath;
    }

    /*
     * Configurer les parametres d'ERL
     */
    public static String getProbeSetErlStateUrl(int userId, String prm) {
        // Also a bare path starting with a slash. The pending, reset and state variants differ
        // only in the last segment.
        String urlPath = String.format("/%d/%s/setting/erlStatePending", userId, prm);
        return urlPath;
    }
    public static String getProbeResetErlStateUrl(int userId, String prm) {
        String urlPath = String.format("/%d/%s/setting/resetErlState", userId, prm);
        return urlPath;
    }

    /*
     * Retourne l'etat de la fonction ERL
     */
    public static String getProbeGetErlStateUrl(int userId, String prm) {
        String urlPath = String.format("/%d/%s/setting/erlState", userId, prm);
        return urlPath;
    }

    public static String getGraphConsumptionObjectiveUrl(int userId, String prm, String period) {
        String urlPath = String.format("%d/%s/graph-query-objective?period=%s", userId, prm, period);

        return formatUrlWithSchemeAndHost(urlPath);
    }
    public static String getGraphConsumptionChangeUrl(int userId, String prm, String period) {
        String urlPath = String.format("%d/%s/graph-query-consumption-change?period=%s", userId, prm, period);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getGraphCo2EmissionUrl(int userId, String prm) {
        String urlPath = String.format("%d/%s/graph-co2-emission", userId, prm);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getElectricityProductionUrl(int userId, String period) {
        String urlPath = String.format("%d/graph-query-rte-production?period=%s", userId, period);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getPriceCalendarGraphnUrl(int userId, String prm, String start) {
        String urlPath = String.format("%d/%s/graph-query-user-tariff?start=%s", userId, prm, start);

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getUsagesDecompositionConsumptionGraphUrl(int userId, String prm, String period) {
        // getPeriod hands the period back unchanged, so the result is the same as passing period
        // directly.
        String urlPath = String.format("%d/%s/graph-query-usages-consumption?period=%s", userId, prm, getPeriod(period));

        return formatUrlWithSchemeAndHost(urlPath);
    }

    public static String getUsagesDecompositionSpendingGraphUrl(int userId, String prm, String period) {
        String urlPath = String.format("%d/%s/graph-query-usages-spending?period=%s", userId, prm, getPeriod(period));

        return formatUrlWithSchemeAndHost(urlPath);
    }

    private static String getPeriod(String period) {
        return period;
    }

    private static String getDateOption(String date) {
        // Yields text to append to a query string: date d gives &date=d. When
        // TextUtils.isNullOrEmpty reports the date as null or empty, nothing is appended.
        return !TextUtils.isNullOrEmpty(date) ? "&date=" + date : "";
    }

    public static String getGraphMinuteUrl() {
        // The %1$s and %2$s tokens are left for a later format call: position 1 fills var-user_id
        // and position 2 fills var-prm.
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-minute?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphLive20MinutesUrl() {
        // The live templates differ only in the dashboard name.
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-live-20-minutes?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphLive2HoursUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-live-2-hours?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphLive1DayUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-live-1-day?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphDayUrl() {
        // Takes a third positional value for var-objratio. Because the indices are positional, the
        // order of parameters in the query does not change which argument fills which slot.
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-day?var-user_id=%1$s&panelId=1&var-prm=%2$s&var-objratio=%3$s");
    }

    public static String getGraphDayNoobjUrl() {
        // The noobj variants drop var-objratio and take only the two positions.
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-day-noobj?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphWeekUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-week?var-user_id=%1$s&panelId=1&var-prm=%2$s&var-objratio=%3$s");
    }

    public static String getGraphWeekNoobjUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-week-noobj?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphMonthNoobjUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-month-noobj?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphYearNoobjUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-year-noobj?var-user_id=%1$s&var-prm=%2$s&panelId=1");
    }

    public static String getGraphMonthUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-month?var-user_id=%1$s&panelId=1&var-prm=%2$s&var-objratio=%3$s");
    }

    public static String getGraphYearUrl() {
        return formatUrlWithSchemeAndHost("api/graph/dashboard-solo/db/query-year?var-user_id=%1$s&panelId=1&var-prm=%2$s&var-objratio=%3$s");
    }
}
