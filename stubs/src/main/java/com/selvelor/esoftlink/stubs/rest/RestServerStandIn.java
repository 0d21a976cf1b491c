/*
 * Stand-in for the app's REST server, which can't be had here: the JSON API under /api/ that the
 * app's web-service adapters call (sign-in and session, app version, alerts, probe settings,
 * consumption, live power, usage breakdown). It keeps real state (accounts, their subscriptions,
 * sessions, alerts) seeded from seed.json beside this class, answers from that state and changes it
 * on the calls that change it. Only the calls the app makes are served.
 *
 * In a test: RestServerStandIn server = RestServerStandIn.start(0); ... server.port(); server.stop();
 * As a process: java ... com.selvelor.esoftlink.stubs.rest.RestServerStandIn [port] (0 or none: a
 * free port), which prints the port it listens on. It listens on the loopback address only.
 *
 * The calls of each of the app's areas beyond sign-in live in an {@link Area} of their own, listed in
 * {@link #areas}; they share this server's state and helpers.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RestServerStandIn {

    static final String SESSION_COOKIE = "SESSION";
    /** Fields of the seed's accounts and subscriptions that only the server sees. */
    private static final Set<String> SERVER_ONLY = Set.of("password", "passwordResetRequests", "subscriptions",
            "meter", "usagePeriods", "usagePeriodsUpdatedByUser", "alerts", "pushTokens");

    final JsonObject state;
    final ZoneId zone;
    /** Session token to the signed-in account. */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastMeasureId;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The areas whose calls this server serves beside the core ones, each asked in turn. */
    private final InstallationCalls installation = new InstallationCalls();
    private final List<Area> areas = List.of(new OtaCalls(), installation, new SellerCalls(), new MeterDetectionCalls(),
            new AlertCalls(), new PriceCalls(), new HousingCalls(), new AccountCalls(), new GraphPages(),
            new EligibilityCalls(), new SettingsCalls(), new HomeCalls());

    /** A group of calls: each method answers a call it knows into reply and gives its status, or 0. */
    interface Area {
        /** A call made without a session (before sign-in). */
        default int open(RestServerStandIn server, Call call, JsonObject reply) {
            return 0;
        }

        /** A call of a signed-in account ({@code call.account}). */
        int route(RestServerStandIn server, Call call, JsonObject reply);
    }

    private RestServerStandIn(int port) throws IOException {
        try (InputStream in = RestServerStandIn.class.getResourceAsStream("seed.json")) {
            state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        zone = ZoneId.of(state.get("timeZone").getAsString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server with fresh state from the seed; port 0 takes a free port. */
    public static RestServerStandIn start(int port) throws IOException {
        return new RestServerStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every open session, as a server restart or a session expiry does. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** Ends every session of that account (it was deleted). */
    synchronized void endSessions(JsonObject account) {
        sessions.values().removeIf(signedIn -> signedIn == account);
    }

    /** The Atome key whose identifier is cid reached the server over its Wi-Fi (stubs.atome.AtomeKey.onOnline). */
    public synchronized void keyOnline(String cid) {
        InstallationCalls.keyOnline(this, cid);
    }

    /** What the app reported during the installation of that subscription (Wi-Fi scan, diagnostic, key errors). */
    public synchronized JsonArray installationReports(String reference) {
        JsonArray reports = installation.reports.get(reference);
        return reports == null ? new JsonArray() : reports.deepCopy();
    }

    public static void main(String[] args) throws IOException {
        RestServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
    }

    /** One call: what it asks, the account it runs as, and its reply headers. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        /** The path as sent, and its parts after /api/ (none for a path outside /api/). */
        final String rawPath;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final byte[] bodyBytes;
        JsonObject account;
        /** A reply that is not a JSON object (a page, a file, a list): its bytes and content type. */
        byte[] raw;
        String contentType;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String p = exchange.getRequestURI().getRawPath();
            rawPath = p;
            // The JSON API is under /api/; other paths match no call of it.
            path = p.startsWith("/api/") ? p.substring(5).split("/") : new String[0];
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            bodyBytes = exchange.getRequestBody().readAllBytes();
            String text = new String(bodyBytes, StandardCharsets.UTF_8).trim();
            JsonElement parsed = null;
            if (text.startsWith("{") || text.startsWith("[")) parsed = JsonParser.parseString(text);
            body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }

        boolean is(String verb, String... pattern) {
            if (!method.equals(verb) || path.length != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) return false;
            }
            return true;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonObject reply;
        Call call = null;
        try {
            call = new Call(exchange);
            synchronized (this) {
                reply = new JsonObject();
                status = route(call, reply);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = message("error", "Bad request");
        }
        boolean raw = call != null && call.raw != null;
        byte[] bytes = raw ? call.raw : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw ? call.contentType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves one call into reply and gives its status. */
    private int route(Call call, JsonObject reply) {
        if (call.is("GET", "version", "fetchlastversion")) return lastVersion(call, reply);
        if (call.is("POST", "user", "login.json")) return login(call, reply);
        if (call.is("POST", "user", "reset", "password.json")) return resetPassword(call, reply);
        for (Area area : areas) {
            int status = area.open(this, call, reply);
            if (status != 0) return status;
        }

        call.account = authenticate(call);
        if (call.account == null) return fail(reply, 403, "error", "Access denied");
        for (Area area : areas) {
            int status = area.route(this, call, reply);
            if (status != 0) return status;
        }
        if (call.path.length == 0) return fail(reply, 404, "error", "Unknown call");

        if (call.is("POST", "user", "logout.json")) return logout(call, reply);
        if (call.is("POST", "user", "*", "notification", "token.json")) return pushToken(call, reply);
        if (call.is("GET", "user", "*", "notification.json")
                || call.is("GET", "user", "*", "notification", "*")) return alerts(call, reply);
        if (call.is("GET", "probe", "*", "*", "setting.json")) {
            JsonObject subscription = subscription(call);
            if (subscription == null) return fail(reply, 404, "error", "Unknown subscription");
            copy(subscription.getAsJsonObject("probe"), reply);
            return 200;
        }
        if (call.is("GET", "rte", "*", "environmental_impact")) return environmentalImpact(call, reply);
        if (call.path.length >= 4 && call.path[0].equals("subscription")) return subscriptionCall(call, reply);
        return fail(reply, 404, "error", "Unknown call");
    }

    // ----- session -----

    /**
     * The account a call runs as: the one its session cookie names, or else the one whose e-mail and
     * password it sends by HTTP Basic, which opens a new session (the app's silent re-login).
     */
    JsonObject authenticate(Call call) {
        String cookies = call.exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        String authorization = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            JsonObject account = credentials.length == 2 ? account(credentials[0], credentials[1]) : null;
            if (account != null) openSession(call, account);
            return account;
        }
        return null;
    }

    JsonObject account(String email, String password) {
        for (JsonElement e : state.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("email").getAsString().equalsIgnoreCase(email)
                    && account.get("password").getAsString().equals(password)) {
                return account;
            }
        }
        return null;
    }

    void openSession(Call call, JsonObject account) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, account);
        call.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    /** POST user/login.json {email, plainPassword, ...}: opens a session; the User with its subscriptions. */
    private int login(Call call, JsonObject reply) {
        String email = string(call.body, "email");
        String password = string(call.body, "plainPassword");
        if (email == null || password == null) return fail(reply, 400, "error", "Missing parameters");
        JsonObject account = account(email, password);
        if (account == null) return fail(reply, 401, "error", "Login Failed");
        openSession(call, account);
        copyPublic(account, reply);
        JsonArray subscriptions = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("subscriptions")) {
            JsonObject subscription = new JsonObject();
            copyPublic(e.getAsJsonObject(), subscription);
            PriceCalls.signalPrices(e.getAsJsonObject(), subscription, zone);
            subscriptions.add(subscription);
        }
        reply.add("subscriptions", subscriptions);
        return 200;
    }

    /** POST user/logout.json {mobileId}: ends the session the call runs in. */
    private int logout(Call call, JsonObject reply) {
        String cookies = call.exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    sessions.remove(pair[1]);
                }
            }
        }
        call.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        reply.addProperty("loggedOut", true);
        return 200;
    }

    /** POST user/reset/password.json {email}: a reset mail is sent to a known account; ResetPassActivity reads "errors". */
    private int resetPassword(Call call, JsonObject reply) {
        String email = string(call.body, "email");
        if (email == null || email.isEmpty()) return fail(reply, 400, "errors", "Missing parameters");
        for (JsonElement e : state.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("email").getAsString().equalsIgnoreCase(email)) {
                int requests = account.has("passwordResetRequests") ? account.get("passwordResetRequests").getAsInt() : 0;
                account.addProperty("passwordResetRequests", requests + 1);
                reply.addProperty("email", account.get("email").getAsString());
                return 200;
            }
        }
        return fail(reply, 404, "errors", "Login Failed");
    }

    // ----- app version -----

    /** GET version/fetchlastversion?mobileOS=&version=: the newest version published for that OS. */
    private int lastVersion(Call call, JsonObject reply) {
        JsonObject newest = null;
        for (JsonElement e : state.getAsJsonArray("appVersions")) {
            JsonObject version = e.getAsJsonObject();
            if (version.get("mobileOS").getAsString().equalsIgnoreCase(call.query.get("mobileOS"))
                    && (newest == null || version.get("appVersionValue").getAsInt() > newest.get("appVersionValue").getAsInt())) {
                newest = version;
            }
        }
        if (newest == null) return fail(reply, 404, "error", "No version for this OS");
        copy(newest, reply);
        return 200;
    }

    // ----- alerts -----

    /** user/{reference}/notification.json and .../notification/{unread,readAllAlert,setread}.json. */
    private int alerts(Call call, JsonObject reply) {
        JsonObject subscription = subscriptionByReference(call.account, call.path[1]);
        if (subscription == null) return fail(reply, 404, "error", "Unknown subscription");
        JsonArray alerts = subscription.getAsJsonArray("alerts");
        String action = call.path.length == 3 ? "list" : call.path[3];
        switch (action) {
            case "list":
                JsonArray list = new JsonArray();
                for (JsonElement e : alerts) list.add(e.deepCopy());
                // newest first
                List<JsonElement> sorted = list.asList();
                sorted.sort((a, b) -> Meter.DATE.parse(b.getAsJsonObject().get("created_at").getAsString(), ZonedDateTime::from)
                        .compareTo(Meter.DATE.parse(a.getAsJsonObject().get("created_at").getAsString(), ZonedDateTime::from)));
                reply.add("notifications", list);
                return 200;
            case "unread.json":
                int unread = 0;
                for (JsonElement e : alerts) if (!e.getAsJsonObject().get("read").getAsBoolean()) unread++;
                reply.addProperty("unreadNotifications", unread);
                return 200;
            case "readAllAlert.json":
                for (JsonElement e : alerts) e.getAsJsonObject().addProperty("read", true);
                reply.addProperty("unreadNotifications", 0);
                return 200;
            case "setread.json":
                for (JsonElement e : alerts) {
                    JsonObject alert = e.getAsJsonObject();
                    if (alert.get("batchid").getAsString().equals(call.query.get("batchid"))) {
                        alert.addProperty("read", Boolean.parseBoolean(call.query.get("read")));
                        copy(alert, reply);
                        return 200;
                    }
                }
                return fail(reply, 404, "error", "Unknown alert");
            default:
                return fail(reply, 404, "error", "Unknown call");
        }
    }

    /** POST user/{reference}/notification/token.json {token, mobileId}: the push token of that phone. */
    private int pushToken(Call call, JsonObject reply) {
        JsonObject subscription = subscriptionByReference(call.account, call.path[1]);
        if (subscription == null) return fail(reply, 404, "error", "Unknown subscription");
        String token = string(call.body, "token");
        if (token == null) return fail(reply, 400, "error", "Missing parameters");
        if (!subscription.has("pushTokens")) subscription.add("pushTokens", new JsonObject());
        subscription.getAsJsonObject("pushTokens").addProperty(String.valueOf(string(call.body, "mobileId")), token);
        reply.addProperty("token", token);
        return 200;
    }

    // ----- grid CO2 -----

    /**
     * GET rte/{reference}/environmental_impact: the grid's CO2 intensity this hour (g/kWh), its level
     * from 1 (cleanest hour of the day) to 10 (dirtiest), LOW up to 4, LIMIT up to 7, HIGH above.
     */
    private int environmentalImpact(Call call, JsonObject reply) {
        if (subscriptionByReference(call.account, call.path[1]) == null) return fail(reply, 404, "error", "Unknown subscription");
        JsonArray grid = state.getAsJsonArray("gridCo2GramsPerKwh");
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement e : grid) {
            min = Math.min(min, e.getAsDouble());
            max = Math.max(max, e.getAsDouble());
        }
        ZonedDateTime hour = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS);
        double co2 = grid.get(hour.getHour()).getAsDouble();
        int impact = 1 + (int) Math.round(9 * (co2 - min) / (max - min));
        reply.addProperty("co2", co2);
        reply.addProperty("impact", impact);
        reply.addProperty("status", impact <= 4 ? "LOW" : impact <= 7 ? "LIMIT" : "HIGH");
        reply.addProperty("period", hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return 200;
    }

    // ----- subscription/{uid}/{reference}/... -----

    private int subscriptionCall(Call call, JsonObject reply) {
        JsonObject subscription = subscription(call);
        if (subscription == null) return fail(reply, 404, "error", "Unknown subscription");
        Meter meter = meter(subscription);
        ZonedDateTime now = ZonedDateTime.now(zone);
        if (call.is("GET", "subscription", "*", "*", "consumption.json")) {
            ZonedDateTime[] period = meter.period(call.query.get("period"), now);
            if (period == null) return fail(reply, 400, "error", "Unknown period");
            copy(meter.consumption(period[0], period[1], state.getAsJsonObject("vehicle")), reply);
            return 200;
        }
        if (call.is("GET", "subscription", "*", "*", "measure", "live.json")) {
            copy(meter.liveMeasure(++lastMeasureId, now), reply);
            return 200;
        }
        if (call.is("GET", "subscription", "*", "*", "maxPower")) {
            copy(meter.maxPowerOfYear(now), reply);
            return 200;
        }
        if (call.is("GET", "subscription", "*", "*", "consumptionPeriod")) {
            copy(meter.usageBreakdown(now), reply);
            return 200;
        }
        if (call.is("POST", "subscription", "*", "*", "consumptionPeriodFeedback")) {
            JsonArray expected = call.body.getAsJsonArray("expectedPeriods");
            if (expected != null && !expected.isEmpty()) meter.takeUsageFeedback(expected);
            // periods confirmed as they are count as the user's too
            subscription.addProperty("usagePeriodsUpdatedByUser", true);
            copy(meter.usageBreakdown(now), reply);
            return 200;
        }
        return fail(reply, 404, "error", "Unknown call");
    }

    Meter meter(JsonObject subscription) {
        return new Meter(subscription, state.getAsJsonArray("gridCo2GramsPerKwh"), zone);
    }

    /** The subscription a {@code <group>/{uid}/{reference}/...} call names, if it is the caller's own. */
    JsonObject subscription(Call call) {
        if (!call.path[1].equals(call.account.get("id").getAsString())) return null;
        return subscriptionByReference(call.account, call.path[2]);
    }

    static JsonObject subscriptionByReference(JsonObject account, String reference) {
        for (JsonElement e : account.getAsJsonArray("subscriptions")) {
            if (e.getAsJsonObject().get("reference").getAsString().equals(reference)) return e.getAsJsonObject();
        }
        return null;
    }

    // ----- helpers -----

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static void copy(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) to.add(field.getKey(), field.getValue().deepCopy());
    }

    static void copyPublic(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            if (!SERVER_ONLY.contains(field.getKey())) to.add(field.getKey(), field.getValue().deepCopy());
        }
    }

    private static JsonObject message(String key, String text) {
        JsonObject object = new JsonObject();
        object.addProperty(key, text);
        return object;
    }

    /** An error reply: the app reads the message under "error" (or "errors" for the password reset). */
    static int fail(JsonObject reply, int status, String key, String text) {
        reply.addProperty(key, text);
        return status;
    }
}
