/*
 * The REST stand-in's eligibility calls: terms acceptance, the Wi-Fi level threshold, and what the
 * eligibility screens and workers report for a subscription (results, phases, meter type, the meter
 * picture and the scanned serial number). Each report is kept on the subscription under
 * "eligibilityReports"; a result also becomes the subscription's last eligibility result, as the
 * app reads it at the next sign-in.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

public final class EligibilityCalls implements RestServerStandIn.Area {

    /** A copy of what the server holds for an account, its subscriptions and their reports included. */
    public static JsonObject account(RestServerStandIn server, String email) {
        synchronized (server) {
            for (com.google.gson.JsonElement e : server.state.getAsJsonArray("accounts")) {
                if (e.getAsJsonObject().get("email").getAsString().equals(email)) return e.getAsJsonObject().deepCopy();
            }
            return null;
        }
    }

    @Override
    public int open(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        // GET version/wififorceminvalue: the least Wi-Fi level (0 to 9) that lets the Atome work.
        if (call.is("GET", "version", "wififorceminvalue")) {
            reply.addProperty("WifiMinValue", server.state.get("eligibilityWifiMinValue").getAsInt());
            return 200;
        }
        return 0;
    }

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        // POST user/{id}/gcuAcceptation {type, validationDate}: the terms are accepted.
        if (call.is("POST", "user", "*", "gcuAcceptation")) {
            if (!call.path[1].equals(call.account.get("id").getAsString())) return RestServerStandIn.fail(reply, 403, "error", "Access denied");
            if (RestServerStandIn.string(call.body, "validationDate") == null) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
            call.account.addProperty("is_gcu_validated", true);
            call.account.addProperty("gcuValidationDate", RestServerStandIn.string(call.body, "validationDate"));
            return 200;
        }
        if (call.path.length != 5 || !call.path[0].equals("subscription") || !call.path[3].equals("eligibility")) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        if (!subscription.has("eligibilityReports")) subscription.add("eligibilityReports", new JsonObject());
        JsonObject reports = subscription.getAsJsonObject("eligibilityReports");
        String now = ZonedDateTime.now(server.zone).format(Meter.DATE);
        switch (call.method + " " + call.path[4]) {
            case "POST results.json": {
                // {jsonResult: EligibilityResult}; the app wants the JSON string "OK".
                JsonObject result = call.body.getAsJsonObject("jsonResult");
                if (result == null || RestServerStandIn.string(result, "userCaseCode") == null) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
                if (!subscription.has("eligibilityResults")) subscription.add("eligibilityResults", new JsonArray());
                JsonArray results = subscription.getAsJsonArray("eligibilityResults");
                JsonObject stored = result.deepCopy();
                stored.addProperty("id", results.size() + 1);
                stored.addProperty("createdAt", now);
                results.add(stored);
                subscription.addProperty("lastEligibilityResult", result.get("userCaseCode").getAsString());
                add(reports, "results", stored.deepCopy());
                call.raw = "\"OK\"".getBytes(StandardCharsets.UTF_8);
                call.contentType = "application/json; charset=utf-8";
                return 200;
            }
            case "POST status": {
                // {eligibilityPhase}: the step the user has reached.
                String phase = RestServerStandIn.string(call.body, "eligibilityPhase");
                if (phase == null) return RestServerStandIn.fail(reply, 400, "status", "error");
                add(reports, "phases", new com.google.gson.JsonPrimitive(phase));
                reply.addProperty("status", "success");
                return 200;
            }
            case "POST updateMeterType.json": {
                // {meterType}: 1 single-phase, 2 three-phase (3 kept as sent), 0 unknown.
                if (!call.body.has("meterType")) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
                int type = call.body.get("meterType").getAsInt();
                reports.addProperty("meterType", type);
                if (type > 0) subscription.getAsJsonObject("probe").addProperty("meterType", type);
                reply.addProperty("meterType", type);
                return 200;
            }
            case "POST scannedSerialNumber": {
                // {serialNumber}: the 14 digits read on the meter.
                String serialNumber = RestServerStandIn.string(call.body, "serialNumber");
                if (serialNumber == null || !serialNumber.matches("[0-9]{14}")) return RestServerStandIn.fail(reply, 400, "error", "Invalid serial number");
                reports.addProperty("scannedSerialNumber", serialNumber);
                reply.addProperty("serialNumber", serialNumber);
                return 200;
            }
            case "POST meterPicture.json":
                return picture(call, reports, now, reply);
            default:
                return RestServerStandIn.fail(reply, 404, "error", "Unknown call");
        }
    }

    /** Multipart form with the JPEG under "fileToUpload": its name and size are kept. */
    private static int picture(RestServerStandIn.Call call, JsonObject reports, String now, JsonObject reply) {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return RestServerStandIn.fail(reply, 400, "error", "Not a multipart form");
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String body = new String(call.bodyBytes, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"fileToUpload\"");
        if (part < 0) return RestServerStandIn.fail(reply, 400, "error", "Missing file");
        int nameAt = body.indexOf("filename=\"", part);
        String name = nameAt < 0 ? "" : body.substring(nameAt + 10, body.indexOf('"', nameAt + 10));
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < start) return RestServerStandIn.fail(reply, 400, "error", "Missing file");
        boolean jpeg = end - start > 2 && call.bodyBytes[start] == (byte) 0xFF && call.bodyBytes[start + 1] == (byte) 0xD8;
        if (!jpeg) return RestServerStandIn.fail(reply, 415, "error", "Not a JPEG picture");
        JsonObject picture = new JsonObject();
        picture.addProperty("fileName", name);
        picture.addProperty("bytes", end - start);
        picture.addProperty("receivedAt", now);
        add(reports, "pictures", picture);
        reply.addProperty("fileName", name);
        return 200;
    }

    private static void add(JsonObject reports, String key, com.google.gson.JsonElement value) {
        if (!reports.has(key)) reports.add(key, new JsonArray());
        reports.getAsJsonArray(key).add(value);
    }
}
