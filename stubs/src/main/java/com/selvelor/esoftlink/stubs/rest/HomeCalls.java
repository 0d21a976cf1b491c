/*
 * Stand-in for the app's REST server, which can't be had here: the calls of the home screen's
 * expert mode. The switch's state is kept on the subscription ("expertModeOn"); the expert
 * dashboard's figures (today, yesterday, this month, the grid's CO2 now, the day's forecast) are
 * computed by the subscription's Meter from its state and the clock.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

final class HomeCalls implements RestServerStandIn.Area {

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        boolean status = call.is("POST", "expert", "*", "*", "status");
        if (!status && !call.is("GET", "expert", "*", "*", "home")) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        if (status) {
            // POST expert/{uid}/{reference}/status {expertModeOn, mobileId}
            if (!call.body.has("expertModeOn")) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
            subscription.add("expertModeOn", call.body.get("expertModeOn"));
            reply.add("expertModeOn", call.body.get("expertModeOn"));
            return 200;
        }
        // GET expert/{uid}/{reference}/home: ExpertMode
        Meter meter = server.meter(subscription);
        ZonedDateTime now = ZonedDateTime.now(server.zone);
        ZonedDateTime today = now.truncatedTo(ChronoUnit.DAYS);
        double[] day = meter.energyAndCost(today, now);
        reply.add("currentDay", period(day));
        reply.add("pastDay", period(meter.energyAndCost(today.minusDays(1), today)));
        reply.add("currentMonth", period(meter.energyAndCost(today.withDayOfMonth(1), now)));
        // the grid's CO2 intensity this hour in g/kWh, and its level, 1 (cleanest hour of the day) to 10 (dirtiest)
        JsonArray grid = server.state.getAsJsonArray("gridCo2GramsPerKwh");
        reply.addProperty("envImpact", Math.round(grid.get(now.getHour()).getAsDouble()));
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement e : grid) {
            min = Math.min(min, e.getAsDouble());
            max = Math.max(max, e.getAsDouble());
        }
        reply.addProperty("envImpactLevel", 1 + Math.round(9 * (grid.get(now.getHour()).getAsDouble() - min) / (max - min)));
        reply.addProperty("predictedConsumption", Math.round(meter.energyAndCost(today, today.plusDays(1))[0]));
        return 200;
    }

    /** A PeriodDescription: energy in Wh, cost in euros, CO2 in g. */
    private static JsonObject period(double[] used) {
        JsonObject period = new JsonObject();
        period.addProperty("consumption", Math.round(used[0]));
        period.addProperty("price", Math.round(used[1] * 100) / 100.0);
        period.addProperty("co2", Math.round(used[2]));
        return period;
    }
}
