/*
 * Calls of the app's alerts and push area on the REST stand-in (see RestServerStandIn): each
 * subscription's alert preferences (switches and thresholds, from the seed's defaultAlertPreferences
 * until the user changes them) and the push switch of each phone's push token. The alert list, its
 * unread count, marking read and the token upload are core calls of RestServerStandIn.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonObject;

import java.util.Map;

final class AlertCalls implements RestServerStandIn.Area {

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        if (!call.is("GET", "user", "*", "notification", "*")) return 0;
        String action = call.path[3];
        if (!action.equals("preferences.json") && !action.equals("pushsettings.json") && !action.equals("activate.json")) return 0;
        JsonObject subscription = RestServerStandIn.subscriptionByReference(call.account, call.path[1]);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        switch (action) {
            case "preferences.json":
                return preferences(server, call, subscription, reply);
            case "pushsettings.json":
                reply.addProperty("alertsEnabled", pushEnabled(subscription, call.query.get("token")));
                return 200;
            default:
                return activate(call, subscription, reply);
        }
    }

    /**
     * GET user/{reference}/notification/preferences.json?mobileId=: the preferences; with any other
     * query parameter (the app's update) it first stores those values, numbers and true/false as such.
     */
    private static int preferences(RestServerStandIn server, RestServerStandIn.Call call, JsonObject subscription, JsonObject reply) {
        if (!subscription.has("alertPreferences")) {
            JsonObject preferences = server.state.getAsJsonObject("defaultAlertPreferences").deepCopy();
            preferences.add("id", subscription.get("id"));
            subscription.add("alertPreferences", preferences);
        }
        JsonObject preferences = subscription.getAsJsonObject("alertPreferences");
        for (Map.Entry<String, String> parameter : call.query.entrySet()) {
            String key = parameter.getKey();
            String value = parameter.getValue();
            if (key.equals("mobileId") || key.equals("id") || !preferences.has(key)) continue;
            if (value.equals("true") || value.equals("false")) {
                preferences.addProperty(key, Boolean.parseBoolean(value));
            } else {
                try {
                    preferences.addProperty(key, Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    return RestServerStandIn.fail(reply, 400, "error", "Bad value for " + key);
                }
            }
        }
        RestServerStandIn.copy(preferences, reply);
        return 200;
    }

    /** Push is on for a token the phone uploaded (token.json) until it is switched off. */
    private static boolean pushEnabled(JsonObject subscription, String token) {
        JsonObject switches = subscription.getAsJsonObject("pushSwitches");
        if (switches != null && token != null && switches.has(token)) return switches.get(token).getAsBoolean();
        JsonObject tokens = subscription.getAsJsonObject("pushTokens");
        return tokens != null && token != null && tokens.entrySet().stream().anyMatch(e -> e.getValue().getAsString().equals(token));
    }

    /** GET user/{reference}/notification/activate.json?alerts=true|false&token=&mobileId=: switches push of that token. */
    private static int activate(RestServerStandIn.Call call, JsonObject subscription, JsonObject reply) {
        String token = call.query.get("token");
        String alerts = call.query.get("alerts");
        if (token == null || token.isEmpty() || token.equals("null") || !("true".equals(alerts) || "false".equals(alerts))) {
            return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
        }
        if (!subscription.has("pushSwitches")) subscription.add("pushSwitches", new JsonObject());
        subscription.getAsJsonObject("pushSwitches").addProperty(token, Boolean.parseBoolean(alerts));
        reply.addProperty("alertsEnabled", Boolean.parseBoolean(alerts));
        return 200;
    }
}
