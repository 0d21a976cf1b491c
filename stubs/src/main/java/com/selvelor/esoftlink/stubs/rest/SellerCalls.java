/*
 * Stand-in for the app's REST server, which can't be had here: the home seller's calls. A home seller
 * (type_of_user home_seller_fr) registers a customer in the customer's home: POST user/registration
 * {email, prm, rssi} creates the customer's account and a new contract (the seed's "newSubscription"
 * defaults, with the meter's PRM and the Wi-Fi signal measured there) and opens a session for that
 * customer, whose cookie the app keeps as the customer's token beside the seller's own.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SellerCalls implements RestServerStandIn.Area {

    /** Error codes the app reads: the e-mail or the PRM already belongs to an account. */
    private static final int EMAIL_CONFLICT = 7, PRM_CONFLICT = 5;

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        if (call.is("POST", "user", "registration")
                && "home_seller_fr".equals(RestServerStandIn.string(call.account, "type_of_user"))) {
            return registerCustomer(server, call, reply);
        }
        return 0;
    }

    private int registerCustomer(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        String email = RestServerStandIn.string(call.body, "email");
        String prm = RestServerStandIn.string(call.body, "prm");
        if (email == null || prm == null || !email.contains("@") || !prm.matches("\\d{14}")) {
            return RestServerStandIn.fail(reply, 400, "status", "Invalid parameters");
        }
        JsonArray accounts = server.state.getAsJsonArray("accounts");
        JsonArray errors = new JsonArray();
        int lastAccountId = 0, lastSubscriptionId = 0, lastProbeId = 0;
        for (JsonElement e : accounts) {
            JsonObject account = e.getAsJsonObject();
            lastAccountId = Math.max(lastAccountId, account.get("id").getAsInt());
            if (account.get("email").getAsString().equalsIgnoreCase(email)) errors.add(error(EMAIL_CONFLICT, "Email already used"));
            for (JsonElement s : account.getAsJsonArray("subscriptions")) {
                JsonObject subscription = s.getAsJsonObject();
                lastSubscriptionId = Math.max(lastSubscriptionId, subscription.get("id").getAsInt());
                JsonObject probe = subscription.getAsJsonObject("probe");
                lastProbeId = Math.max(lastProbeId, probe.get("id").getAsInt());
                if (prm.equals(RestServerStandIn.string(probe, "prm"))) errors.add(error(PRM_CONFLICT, "PRM already used"));
            }
        }
        if (!errors.isEmpty()) {
            // the app reads a list of errors
            call.raw = errors.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            call.contentType = "application/json; charset=utf-8";
            return 409;
        }

        int accountId = lastAccountId + 1, subscriptionId = lastSubscriptionId + 1;
        JsonObject subscription = server.state.getAsJsonObject("newSubscription").deepCopy();
        subscription.addProperty("id", subscriptionId);
        subscription.addProperty("reference", String.format("11%08d", subscriptionId));
        subscription.addProperty("customerId", String.format("C%07d", subscriptionId));
        JsonObject probe = subscription.getAsJsonObject("probe");
        probe.addProperty("id", lastProbeId + 1);
        probe.addProperty("prm", prm);
        probe.addProperty("rssi", call.body.get("rssi").getAsInt());

        JsonObject customer = new JsonObject();
        customer.addProperty("id", accountId);
        customer.addProperty("email", email);
        // Until the customer sets one, no password signs in: the seller's session for them is the way in.
        customer.addProperty("password", "");
        customer.addProperty("type_of_user", "non_tde_user_fr");
        customer.addProperty("customerId", String.format("C%07d", accountId));
        customer.addProperty("emailNotification", email);
        customer.addProperty("userName", email);
        customer.addProperty("is_email_verified", false);
        customer.addProperty("is_gcu_validated", true);
        customer.addProperty("need_to_update_password", true);
        customer.addProperty("registeredBy", call.account.get("id").getAsInt());
        JsonArray subscriptions = new JsonArray();
        subscriptions.add(subscription);
        customer.add("subscriptions", subscriptions);
        accounts.add(customer);

        server.openSession(call, customer);
        reply.addProperty("reference", subscription.get("reference").getAsString());
        reply.addProperty("user_id", accountId);
        return 201;
    }

    private static JsonObject error(int code, String status) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("status", status);
        return error;
    }
}
