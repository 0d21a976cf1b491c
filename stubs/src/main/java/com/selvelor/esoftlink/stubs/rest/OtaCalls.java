/*
 * Stand-in for the app's REST server, which can't be had here: the Atome key's firmware updates over
 * Bluetooth. The server offers, per hardware version, the firmware of the seed's "atomeFirmwares"
 * (its version and the size of each part); each part's image is made from its version and name, and
 * served sealed for the key (stubs.atome.FactorySeal), the key opening it after the transfer. The
 * sizes and MD5s it gives are computed from those bytes: bytes/hash of the image, bytesEnc/hashEnc
 * of what is served. A forced update is taken for a subscription whose paired key has a newer
 * firmware to get.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvelor.esoftlink.stubs.atome.FactorySeal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;

final class OtaCalls implements RestServerStandIn.Area {

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        // GET firmware/{hardwareVersion}/{version}/{part}.bin: a part's image as served
        if (call.is("GET", "firmware", "*", "*", "*")) {
            JsonObject firmware = firmware(server, Integer.parseInt(call.path[1]), 0);
            String part = call.path[3].replace(".bin", "");
            if (firmware == null || firmware.get("version").getAsInt() != Integer.parseInt(call.path[2])
                    || !firmware.getAsJsonObject("parts").has(part)) return RestServerStandIn.fail(reply, 404, "error", "Unknown firmware");
            call.raw = FactorySeal.seal(image(firmware, part));
            call.contentType = "application/octet-stream";
            return 200;
        }
        boolean force = call.is("GET", "probe", "*", "*", "setting", "force-ble-ota");
        boolean version = call.is("POST", "subscription", "*", "*", "BLEAtomeVersion");
        if (!force && !version) return 0;
        JsonObject subscription = server.subscription(call);
        if (subscription == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown subscription");
        if (force) {
            JsonObject probe = subscription.getAsJsonObject("probe");
            if (RestServerStandIn.string(subscription, "serialNumber") == null || !subscription.get("erlPaired").getAsBoolean()) {
                return RestServerStandIn.fail(reply, 404, "error", "No key to update");
            }
            if (firmware(server, probe.get("hardwareVersion").getAsInt(), probe.get("firmwareVersion").getAsInt()) == null) {
                return RestServerStandIn.fail(reply, 409, "error", "Firmware up to date");
            }
            subscription.addProperty("bleOtaForced", true);
            reply.addProperty("bleOtaForced", true);
            return 200;
        }
        JsonObject firmware = firmware(server, call.body.get("hwVersion").getAsInt(), call.body.get("swVersion").getAsInt());
        if (firmware == null) {
            reply.addProperty("code", 404);
            return RestServerStandIn.fail(reply, 404, "status", "No newer firmware");
        }
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        JsonArray contents = new JsonArray();
        for (Map.Entry<String, JsonElement> part : firmware.getAsJsonObject("parts").entrySet()) {
            byte[] image = image(firmware, part.getKey());
            byte[] served = FactorySeal.seal(image);
            JsonObject content = new JsonObject();
            content.addProperty("part", part.getKey());
            content.addProperty("url", String.format("http://%s/api/firmware/%s/%s/%s.bin", host,
                    firmware.get("hardwareVersion").getAsInt(), firmware.get("version").getAsInt(), part.getKey()));
            content.addProperty("bytes", image.length);
            content.addProperty("bytesEnc", served.length);
            content.addProperty("hash", md5(image));
            content.addProperty("hashEnc", md5(served));
            contents.add(content);
        }
        reply.addProperty("version", firmware.get("version").getAsInt());
        reply.add("contents", contents);
        return 200;
    }

    /** The newest firmware for that hardware, if newer than the version given. */
    private static JsonObject firmware(RestServerStandIn server, int hardwareVersion, int newerThan) {
        JsonObject newest = null;
        for (JsonElement e : server.state.getAsJsonArray("atomeFirmwares")) {
            JsonObject firmware = e.getAsJsonObject();
            if (firmware.get("hardwareVersion").getAsInt() == hardwareVersion && firmware.get("version").getAsInt() > newerThan
                    && (newest == null || firmware.get("version").getAsInt() > newest.get("version").getAsInt())) {
                newest = firmware;
            }
        }
        return newest;
    }

    /** A part's image: its size of bytes, the same for the same version and part. */
    private static byte[] image(JsonObject firmware, String part) {
        byte[] image = new byte[firmware.getAsJsonObject("parts").get(part).getAsInt()];
        new Random(firmware.get("version").getAsLong() * 31 + part.hashCode()).nextBytes(image);
        return image;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
