/*
 * Stand-in for the app's REST server, which can't be had here: the meter detection test. The server
 * lists the household devices a user may switch on and off (the seed's "meterDetectionDevices") and
 * the seconds to wait; the app then sends, per on/off cycle, the windows (NTP seconds) in which the
 * device was on and off. A device is seen when every cycle sent has its on window before its off
 * window and after the previous cycle, enough cycles were made (one for a customer registered by a
 * home seller, three otherwise) and the device can draw its power on the meter at all (its minimum
 * power within the subscribed power). A seen device validates the meter.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class MeterDetectionCalls implements RestServerStandIn.Area {

    /** Seconds the user waits for the meter to see each change. */
    private static final int WAITING_TIME = 5;

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        boolean parameters = call.is("GET", "subscription", "*", "*", "meterDetectionParameters");
        boolean detection = call.is("POST", "subscription", "*", "*", "meterDetection");
        if (!parameters && !detection) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        if (parameters) {
            reply.add("devicesToRecognize", server.state.get("meterDetectionDevices").deepCopy());
            reply.addProperty("waitingTime", WAITING_TIME);
            return 200;
        }
        JsonObject device = null;
        for (JsonElement e : server.state.getAsJsonArray("meterDetectionDevices")) {
            if (call.body.has("deviceToRecognize") && e.getAsJsonObject().get("id").getAsInt() == call.body.get("deviceToRecognize").getAsInt()) {
                device = e.getAsJsonObject();
            }
        }
        if (device == null) return RestServerStandIn.fail(reply, 400, "error", "Unknown device");
        int required = call.account.has("registeredBy") ? 1 : 3;
        boolean detected = cycles(call.body) >= required
                && device.get("minPower").getAsInt() <= subscription.getAsJsonObject("meter").get("subscribedPowerVA").getAsInt();
        if (detected) subscription.getAsJsonObject("probe").addProperty("validated_meter", true);
        subscription.addProperty("meterDetectedDevice", detected ? device.get("id").getAsInt() : 0);
        reply.addProperty("detected", detected);
        return 200;
    }

    /** The complete cycles at the start of the offsets whose windows follow each other; 0 if one is out of order. */
    private static int cycles(JsonObject offsets) {
        long last = 0;
        int count = 0;
        for (int cycle = 1; cycle <= 5; cycle++) {
            String[] keys = {"timeOnStart" + cycle, "timeOnEnd" + cycle, "timeOffStart" + cycle, "timeOffEnd" + cycle};
            if (!offsets.has(keys[0]) || !offsets.has(keys[3])) break;
            for (String key : keys) {
                if (!offsets.has(key)) return 0;
                long time = offsets.get(key).getAsLong();
                // windows are widened by the waiting time on both sides, so neighbours may overlap by that much
                if (time < last - 2L * WAITING_TIME) return 0;
                last = time;
            }
            if (offsets.get(keys[1]).getAsLong() < offsets.get(keys[0]).getAsLong()
                    || offsets.get(keys[3]).getAsLong() < offsets.get(keys[2]).getAsLong()) return 0;
            count++;
        }
        return count;
    }
}
