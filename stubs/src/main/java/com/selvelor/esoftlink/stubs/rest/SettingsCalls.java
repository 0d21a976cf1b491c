/*
 * Calls of the settings, help and tutorial screens, served by the REST stand-in from its state: the
 * GDPR data extract and its status, the app rating and the start of an installation (the Atome's
 * Wi-Fi (ERL) state and its reset are InstallationCalls').
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class SettingsCalls implements RestServerStandIn.Area {

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        if (call.is("POST", "user", "gdpr", "data")) {
            // a request waits to be handled until the extract is sent
            call.account.addProperty("gdprExtract", "TODO");
            reply.addProperty("gdprExtract", "TODO");
            return 200;
        }
        if (call.is("GET", "user", "gdpr", "status")) {
            // the status is a bare JSON string: TODO, IN_PROGRESS, or NONE when nothing was asked
            String status = RestServerStandIn.string(call.account, "gdprExtract");
            call.raw = ("\"" + (status == null ? "NONE" : status) + "\"").getBytes(StandardCharsets.UTF_8);
            call.contentType = "application/json; charset=utf-8";
            return 200;
        }
        if (call.is("GET", "subscription", "*", "rating.json")) return rating(call, reply);
        if (call.is("POST", "subscription", "*", "*", "installation", "start")) {
            JsonObject subscription = server.subscription(call);
            if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
            String status = RestServerStandIn.string(call.body, "status");
            if (status == null) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
            subscription.addProperty("installationStatus", status);
            reply.addProperty("status", status);
            return 200;
        }
        return 0;
    }

    /** subscription/{uid}/rating.json?mobileOS=&rating=: the account's rating of the app, 0 to 5 stars. */
    private static int rating(RestServerStandIn.Call call, JsonObject reply) {
        if (!call.path[1].equals(call.account.get("id").getAsString())) return RestServerStandIn.fail(reply, 403, "error", "Access denied");
        int stars;
        try {
            stars = Integer.parseInt(call.query.getOrDefault("rating", ""));
        } catch (NumberFormatException e) {
            return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
        }
        if (stars < 0 || stars > 5) return RestServerStandIn.fail(reply, 400, "error", "Rating out of range");
        JsonObject rating = new JsonObject();
        rating.addProperty("mobileOS", call.query.get("mobileOS"));
        rating.addProperty("rating", stars);
        if (!call.account.has("ratings")) call.account.add("ratings", new JsonArray());
        call.account.getAsJsonArray("ratings").add(rating);
        reply.add("rating", rating.deepCopy());
        return 200;
    }
}
