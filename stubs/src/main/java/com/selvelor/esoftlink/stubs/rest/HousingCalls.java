/*
 * Stand-in for the app's REST server, which can't be had here: its housing comparator and housing
 * questionnaire calls. A subscription keeps its questionnaire answers (heaterType, quantityPeople,
 * waterHeating and the probe's housing fields); the seed's "housingClusters" are groups of similar
 * homes (house type, heating, people) with each home's yearly consumption in kWh and area. The
 * comparison sets the subscription's own consumption over the last day, week, month and year (from its
 * meter) against the mean of the cluster its answers fall in, for the same length of time; a period
 * without a cluster, or begun before the key's pairing, gets the error form (an array with the reason).
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

final class HousingCalls implements RestServerStandIn.Area {

    /** The date form of the comparator's replies. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        boolean comparator = call.is("GET", "probe", "*", "*", "housing", "comparator");
        boolean cluster = call.is("GET", "probe", "*", "*", "v2", "housing", "comparator", "cluster", "*");
        boolean register = call.is("POST", "probe", "*", "*", "register.json");
        if (!comparator && !cluster && !register) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        if (register) {
            // the answers the questionnaire sends: the subscription's, and the probe's housing fields
            for (String key : new String[] {"heaterType", "quantityPeople", "waterHeating", "wizardPassed"}) {
                if (call.body.has(key)) subscription.add(key, call.body.get(key));
            }
            JsonObject probe = call.body.getAsJsonObject("probe");
            if (probe != null) {
                for (Map.Entry<String, JsonElement> field : probe.entrySet()) {
                    if (!field.getKey().equals("id")) subscription.getAsJsonObject("probe").add(field.getKey(), field.getValue());
                }
            }
            // answered: the questionnaire is passed unless the app says otherwise
            if (!call.body.has("wizardPassed")) subscription.addProperty("wizardPassed", true);
            subscription.addProperty("wizardUpToDate", true);
            RestServerStandIn.copyPublic(subscription, reply);
            return 200;
        }
        if (cluster) {
            JsonObject found = null;
            for (JsonElement e : server.state.getAsJsonArray("housingClusters")) {
                if (e.getAsJsonObject().get("cluster").getAsString().equals(call.path[7])) found = e.getAsJsonObject();
            }
            if (found == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown cluster");
            RestServerStandIn.copy(found, reply);
            reply.remove("homes");
            reply.addProperty("clusterSize", found.getAsJsonArray("homes").size());
            return 200;
        }
        JsonObject similar = clusterOf(server, subscription);
        ZonedDateTime today = ZonedDateTime.now(server.zone).truncatedTo(ChronoUnit.DAYS);
        Meter meter = server.meter(subscription);
        reply.add("lastDay", period(meter, similar, subscription, today.minusDays(1), today));
        reply.add("lastWeek", period(meter, similar, subscription, today.minusWeeks(1), today));
        reply.add("lastMonth", period(meter, similar, subscription, today.minusMonths(1), today));
        reply.add("lastYear", period(meter, similar, subscription, today.minusYears(1), today));
        return 200;
    }

    /** The cluster of homes like the subscription's: same heating and number of people. */
    private static JsonObject clusterOf(RestServerStandIn server, JsonObject subscription) {
        String heater = RestServerStandIn.string(subscription, "heaterType");
        String people = RestServerStandIn.string(subscription, "quantityPeople");
        for (JsonElement e : server.state.getAsJsonArray("housingClusters")) {
            JsonObject cluster = e.getAsJsonObject();
            if (cluster.get("heatingType").getAsString().equalsIgnoreCase(heater)
                    && cluster.get("inhabitants").getAsString().equals(people)) return cluster;
        }
        return null;
    }

    /** One period's comparison, or the app's error form (an array holding the reason). */
    private static JsonElement period(Meter meter, JsonObject cluster, JsonObject subscription, ZonedDateTime from, ZonedDateTime to) {
        // a period that starts before the key measured anything can't be compared
        String paired = RestServerStandIn.string(subscription, "pairingDate");
        String reason = cluster == null ? "No similar homes"
                : paired == null || ZonedDateTime.parse(paired, Meter.DATE).isAfter(from) ? "Not enough measures" : null;
        if (reason != null) {
            JsonArray error = new JsonArray();
            error.add(reason);
            return error;
        }
        double share = ChronoUnit.HOURS.between(from, to) / (365.0 * 24);
        double clusterWh = 0, clusterArea = 0;
        JsonArray homes = cluster.getAsJsonArray("homes");
        for (JsonElement e : homes) {
            clusterWh += e.getAsJsonObject().get("kwhPerYear").getAsDouble() * 1000 * share / homes.size();
            clusterArea += e.getAsJsonObject().get("area").getAsDouble() / homes.size();
        }
        double userWh = meter.energyAndCost(from, to)[0];
        // consumptions in Wh, per square metre in Wh/m2
        JsonObject period = new JsonObject();
        period.addProperty("userConsumption", Math.round(userWh));
        period.addProperty("clusterConsumption", Math.round(clusterWh));
        JsonObject probe = subscription.getAsJsonObject("probe");
        if (probe.has("area")) period.addProperty("userConsumptionSurface", Math.round(userWh / probe.get("area").getAsDouble()));
        period.addProperty("clusterConsumptionSurface", Math.round(clusterWh / clusterArea));
        period.addProperty("clusterSize", homes.size());
        period.addProperty("cluster", cluster.get("cluster").getAsString());
        period.addProperty("startPeriod", from.format(DATE));
        period.addProperty("endPeriod", to.format(DATE));
        return period;
    }
}
