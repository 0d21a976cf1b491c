package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Performs one REST call on the shared OkHttp client of {@link HttpClientBuilderFactory}, whose
 * interceptor renews the session when the server refuses it. <br>
 * The session is a cookie: the one a successful reply sets is saved as the auth token in
 * {@link PreferencesUtils} (in the cookie's own text form, attributes included) and its
 * "name=value" part is sent back in the Cookie header of the next calls.
 */
public class RestClient {

    private static final String TAG = "RestClient";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_SET_COOKIE = "Set-Cookie";
    /**
     * Used as the body's media type unless the caller passes a Content-Type header.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * HTTP methods used by the web service adapters.
     */
    public enum Verb {
        GET,
        POST,
        PUT,
        DELETE
    }

    private final String host;
    private final Integer port;
    private final String scheme;
    /**
     * Null until setAuth; once set, every later invoke sends it, replacing any Authorization
     * header the caller passed.
     */
    private String authorization;
    /**
     * -1 until a reply arrives, and reset at the start of each invoke.
     */
    private int statusCode = -1;

    /**
     * @param host   server host name
     * @param port   server port, always part of the URL
     * @param scheme http or https
     */
    public RestClient(String host, Integer port, String scheme) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
    }

    /**
     * Sends the user's credentials with HTTP Basic authentication on the next calls.
     */
    public void setAuth(String login, String password) {
        // Credentials.basic gives "Basic " followed by the base64 of login:password, ready for the
        // Authorization header.
        authorization = Credentials.basic(login, password);
    }

    /**
     * @return HTTP status of the last call, -1 when no answer was received.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Calls the server and waits for its answer: must not run on the main thread.
     *
     * @param verb    HTTP method
     * @param path    absolute path on the server, prefix included, with its query if any
     *                (e.g. "/api/user/login.json")
     * @param content JSON body, not sent with GET; POST and PUT send an empty body when null
     * @param headers request headers
     * @return the response body, whatever the status, or "" when the call failed
     */
    public String invoke(Verb verb, String path, JSONObject content, List<Pair<String, String>> headers) {
        // Reset first so that a failure caught below leaves -1 rather than the previous call's
        // status.
        statusCode = -1;
        String result = "";
        try {
            HttpUrl url = HttpUrl.get(String.format("%s://%s:%s%s%s", scheme, host, port,
                    path.startsWith("/") ? "" : "/", path));
            Request.Builder builder = new Request.Builder().url(url);
            String contentType = DEFAULT_CONTENT_TYPE;
            if (headers != null) {
                for (Pair<String, String> header : headers) {
                    // The last Content-Type header passed decides the body's media type; every
                    // header, that one included, is still added as given.
                    if (HEADER_CONTENT_TYPE.equalsIgnoreCase(header.first)) {
                        contentType = header.second;
                    }
                    // addHeader keeps duplicates, so a name passed twice is sent twice.
                    builder.addHeader(header.first, header.second);
                }
            }
            if (authorization != null) {
                // header() replaces any value of that name already set from the caller's list.
                builder.header(HEADER_AUTHORIZATION, authorization);
            }

            Context context = ESoftLinkApplication.getAppContext();
            String authToken = PreferencesUtils.getInstance().getAuthToken(context);
            // Only the text before the first ';' is sent, the cookie's name=value pair; the stored
            // attributes stay local, and a stored text with no '=' is not sent at all.
            if (authToken != null && authToken.contains("=")) {
                builder.header(HEADER_COOKIE, authToken.split(";")[0].trim());
            }

            // DELETE sends this body as is, null included; POST and PUT require a body in OkHttp,
            // so they fall back to an empty one of the same media type.
            RequestBody body = content == null ? null
                    : RequestBody.create(content.toString(), MediaType.parse(contentType));
            switch (verb) {
                case POST:
                    builder.post(body != null ? body : RequestBody.create("", MediaType.parse(contentType)));
                    break;
                case PUT:
                    builder.put(body != null ? body : RequestBody.create("", MediaType.parse(contentType)));
                    break;
                case DELETE:
                    builder.delete(body);
                    break;
                // Covers GET: content is ignored.
                default:
                    builder.get();
                    break;
            }

            // execute blocks the calling thread; try-with-resources closes the response, so its
            // body must be read inside this block.
            try (Response response = HttpClientBuilderFactory.INSTANCE.getClient().newCall(builder.build()).execute()) {
                statusCode = response.code();
                ResponseBody responseBody = response.body();
                // string() reads the whole body once; an error status still returns its body, so
                // callers must check getStatusCode.
                result = responseBody != null ? responseBody.string() : "";
                // Cookies set by failing replies are never stored.
                if (response.isSuccessful()) {
                    saveSessionCookie(context, response);
                }
            }
        } catch (Exception e) {
            // No answer (offline, timeout, bad URL): the status stays -1 so the call reads as failed.
            Log.e(TAG, "Request " + verb + " " + path + " failed", e);
        }
        return result;
    }

    /**
     * The first cookie the reply sets becomes the auth token, unless it is the one already stored.
     */
    private static void saveSessionCookie(Context context, Response response) {
        // A reply without Set-Cookie keeps the token already stored.
        if (response.headers(HEADER_SET_COOKIE).isEmpty()) {
            return;
        }
        // parseAll reads the Set-Cookie headers against the request URL and drops those it cannot
        // parse or whose domain does not match it.
        List<Cookie> cookies = Cookie.parseAll(response.request().url(), response.headers());
        if (!cookies.isEmpty()) {
            // toString gives the cookie with its attributes, such as "sid=abc; path=/", which
            // invoke later cuts at the first ';'.
            String token = cookies.get(0).toString();
            // Skips the write when the same text is already stored.
            if (!token.equals(PreferencesUtils.getInstance().getAuthToken(context))) {
                PreferencesUtils.getInstance().setAuthToken(context, token);
            }
        }
    }

    /**
     * Local check of a stored auth token, no network call: it must be a session cookie with a name
     * and a value that has not expired. Null, the "LOGOUT_USER_TOKEN" marker or an unreadable
     * text are not valid.
     *
     * @param authToken token as stored by {@link PreferencesUtils#setAuthToken}
     * @return true if the token can still be sent to the server
     */
    public static boolean isAuthTokenValid(String authToken) {
        // A text without '=' cannot be a name=value cookie.
        if (authToken == null || !authToken.contains("=")) {
            return false;
        }
        // The domain attribute is dropped so the cookie is read against the API host whatever
        // domain it was set for.
        HttpUrl url = HttpUrl.parse(String.format("%s://%s/", ConfigApi.getScheme(), ConfigApi.getHost()));
        // Cookie.parse returns null for text that is not a cookie or whose domain does not match
        // the URL; with the domain removed, only host matching remains. A cookie without expires
        // or max-age gets a far-future expiresAt, so it counts as valid.
        Cookie cookie = url == null ? null : Cookie.parse(url, authToken.replaceAll("(?i);\\s*domain=[^;]*", ""));
        // An empty value, as in "sid=", is rejected like an expired one.
        return cookie != null && !cookie.value().isEmpty() && cookie.expiresAt() > System.currentTimeMillis();
    }
}
