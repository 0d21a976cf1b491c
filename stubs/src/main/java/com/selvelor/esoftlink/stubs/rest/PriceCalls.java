/*
 * Stand-in for the app's REST server, which can't be had here: its price side, the signal prices
 * ("special pricing") of a subscription and the survey a user answers about one. The seed gives a
 * subscription's signal prices as a schedule under "specialPrices" (day counted from today, hours in
 * the seed's time zone, type 0 low or 1 high, price in euros per kWh); the sign-in reply carries them
 * dated under "specialPricingList", each announced from the day before it starts. Survey answers are
 * kept per signal price under "signalPriceSurveys"; a second answer is refused.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class PriceCalls implements RestServerStandIn.Area {

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        if (!call.is("POST", "subscription", "*", "*", "specialPrice", "survey")) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        String id = RestServerStandIn.string(call.body, "specialPricingId");
        if (id == null || signalPrice(subscription, id) == null) {
            return RestServerStandIn.fail(reply, 404, "error", "Unknown signal price");
        }
        if (!subscription.has("signalPriceSurveys")) subscription.add("signalPriceSurveys", new JsonObject());
        JsonObject surveys = subscription.getAsJsonObject("signalPriceSurveys");
        if (surveys.has(id)) return RestServerStandIn.fail(reply, 409, "error", "Survey already answered");
        JsonObject answer = new JsonObject();
        answer.add("userHasChangedConsumptionHabits", call.body.get("userHasChangedConsumptionHabits"));
        answer.add("changedConsumptionHabitsImpactedDevicesList", call.body.get("changedConsumptionHabitsImpactedDevicesList"));
        surveys.add(id, answer);
        RestServerStandIn.copy(answer, reply);
        reply.addProperty("specialPricingId", Integer.parseInt(id));
        return 201;
    }

    private static JsonObject signalPrice(JsonObject subscription, String id) {
        if (!subscription.has("specialPrices")) return null;
        for (JsonElement e : subscription.getAsJsonArray("specialPrices")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The subscription's signal prices, dated from today, into its sign-in reply (and not the schedule). */
    static void signalPrices(JsonObject subscription, JsonObject reply, ZoneId zone) {
        reply.remove("specialPrices");
        reply.remove("signalPriceSurveys");
        if (!subscription.has("specialPrices")) return;
        LocalDate today = LocalDate.now(zone);
        JsonArray list = new JsonArray();
        for (JsonElement e : subscription.getAsJsonArray("specialPrices")) {
            JsonObject planned = e.getAsJsonObject();
            ZonedDateTime start = today.plusDays(planned.get("day").getAsInt())
                    .atTime(LocalTime.parse(planned.get("from").getAsString())).atZone(zone);
            ZonedDateTime end = start.with(LocalTime.parse(planned.get("to").getAsString()));
            // an end at or before the start is on the next day (e.g. 00:00)
            if (!end.isAfter(start)) end = end.plusDays(1);
            JsonObject signalPrice = new JsonObject();
            signalPrice.add("id", planned.get("id"));
            signalPrice.add("price", planned.get("price"));
            signalPrice.add("type", planned.get("type"));
            signalPrice.addProperty("startDate", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            signalPrice.addProperty("endDate", end.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            signalPrice.addProperty("alert", start.minusDays(1).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            list.add(signalPrice);
        }
        reply.add("specialPricingList", list);
    }
}
