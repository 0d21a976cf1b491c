/*
 * OkHttp interceptor that resends a request with the stored email and password as Basic
 * credentials when the server refuses it or the stored token is invalid. A single counter, shared
 * by every request through this instance, caps consecutive retries, and a sign-in POST resets it.
 * Once the cap is reached, the next request that does not retry stores LOGOUT_USER_TOKEN as the
 * auth token.
 */
package com.selvelor.esoftlink.android.data.utils;

import android.content.Context;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttpClient authentication interceptor class
 * Used to add the user's credentials to the Authorization header of the request when the token must be renewed
 */

public class OkHttpClientAuthenticationInterceptor implements Interceptor {

    private static final String HEADER_AUTHORIZATION = "Authorization";

    private final Context context;

    /**
     * Not reset for each request: it counts retries across calls until a request passes or a
     * sign-in happens.
     */
    private int nbRetryRefreshToken;

    /**
     * Constructor of OkHttpClientAuthenticationInterceptor
     *
     * @param context Context
     */
    public OkHttpClientAuthenticationInterceptor(Context context) {
        this.context = context;
        nbRetryRefreshToken = 0;
    }

    /**
     * Intercept all request:
     * - Renew the Authorization header if needed
     *
     * @param chain Interceptor chain
     * @return response to the request
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        // The original request always goes out first; credentials are added only on a retry.
        Response response = chain.proceed(request);
        if (request.url().encodedPath().equalsIgnoreCase("/api/user/login.json") && request.method().equalsIgnoreCase("POST")) {
            // A sign-in starts the retries afresh, also after a forced logout
            nbRetryRefreshToken = 0;
            return response;
        }

        // Because of the token check, a request the server accepted is still retried when the
        // stored token is invalid.
        if (!PreferencesUtils.getInstance().isUserLogout(context)
                && (response.code() == 403 || response.code() == 302
                || !RestClient.isAuthTokenValid(PreferencesUtils.getInstance().getAuthToken(context)))
                && nbRetryRefreshToken < Constants.NB_RETRY_AUTH_TOKEN_REFRESH) {
            // Setting the counter to the limit sends the next request through this interceptor
            // into the else branch, where it stores the logout token.
            if (HomeSellerUtils.isUserBypassTokenUsed(context, PreferencesUtils.getInstance().getAuthToken(context))) {
                HomeSellerUtils.removeUserBypassToken(context);
                // Bypass token rejected: drop it and stop retrying
                nbRetryRefreshToken = Constants.NB_RETRY_AUTH_TOKEN_REFRESH;
                return response;
            }

            nbRetryRefreshToken++;
            Request.Builder builder = request.newBuilder().removeHeader("Cookie").removeHeader(HEADER_AUTHORIZATION);
            builder.addHeader(HEADER_AUTHORIZATION, Credentials.basic(PreferencesUtils.getInstance().getUserEmail(context),
                    PreferencesUtils.getInstance().getUserPassword(context)));

            // OkHttp requires the first response to be closed before proceeding again on the same
            // chain.
            response.close();
            // The retried response is returned without being checked again; its outcome only shows
            // in the next intercepted request.
            response = chain.proceed(builder.build());
        } else {
            // Example: with a limit of 3, three failing requests each retry once, and the fourth
            // finds the counter at 3 and writes the logout token instead. Any passing request
            // below the limit resets the counter to 0.
            if (nbRetryRefreshToken >= Constants.NB_RETRY_AUTH_TOKEN_REFRESH) {
                PreferencesUtils.getInstance().setAuthToken(context, "LOGOUT_USER_TOKEN");
            } else {
                nbRetryRefreshToken = 0;
            }
        }

        return response;
    }
}
