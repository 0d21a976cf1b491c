/*
 * The REST stand-in's calls of the Atome installation (Bluetooth pairing, Wi-Fi setup, data
 * download): the ERL state of a subscription's key (0 not connected, 1 pending, 2 online), the
 * decryption of the PRM and CID that the key sealed (stubs.atome.FactorySeal), the sealing of the
 * Wi-Fi credentials for the key, and the reports the app sends (Wi-Fi scan, diagnostic, the key's
 * error codes). The state turns 2 only when the key itself comes online (RestServerStandIn.keyOnline).
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvelor.esoftlink.stubs.atome.FactorySeal;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

final class InstallationCalls implements RestServerStandIn.Area {

    /** What the app reported, per subscription reference: scanResult, diagnosticResult, sendNotifStatus. */
    final Map<String, JsonArray> reports = new HashMap<>();

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        boolean erl = call.is("GET", "probe", "*", "*", "setting", "*");
        boolean sub = call.path.length == 4 && call.path[0].equals("subscription") && call.method.equals("POST");
        if (!erl && !sub) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        int state = subscription.has("erlState") ? subscription.get("erlState").getAsInt() : 0;
        switch (erl ? call.path[4] : call.path[3]) {
            case "erlState":
                break;
            case "erlStatePending":
                if (state < 2) state = 1;
                break;
            case "resetErlState":
                state = 0;
                break;
            case "decryptprm.json":
                return decryptPrm(server, call, subscription, reply);
            case "decryptcid.json":
                return decryptCid(server, call, subscription, reply);
            case "encryptConnection.json":
                return encryptConnection(call, reply);
            case "scanResult":
            case "diagnosticResult":
            case "sendNotifStatus.json":
                JsonObject report = call.body.deepCopy();
                report.addProperty("call", call.path[3]);
                reports.computeIfAbsent(subscription.get("reference").getAsString(), r -> new JsonArray()).add(report);
                if (call.path[3].equals("sendNotifStatus.json")) reply.addProperty("errorAdded", true);
                return 200;
            default:
                return erl ? RestServerStandIn.fail(reply, 404, "error", "Unknown call") : 0;
        }
        subscription.addProperty("erlState", state);
        reply.addProperty("erlState", state);
        return 200;
    }

    /**
     * POST subscription/{uid}/{ref}/decryptprm.json {prmEncrypted}: the delivery point the key read.
     * {isCorrect} when it is the subscription's; else prmStatus 10 unreadable, 2 the subscription's
     * own PRM is malformed, 4 the meter gave a malformed one, 3 another subscription of the account
     * (referenceToUse), 6 another account's meter, 1 a meter nobody holds.
     */
    private int decryptPrm(RestServerStandIn server, RestServerStandIn.Call call, JsonObject subscription, JsonObject reply) {
        String prm = open(RestServerStandIn.string(call.body, "prmEncrypted"));
        String own = subscription.getAsJsonObject("probe").get("prm").getAsString();
        int status;
        if (prm == null) status = 10;
        else if (!own.matches("\\d{14}")) status = 2;
        else if (!prm.matches("\\d{14}")) status = 4;
        else if (prm.equals(own)) status = 0;
        else {
            status = 1;
            for (JsonElement a : server.state.getAsJsonArray("accounts")) {
                for (JsonElement s : a.getAsJsonObject().getAsJsonArray("subscriptions")) {
                    JsonObject other = s.getAsJsonObject();
                    if (other.has("probe") && prm.equals(RestServerStandIn.string(other.getAsJsonObject("probe"), "prm"))) {
                        status = a == call.account ? 3 : 6;
                        if (status == 3) reply.addProperty("referenceToUse", other.get("reference").getAsString());
                    }
                }
            }
        }
        reply.addProperty("isCorrect", status == 0);
        if (status != 0) reply.addProperty("prmStatus", status);
        return 200;
    }

    /**
     * POST subscription/{uid}/{ref}/decryptcid.json {cidEncrypted}: the key's identifier. cidStatus 1
     * the subscription's key, 5 a new key taken for a subscription that had none, 4 the key of another
     * subscription of the account, 3 another account's key, 2 unreadable or unknown.
     */
    private int decryptCid(RestServerStandIn server, RestServerStandIn.Call call, JsonObject subscription, JsonObject reply) {
        String cid = open(RestServerStandIn.string(call.body, "cidEncrypted"));
        String own = RestServerStandIn.string(subscription, "serialNumber");
        int status = cid == null ? 2 : cid.equals(own) ? 1 : 0;
        if (status == 0) {
            for (JsonElement a : server.state.getAsJsonArray("accounts")) {
                for (JsonElement s : a.getAsJsonObject().getAsJsonArray("subscriptions")) {
                    if (cid.equals(RestServerStandIn.string(s.getAsJsonObject(), "serialNumber"))) {
                        status = a == call.account ? 4 : 3;
                    }
                }
            }
        }
        if (status == 0 && own == null) {
            subscription.addProperty("serialNumber", cid);
            status = 5;
        }
        reply.addProperty("cidStatus", status == 0 ? 2 : status);
        return 200;
    }

    /** POST subscription/{uid}/{ref}/encryptConnection.json {ssid, password}: both sealed for the key, as hex. */
    private int encryptConnection(RestServerStandIn.Call call, JsonObject reply) {
        String ssid = RestServerStandIn.string(call.body, "ssid");
        String password = RestServerStandIn.string(call.body, "password");
        if (ssid == null || password == null) return RestServerStandIn.fail(reply, 400, "error", "Missing parameters");
        reply.addProperty("ssid", hex(FactorySeal.seal(ssid.getBytes(StandardCharsets.UTF_8))));
        reply.addProperty("password", hex(FactorySeal.seal(password.getBytes(StandardCharsets.UTF_8))));
        return 200;
    }

    /** The key whose identifier is cid reached the server: its subscription's key is online and paired. */
    static void keyOnline(RestServerStandIn server, String cid) {
        for (JsonElement a : server.state.getAsJsonArray("accounts")) {
            for (JsonElement s : a.getAsJsonObject().getAsJsonArray("subscriptions")) {
                JsonObject subscription = s.getAsJsonObject();
                if (cid.equals(RestServerStandIn.string(subscription, "serialNumber"))) {
                    subscription.addProperty("erlState", 2);
                    subscription.addProperty("erlPaired", true);
                    subscription.addProperty("pairingDate", ZonedDateTime.now(server.zone)
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
                }
            }
        }
    }

    private static String open(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] plain = FactorySeal.open(bytes);
        return plain == null ? null : new String(plain, StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
