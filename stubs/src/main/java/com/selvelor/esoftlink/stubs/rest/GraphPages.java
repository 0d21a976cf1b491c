/*
 * Stand-in for the app's REST server, which can't be had here: its graph pages. The server draws each
 * graph as an HTML page at /{uid}/{reference}/graph-query-{kind}?period=... (outside /api/, opened
 * with the session cookie in the app's WebView). The page draws the points as bars and its script
 * hands the app, through the JavaScript interface "Android" (setJSOnClickedEvent(json)), the JSON of
 * the last point when it loads and of a point when it is tapped; the JSON of each sits in the page
 * (script "last", attribute data-clicked), so a host that runs no script can hand it over the same.
 * The power page also offers updateGraphPhases(hideTotal, hidePhase1, hidePhase2, hidePhase3), the
 * production page legendClickHandler(source), which hides or shows that source's line.
 * Every figure is computed from the subscription's meter (Meter) and the clock; a kind of graph is
 * one entry of {@link #KINDS}.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class GraphPages implements RestServerStandIn.Area {

    /** A graph's points for a call, or null for a period it doesn't draw. */
    interface Kind {
        Graph draw(Context c);
    }

    /** What a graph is drawn from: the subscription a /{uid}/{reference}/... page names (none for /{uid}/...). */
    static final class Context {
        final RestServerStandIn server;
        final JsonObject subscription;
        final Meter meter;
        final String period;
        final Map<String, String> query;
        final ZonedDateTime now;

        Context(RestServerStandIn server, JsonObject subscription, Map<String, String> query) {
            this.server = server;
            this.subscription = subscription;
            this.meter = subscription == null ? null : server.meter(subscription);
            this.period = query.get("period");
            this.query = query;
            this.now = ZonedDateTime.now(server.zone);
        }
    }

    /** The points of a graph: each its value and the JSON a tap on it hands over; the JSON handed on load. */
    static final class Graph {
        final List<Double> values = new ArrayList<>();
        final List<JsonObject> clicked = new ArrayList<>();
        /** Phase series of a three-phase meter, drawn beside the total. */
        final List<List<Double>> phases = new ArrayList<>();
        /** The ids of those lines, when they are named (else series1, series2, ...). */
        final List<String> names = new ArrayList<>();
        JsonObject last = new JsonObject();

        void add(double value, JsonObject tap) {
            values.add(value);
            clicked.add(tap);
        }
    }

    static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("graph-query-comparator", c -> consumption(c, false)),
            Map.entry("graph-query-spending", c -> consumption(c, false)),
            Map.entry("graph-query-rte-user-impact", c -> consumption(c, true)),
            Map.entry("graph-query-live", GraphPages::livePower),
            Map.entry("graph-query-live-max", GraphPages::maxPower),
            Map.entry("graph-query-consumption-change", GraphPages::consumptionChange),
            Map.entry("graph-query-objective", GraphPages::objective),
            Map.entry("graph-query-usages-spending", c -> usages(c, "totalPrice")),
            Map.entry("graph-query-usages-consumption", c -> usages(c, "energyConsumedTotal")),
            Map.entry("graph-co2-emission", GraphPages::co2Emission),
            Map.entry("graph-query-rte-production", GraphPages::production));

    /** The sources of the national production, as the seed's gridProductionMW and the app name them. */
    private static final String[] SOURCES = {"solar", "hydro", "nuclear", "fossil", "wind"};

    /** ISO date and time with offset, as the app's parsers read them. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        String[] parts = call.rawPath.split("/");
        if (call.path.length > 0 || parts.length < 3 || parts.length > 4 || !call.method.equals("GET")
                || !KINDS.containsKey(parts[parts.length - 1])) return 0;
        if (!parts[1].equals(call.account.get("id").getAsString())) return RestServerStandIn.fail(reply, 404, "error", "Unknown user");
        JsonObject subscription = parts.length == 3 ? null : RestServerStandIn.subscriptionByReference(call.account, parts[2]);
        if (parts.length == 4 && (subscription == null || !subscription.has("meter"))) {
            return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        }
        Graph graph = KINDS.get(parts[parts.length - 1]).draw(new Context(server, subscription, call.query));
        if (graph == null) return RestServerStandIn.fail(reply, 400, "error", "Unknown period");
        call.raw = page(graph).getBytes(StandardCharsets.UTF_8);
        call.contentType = "text/html; charset=utf-8";
        return 200;
    }

    // ----- the page -----

    /** Bars scaled to the highest point, a tap handing over that point's JSON, phase lines that updateGraphPhases hides. */
    static String page(Graph graph) {
        double top = 1;
        for (double v : graph.values) top = Math.max(top, v);
        int n = Math.max(1, graph.values.size());
        StringBuilder svg = new StringBuilder("<svg viewBox=\"0 0 100 100\" preserveAspectRatio=\"none\"><g id=\"series0\">");
        for (int i = 0; i < graph.values.size(); i++) {
            double h = 100 * graph.values.get(i) / top;
            svg.append(String.format(Locale.ROOT, "<rect x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" data-clicked=\"%s\"/>",
                    100.0 * i / n, 100 - h, 80.0 / n, h, escape(graph.clicked.get(i).toString())));
        }
        svg.append("</g>");
        for (int p = 0; p < graph.phases.size(); p++) {
            svg.append("<polyline id=\"").append(graph.names.isEmpty() ? "series" + (p + 1) : graph.names.get(p)).append("\" fill=\"none\" points=\"");
            for (int i = 0; i < graph.phases.get(p).size(); i++) {
                svg.append(String.format(Locale.ROOT, "%.2f,%.2f ", 100.0 * i / n, 100 - 100 * graph.phases.get(p).get(i) / top));
            }
            svg.append("\"/>");
        }
        svg.append("</svg>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>body{margin:0}svg{width:100%;height:200px}rect{fill:#2E7D32}polyline{stroke:#C62828;stroke-width:.5}</style>"
                + "</head><body>" + svg
                + "<script id=\"last\" type=\"application/json\">" + graph.last.toString().replace("</", "<\\/") + "</script>"
                + "<script>"
                + "function send(json){if(window.Android)Android.setJSOnClickedEvent(json);}"
                + "document.querySelectorAll('[data-clicked]').forEach(function(e){e.onclick=function(){send(e.getAttribute('data-clicked'));};});"
                + "function updateGraphPhases(){for(var i=0;i<4;i++){var g=document.getElementById('series'+i);"
                + "if(g)g.style.display=arguments[i]?'none':'';}}"
                + "function legendClickHandler(n){var g=document.getElementById(n);if(g)g.style.display=g.style.display?'':'none';}"
                + "send(document.getElementById('last').textContent);"
                + "</script></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ----- periods -----

    /** How many points a period tab shows and how long each is. */
    private static int count(String period) {
        return "day".equals(period) ? 7 : "year".equals(period) ? 3 : 5;
    }

    /** Start of the period of a tab (day, week, month, year) holding a time. */
    private static ZonedDateTime start(String period, ZonedDateTime t) {
        ZonedDateTime day = t.truncatedTo(ChronoUnit.DAYS);
        switch (period) {
            case "week": return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case "month": return day.withDayOfMonth(1);
            case "year": return day.withDayOfYear(1);
            default: return day;
        }
    }

    private static ZonedDateTime plus(String period, ZonedDateTime t, long n) {
        switch (period) {
            case "week": return t.plusWeeks(n);
            case "month": return t.plusMonths(n);
            case "year": return t.plusYears(n);
            default: return t.plusDays(n);
        }
    }

    /**
     * Starts of the periods drawn: the last ones up to now, or those centred on ?date=yyyy-MM-dd as
     * far as now allows; null for an unknown period.
     */
    private static List<ZonedDateTime> starts(Context c, String... periods) {
        if (c.period == null || !List.of(periods).contains(c.period)) return null;
        int n = count(c.period);
        ZonedDateTime current = start(c.period, c.now);
        ZonedDateTime first = plus(c.period, current, 1 - n);
        String date = c.query.get("date");
        if (date != null && !date.isEmpty()) {
            ZonedDateTime centred = plus(c.period, start(c.period, java.time.LocalDate.parse(date).atStartOfDay(c.now.getZone())), -(n / 2));
            if (centred.isBefore(first)) first = centred;
        }
        List<ZonedDateTime> starts = new ArrayList<>();
        for (int i = 0; i < n; i++) starts.add(plus(c.period, first, i));
        return starts;
    }

    private static ZonedDateTime end(Context c, ZonedDateTime start) {
        ZonedDateTime end = plus(c.period, start, 1);
        return end.isAfter(c.now) ? c.now : end;
    }

    // ----- consumption, spending, CO2 -----

    /**
     * graph-query-comparator (kWh, with similar homes when ?comparator=true), -spending (EUR) and
     * -rte-user-impact (CO2): one point a day, week, month or year. A point gives its energy in Wh
     * and, for each tariff in force, energy, bill, price per kWh, colour and code; for CO2, the grams
     * emitted in hours of each of the five grid levels (1: the cleanest fifth of the day's range).
     */
    private static Graph consumption(Context c, boolean co2) {
        List<ZonedDateTime> starts = starts(c, "day", "week", "month", "year");
        if (starts == null) return null;
        JsonObject cluster = "true".equals(c.query.get("comparator")) ? cluster(c) : null;
        JsonArray grid = c.server.state.getAsJsonArray("gridCo2GramsPerKwh");
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement e : grid) {
            min = Math.min(min, e.getAsDouble());
            max = Math.max(max, e.getAsDouble());
        }
        double low = min, range = max - min;
        Graph graph = new Graph();
        JsonObject point = null;
        for (ZonedDateTime start : starts) {
            ZonedDateTime end = end(c, start);
            double[] total = new double[2];
            double[] impacts = new double[5];
            Map<Integer, JsonObject> tariffs = new TreeMap<>();
            c.meter.eachSlot(start, end, (t, hours, wh, pricing, gramsPerKwh) -> {
                total[0] += wh;
                if (cluster != null) total[1] += cluster.getAsJsonArray("hourlyPowerW").get(t.getHour()).getAsDouble() * hours;
                impacts[Math.min(4, (int) (5 * (gramsPerKwh - low) / range))] += wh / 1000.0 * gramsPerKwh;
                int index = pricing == null ? 0 : pricing.get("index").getAsInt();
                JsonObject tariff = tariffs.computeIfAbsent(index, k -> new JsonObject());
                double cost = pricing == null ? c.meter.basicKwhPrice() : pricing.get("cost").getAsDouble();
                tariff.addProperty("index" + index, round((tariff.has("index" + index) ? tariff.get("index" + index).getAsDouble() : 0) + wh));
                tariff.addProperty("bill" + index, round((tariff.has("bill" + index) ? tariff.get("bill" + index).getAsDouble() : 0) + wh / 1000.0 * cost));
                tariff.addProperty("priceindex" + index, cost);
                tariff.addProperty("color" + index, pricing == null ? "#1565C0" : pricing.get("color").getAsString());
                if (pricing != null) tariff.addProperty("code" + index, pricing.get("code").getAsString());
            });
            point = new JsonObject();
            if (co2) {
                point.addProperty("date", start.format(TIME));
                double grams = 0;
                for (int level = 0; level < 5; level++) {
                    point.addProperty("impact" + (level + 1) + "Value", (int) Math.round(impacts[level]));
                    grams += impacts[level];
                }
                graph.add(grams, tap(point));
                continue;
            }
            point.addProperty("time", start.format(TIME));
            point.addProperty("totalConsumption", round(total[0]));
            // The whole period as the meter's profile foresees it.
            point.addProperty("prediction", round(c.meter.energyAndCost(start, plus(c.period, start, 1))[0]));
            point.addProperty("selectedGoal", false);
            JsonObject detail = new JsonObject();
            for (JsonObject tariff : tariffs.values()) RestServerStandIn.copy(tariff, detail);
            point.add("consumption", detail);
            if (cluster != null) {
                JsonObject similar = new JsonObject();
                similar.addProperty("cluster", cluster.get("id").getAsString());
                similar.addProperty("clusterConsumption", round(total[1]));
                point.add("cluster", similar);
            }
            JsonObject tap = tap(point);
            tap.addProperty("dateInTheMiddle", starts.get(starts.size() / 2).toLocalDate().toString());
            graph.add(total[0], tap);
        }
        graph.last.add("lastValue", point);
        if (!co2) graph.last.addProperty("dateInTheMiddle", starts.get(starts.size() / 2).toLocalDate().toString());
        return graph;
    }

    /** The similar homes of a subscription: the seed's housing cluster of its heater type and household size. */
    private static JsonObject cluster(Context c) {
        if (!c.server.state.has("similarHomeProfiles")) return null;
        for (JsonElement e : c.server.state.getAsJsonArray("similarHomeProfiles")) {
            JsonObject cluster = e.getAsJsonObject();
            if (cluster.get("heaterType").getAsString().equals(RestServerStandIn.string(c.subscription, "heaterType"))
                    && c.subscription.has("quantityPeople")
                    && cluster.get("quantityPeople").getAsInt() == c.subscription.get("quantityPeople").getAsInt()) {
                return cluster;
            }
        }
        return null;
    }

    // ----- power -----

    /**
     * graph-query-live: the power in W over the last 10 minutes (live, every 30 s), hour (every
     * minute) or day (every 10 minutes), with the subscribed power and the highest point; a meter
     * with phaseShares (three-phase) gives each phase's part too.
     */
    private static Graph livePower(Context c) {
        int step, points;
        switch (c.period == null ? "" : c.period) {
            case "live": step = 30; points = 20; break;
            case "hour": step = 60; points = 60; break;
            case "day": step = 600; points = 144; break;
            default: return null;
        }
        JsonArray shares = c.subscription.getAsJsonObject("meter").getAsJsonArray("phaseShares");
        int phases = shares == null ? 0 : shares.size();
        Graph graph = new Graph();
        for (int p = 0; p < phases; p++) graph.phases.add(new ArrayList<>());
        double highest = 0;
        for (int i = points - 1; i >= 0; i--) {
            ZonedDateTime t = c.now.minusSeconds((long) step * i).truncatedTo(ChronoUnit.SECONDS);
            double w = Math.round(c.meter.powerAt(t));
            highest = Math.max(highest, w);
            JsonObject point = new JsonObject();
            point.addProperty("x", t.format(TIME));
            point.addProperty("y", w);
            JsonObject tap = tap(point);
            tap.addProperty("psous", subscribedPower(c));
            graph.last = new JsonObject();
            graph.last.add("lastValue", point);
            graph.last.addProperty("psous", subscribedPower(c));
            for (int p = 0; p < phases; p++) {
                double part = Math.round(w * shares.get(p).getAsDouble());
                graph.phases.get(p).add(part);
                tap.addProperty("clickedPhase" + (p + 1) + "Value", part);
                graph.last.addProperty("phase" + (p + 1) + "Value", part);
            }
            graph.add(w, tap);
        }
        for (JsonObject tap : graph.clicked) tap.addProperty("maxValue", highest);
        graph.last.addProperty("maxValue", highest);
        return graph;
    }

    /** graph-query-live-max: the highest power in W of each day of the last week or month, against the subscribed power. */
    private static Graph maxPower(Context c) {
        if (!"week".equals(c.period) && !"month".equals(c.period)) return null;
        ZonedDateTime today = c.now.truncatedTo(ChronoUnit.DAYS);
        int days = "week".equals(c.period) ? 7 : 30;
        Graph graph = new Graph();
        JsonObject point = null;
        for (int i = days - 1; i >= 0; i--) {
            ZonedDateTime day = today.minusDays(i);
            double[] highest = new double[1];
            c.meter.eachSlot(day, day.plusDays(1).isAfter(c.now) ? c.now : day.plusDays(1),
                    (t, hours, wh, pricing, gramsPerKwh) -> highest[0] = Math.max(highest[0], Math.round(wh / hours)));
            point = new JsonObject();
            point.addProperty("x", day.format(TIME));
            point.addProperty("y", highest[0]);
            JsonObject tap = tap(point);
            tap.addProperty("pmax", subscribedPower(c));
            graph.add(highest[0], tap);
        }
        graph.last.add("lastValue", point);
        graph.last.addProperty("pmax", subscribedPower(c));
        return graph;
    }

    // ----- changes and objective -----

    /**
     * graph-query-consumption-change: each day against the same day a week before, each week against
     * the one before, each month against the same month a year before, each year against the one
     * before, over the same elapsed time. A point gives the earlier consumption in Wh and the later
     * one as a percentage of it (none where nothing was measured then), green when lower, red when
     * higher, and whether its period is over.
     */
    private static Graph consumptionChange(Context c) {
        List<ZonedDateTime> starts = starts(c, "day", "week", "month", "year");
        if (starts == null) return null;
        Graph graph = new Graph();
        JsonObject point = null;
        for (ZonedDateTime start : starts) {
            ZonedDateTime end = end(c, start);
            ZonedDateTime oldStart = "day".equals(c.period) ? start.minusWeeks(1)
                    : "month".equals(c.period) ? start.minusYears(1) : plus(c.period, start, -1);
            double now = c.meter.energyAndCost(start, end)[0];
            double before = c.meter.energyAndCost(oldStart, oldStart.plus(Duration.between(start, end)))[0];
            point = new JsonObject();
            point.addProperty("time", start.format(TIME));
            point.addProperty("oldTime", oldStart.format(TIME));
            if (before > 0) {
                point.addProperty("consumption", Math.round(before));
                point.addProperty("consumptionPercentage", Math.round(1000 * now / before) / 10.0);
            }
            point.addProperty("color", before > 0 && now < before - 0.5 ? "#2E7D32" : before > 0 && now > before + 0.5 ? "#C62828" : "#1565C0");
            point.addProperty("isCompleted", !plus(c.period, start, 1).isAfter(c.now));
            graph.add(now, tap(point));
        }
        graph.last.add("lastValue", point);
        return graph;
    }

    /** graph-query-objective: the consumption in Wh the meter's profile foresees for each of the last weeks, months or years. */
    private static Graph objective(Context c) {
        List<ZonedDateTime> starts = starts(c, "week", "month", "year");
        if (starts == null) return null;
        Graph graph = new Graph();
        JsonObject point = null;
        for (ZonedDateTime start : starts) {
            double prediction = round(c.meter.energyAndCost(start, plus(c.period, start, 1))[0]);
            point = new JsonObject();
            point.addProperty("time", start.format(TIME));
            point.addProperty("prediction", prediction);
            graph.add(prediction, tap(point));
        }
        graph.last.add("lastValue", point);
        return graph;
    }

    // ----- usage decomposition -----

    /**
     * graph-query-usages-spending (key totalPrice, EUR) and -consumption (energyConsumedTotal, Wh):
     * for "yesterday" the day's usage periods one by one (as consumptionPeriod gives them); for week,
     * month and year each of the last 7 or 30 days or 12 months up to yesterday, its time in seconds
     * and the value of each usage period summed over its days.
     */
    private static Graph usages(Context c, String key) {
        Graph graph = new Graph();
        JsonObject point = null;
        if ("yesterday".equals(c.period)) {
            for (JsonElement e : c.meter.usageBreakdown(c.now).getAsJsonArray("periods")) {
                point = e.getAsJsonObject();
                graph.add(point.get(key).getAsDouble(), tap(point));
            }
            graph.last.add("lastValue", point);
            return graph;
        }
        boolean year = "year".equals(c.period);
        int n = "week".equals(c.period) ? 7 : "month".equals(c.period) ? 30 : year ? 12 : 0;
        if (n == 0) return null;
        ZonedDateTime today = c.now.truncatedTo(ChronoUnit.DAYS);
        for (int i = n; i > 0; i--) {
            ZonedDateTime start = year ? today.withDayOfMonth(1).minusMonths(i - 1) : today.minusDays(i);
            ZonedDateTime end = year ? start.plusMonths(1) : start.plusDays(1);
            Map<String, JsonObject> byType = new LinkedHashMap<>();
            double total = 0;
            for (ZonedDateTime day = start; day.isBefore(end) && day.isBefore(today); day = day.plusDays(1)) {
                for (JsonElement e : c.meter.usageBreakdown(day.plusDays(1)).getAsJsonArray("periods")) {
                    JsonObject period = e.getAsJsonObject();
                    JsonObject type = byType.computeIfAbsent(period.get("name").getAsString(), name -> {
                        JsonObject first = new JsonObject();
                        first.addProperty("name", name);
                        first.addProperty("value", 0.0);
                        first.addProperty("periodColor", period.get("periodColor").getAsString());
                        return first;
                    });
                    type.addProperty("value", round(type.get("value").getAsDouble() + period.get(key).getAsDouble()));
                    total += period.get(key).getAsDouble();
                }
            }
            point = new JsonObject();
            point.addProperty("time", start.toEpochSecond());
            JsonArray periods = new JsonArray();
            byType.values().forEach(periods::add);
            point.add("periods", periods);
            graph.add(total, tap(point));
        }
        graph.last.add("lastValue", point);
        return graph;
    }

    // ----- the grid -----

    /**
     * graph-co2-emission: the grid's CO2 intensity in g/kWh for each hour of today and its level, 1
     * (the cleanest hour of the day) to 10 (the dirtiest); the current hour is handed on load.
     */
    private static Graph co2Emission(Context c) {
        JsonArray grid = c.server.state.getAsJsonArray("gridCo2GramsPerKwh");
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement e : grid) {
            min = Math.min(min, e.getAsDouble());
            max = Math.max(max, e.getAsDouble());
        }
        ZonedDateTime today = c.now.truncatedTo(ChronoUnit.DAYS);
        Graph graph = new Graph();
        for (int h = 0; h < 24; h++) {
            double grams = grid.get(h).getAsDouble();
            JsonObject point = new JsonObject();
            point.addProperty("x", today.plusHours(h).format(TIME));
            point.addProperty("y", grams);
            point.addProperty("level", 1 + Math.round(9 * (grams - min) / (max - min)));
            graph.add(grams, tap(point));
            if (h == c.now.getHour()) graph.last.add("lastValue", point);
        }
        return graph;
    }

    /**
     * graph-query-rte-production (/{uid}/..., no subscription): the country's production in MW of
     * each source (the seed's gridProductionMW, hour by hour) for each hour of today so far, or its
     * mean over each of the last 7 or 30 days or 12 months, up to now; a bar is the total, each
     * source a line.
     */
    private static Graph production(Context c) {
        ChronoUnit unit;
        int n;
        switch (c.period == null ? "" : c.period) {
            case "day": unit = ChronoUnit.HOURS; n = c.now.getHour() + 1; break;
            case "week": unit = ChronoUnit.DAYS; n = 7; break;
            case "month": unit = ChronoUnit.DAYS; n = 30; break;
            case "year": unit = ChronoUnit.MONTHS; n = 12; break;
            default: return null;
        }
        JsonObject mix = c.server.state.getAsJsonObject("gridProductionMW");
        ZonedDateTime today = c.now.truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime first = unit == ChronoUnit.HOURS ? today
                : unit == ChronoUnit.MONTHS ? today.withDayOfMonth(1).minusMonths(n - 1) : today.minusDays(n - 1);
        Graph graph = new Graph();
        for (String source : SOURCES) {
            graph.names.add(source);
            graph.phases.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            ZonedDateTime start = first.plus(i, unit);
            ZonedDateTime end = start.plus(1, unit).isAfter(c.now) ? c.now : start.plus(1, unit);
            JsonObject point = new JsonObject();
            point.addProperty("x", start.format(TIME));
            double total = 0;
            for (int s = 0; s < SOURCES.length; s++) {
                double sum = 0;
                int hours = 0;
                for (ZonedDateTime t = start; t.isBefore(end); t = t.plusHours(1), hours++) {
                    sum += mix.getAsJsonArray(SOURCES[s]).get(t.getHour()).getAsDouble();
                }
                long mw = hours == 0 ? 0 : Math.round(sum / hours);
                point.addProperty(SOURCES[s] + "Value", mw);
                graph.phases.get(s).add((double) mw);
                total += mw;
            }
            graph.add(total, tap(point));
            graph.last = new JsonObject();
            graph.last.add("lastValue", point);
        }
        return graph;
    }

    private static int subscribedPower(Context c) {
        return c.subscription.getAsJsonObject("meter").get("subscribedPowerVA").getAsInt();
    }

    /** The JSON a tap on a point hands over. */
    private static JsonObject tap(JsonObject point) {
        JsonObject tap = new JsonObject();
        tap.add("clickedValue", point);
        return tap;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
