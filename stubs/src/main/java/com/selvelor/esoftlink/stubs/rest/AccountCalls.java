/*
 * Stand-in for the app's REST server, which can't be had here: the account calls of the account
 * screens and the contract chooser. Profile completion (user/registration, with address proposals
 * from the seed's "addressBook"), e-mail verification (a mail with a link is put in the server's
 * "mails"; following the link verifies the address), password and login change, account deletion,
 * account migration to a customer reference, and the list of the account's subscriptions. They read
 * and change the accounts in the server's state.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AccountCalls implements RestServerStandIn.Area {

    /** The server's password rule: 10 to 30 characters, a lower and an upper case letter, a digit, a special character. */
    private static final Pattern PASSWORD =
            Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^a-zA-Z0-9])\\S{10,30}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern CUSTOMER_REFERENCE = Pattern.compile("^\\d{9}$");
    /** Error codes of a 409 on registration: phone already used (the app also knows 5, PRM, and 7, e-mail). */
    private static final int CONFLICT_PHONE = 8;

    /** The link of the last mail the server sent to that address, as the user's mailbox shows it; null if none. */
    public static String lastLinkSentTo(RestServerStandIn server, String to) {
        synchronized (server) {
            String link = null;
            for (JsonElement e : mails(server)) {
                if (e.getAsJsonObject().get("to").getAsString().equalsIgnoreCase(to)) {
                    link = e.getAsJsonObject().get("link").getAsString();
                }
            }
            return link;
        }
    }

    @Override
    public int open(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        // the link of a verification mail, opened in the user's browser
        if (!call.method.equals("GET") || !call.rawPath.equals("/account/verify")) return 0;
        JsonObject account = null;
        for (JsonElement e : mails(server)) {
            JsonObject mail = e.getAsJsonObject();
            if (mail.get("token").getAsString().equals(call.query.get("token"))) account = accountById(server, mail.get("account").getAsInt());
        }
        if (account == null) return RestServerStandIn.fail(reply, 404, "error", "Unknown or expired link");
        account.addProperty("is_email_verified", true);
        call.raw = "<html><body>Votre adresse e-mail est vérifiée.</body></html>".getBytes(StandardCharsets.UTF_8);
        call.contentType = "text/html; charset=utf-8";
        return 200;
    }

    @Override
    public int route(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        JsonObject account = call.account;
        if (call.is("GET", "user", "getsubscriptions.json")) {
            JsonArray subscriptions = new JsonArray();
            for (JsonElement e : account.getAsJsonArray("subscriptions")) {
                JsonObject subscription = new JsonObject();
                RestServerStandIn.copyPublic(e.getAsJsonObject(), subscription);
                subscriptions.add(subscription);
            }
            reply.add("subscriptions", subscriptions);
            return 200;
        }
        if (call.is("POST", "user", "registration")) {
            // a home seller registers its customers: not a profile of its own
            if (account.get("type_of_user").getAsString().startsWith("home_seller")) return 0;
            return completeProfile(server, call, reply);
        }
        if (call.path.length != 3 || !call.path[0].equals("user")) return 0;
        String action = call.path[2];
        boolean own = call.path[1].equals(account.get("id").getAsString());
        switch (call.method + " " + action) {
            case "GET emailVerificationResend":
            case "GET emailAccountVerificationStatus":
            case "POST updatePassword":
            case "POST updateLogin":
            case "DELETE accountDeletion":
            case "POST accountMigration":
                if (!own) return RestServerStandIn.fail(reply, 403, "error", "Access denied");
                break;
            default:
                return 0;
        }
        switch (action) {
            case "emailVerificationResend":
                String token = UUID.randomUUID().toString();
                JsonObject mail = new JsonObject();
                mail.addProperty("to", account.get("email").getAsString());
                mail.addProperty("account", account.get("id").getAsInt());
                mail.addProperty("token", token);
                mail.addProperty("link", "http://localhost:" + server.port() + "/account/verify?token=" + token);
                // Nothing is delivered to a mailbox: the mail is only appended to the state's
                // mails, where lastLinkSentTo finds its link for a test, unlike a real server,
                // which sends it.
                mails(server).add(mail);
                return 200;
            case "emailAccountVerificationStatus":
                reply.addProperty("code", 0);
                reply.addProperty("status", account.get("is_email_verified").getAsBoolean());
                return 200;
            case "updatePassword":
                String password = RestServerStandIn.string(call.body, "new_password");
                if (password == null || !password.equals(RestServerStandIn.string(call.body, "new_password_confirmation"))
                        || !PASSWORD.matcher(password).matches()) {
                    return RestServerStandIn.fail(reply, 400, "error", "Invalid password");
                }
                account.addProperty("password", password);
                account.addProperty("need_to_update_password", false);
                return 200;
            case "updateLogin":
                String email = RestServerStandIn.string(call.body, "email");
                if (email == null || !EMAIL.matcher(email).matches()) return RestServerStandIn.fail(reply, 400, "error", "Invalid e-mail");
                for (JsonElement e : server.state.getAsJsonArray("accounts")) {
                    if (e != account && e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                        return RestServerStandIn.fail(reply, 409, "error", "E-mail already used");
                    }
                }
                account.addProperty("email", email);
                account.addProperty("userName", email);
                reply.addProperty("email", email);
                return 200;
            case "accountDeletion":
                server.state.getAsJsonArray("accounts").remove(account);
                server.endSessions(account);
                return 200;
            default: // accountMigration
                return migrate(server, call, reply);
        }
    }

    /**
     * POST user/registration {lastname, firstname, phone, address1, address2, zipcode, city, addressIsNotFound}
     * from a signed-in account: its profile and its meters' address. An address that the address book
     * doesn't hold as typed is answered with the book's addresses of that zip code or city to choose
     * from, unless the user says it can't be found there.
     */
    private static int completeProfile(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        JsonObject account = call.account;
        String[] fields = {"lastname", "firstname", "phone", "address1", "zipcode", "city"};
        for (String field : fields) {
            String value = RestServerStandIn.string(call.body, field);
            if (value == null || value.trim().isEmpty()) return RestServerStandIn.fail(reply, 400, "error", "Missing " + field);
        }
        String phone = RestServerStandIn.string(call.body, "phone");
        for (JsonElement e : server.state.getAsJsonArray("accounts")) {
            JsonObject other = e.getAsJsonObject();
            if (other != account && other.has("phone") && other.get("phone").getAsString().replaceAll("\\s", "").equals(phone)) {
                reply.addProperty("code", CONFLICT_PHONE);
                reply.addProperty("status", "Phone already used");
                return 409;
            }
        }
        boolean notFound = call.body.has("addressIsNotFound") && call.body.get("addressIsNotFound").getAsBoolean();
        if (!notFound && !inAddressBook(server, call.body)) {
            JsonArray proposals = new JsonArray();
            for (JsonElement e : server.state.getAsJsonArray("addressBook")) {
                JsonObject address = e.getAsJsonObject();
                if (same(address, call.body, "zipcode") || same(address, call.body, "city")) proposals.add(address.deepCopy());
            }
            reply.add("addresses", proposals);
            return 200;
        }
        for (String field : new String[] {"lastname", "firstname", "phone"}) {
            account.addProperty(field, RestServerStandIn.string(call.body, field).trim());
        }
        for (JsonElement e : account.getAsJsonArray("subscriptions")) {
            JsonObject probe = e.getAsJsonObject().getAsJsonObject("probe");
            for (String field : new String[] {"address1", "address2", "zipcode", "city"}) {
                probe.addProperty(field, RestServerStandIn.string(call.body, field));
            }
        }
        reply.addProperty("user_id", account.get("id").getAsInt());
        return 201;
    }

    private static boolean inAddressBook(RestServerStandIn server, JsonObject typed) {
        for (JsonElement e : server.state.getAsJsonArray("addressBook")) {
            JsonObject address = e.getAsJsonObject();
            if (address.get("address").getAsString().equalsIgnoreCase(String.valueOf(RestServerStandIn.string(typed, "address1")).trim())
                    && same(address, typed, "zipcode") && same(address, typed, "city")) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(JsonObject address, JsonObject typed, String field) {
        String value = RestServerStandIn.string(typed, field);
        return value != null && address.get(field).getAsString().equalsIgnoreCase(value.trim());
    }

    /**
     * POST user/{id}/accountMigration {reference, password}: the account, confirmed by its password,
     * is linked to a customer reference (9 digits) that no other account holds.
     */
    private static int migrate(RestServerStandIn server, RestServerStandIn.Call call, JsonObject reply) {
        JsonObject account = call.account;
        String reference = RestServerStandIn.string(call.body, "reference");
        if (reference == null || !CUSTOMER_REFERENCE.matcher(reference).matches()) {
            return RestServerStandIn.fail(reply, 400, "error", "Invalid customer reference");
        }
        if (!account.get("password").getAsString().equals(RestServerStandIn.string(call.body, "password"))) {
            return RestServerStandIn.fail(reply, 401, "error", "Wrong password");
        }
        for (JsonElement e : server.state.getAsJsonArray("accounts")) {
            JsonObject other = e.getAsJsonObject();
            if (other != account && other.has("reference") && other.get("reference").getAsString().equals(reference)) {
                return RestServerStandIn.fail(reply, 409, "error", "Customer reference already linked");
            }
        }
        account.addProperty("reference", reference);
        reply.addProperty("reference", reference);
        return 200;
    }

    private static JsonObject accountById(RestServerStandIn server, int id) {
        for (JsonElement e : server.state.getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The mails the server sent: {to, account, token, link}. */
    private static JsonArray mails(RestServerStandIn server) {
        if (!server.state.has("mails")) server.state.add("mails", new JsonArray());
        return server.state.getAsJsonArray("mails");
    }
}
