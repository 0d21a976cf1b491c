package com.selvelor.esoftlink.android.data.api;

import android.content.Context;
import android.webkit.CookieManager;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.data.utils.OkHttpClientAuthenticationInterceptor;
import com.selvelor.esoftlink.android.utils.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * HTTP Client factory with all the features needed by the application (ex: interceptors)
 * Use one instance for all application <br>
 * Cookies are managed by the application <br>
 * <p>
 * When Okhttp client is created, there is automatically creation of different threads
 * on behalf of {@link okhttp3.ConnectionPool} and {@link okhttp3.OkHttpClient.Builder#build()}.
 */
@Singleton
public enum HttpClientBuilderFactory {
    INSTANCE;

    private final OkHttpClient client;

    HttpClientBuilderFactory() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Only TLS 1.2 with these three GCM suites is offered; a server lacking all of them fails
        // the handshake.
        final ConnectionSpec spec =
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                        )
                        .build();

        // One client is built per process when the enum constant is first used, and all callers
        // share its connection pool and dispatcher.
        client = builder.connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT))
                /*
                 * The timeouts define the amount of time that the consumer of OkHttp blocks, waiting
                 * for something to complete.
                 *
                 * Enqueue a request for asynchronous execution and block until a response is available.
                 * Note that the calling thread is blocked while executing the network call, so if
                 * timeouts are not set, that call may block indefinitely.
                 */
                .connectTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(
                        new OkHttpClientAuthenticationInterceptor(ESoftLinkApplication.getAppContext()))
                .retryOnConnectionFailure(true)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url,
                                                 List<Cookie> cookies) {
                        // Each cookie is stored under the full request URL string.
                        CookieManager cookieManager = CookieManager.getInstance();

                        for (Cookie cookie : cookies) {
                            //target code : httponly blocks cookies to be accessible from java app
                            if (false) {
                                String cookieString = cookie.toString().replace("; secure; httponly", "");
                                cookieManager.setCookie(url.toString(), cookieString);
                            } else {
                                // The full cookie string, attributes included, is handed to
                                // CookieManager.
                                cookieManager.setCookie(url.toString(), cookie.toString());
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        List<Cookie> cookies = new ArrayList<>();

                        // getCookie returns null when nothing is stored for the URL; the list then
                        // stays empty.
                        if (cookieManager.getCookie(url.toString()) != null) {
                            try {
                                // Stored cookies come back as one "a=1; b=2" string, so it is
                                // split and each pair parsed against the URL.
                                String[] httpCookies = cookieManager.getCookie(url.toString()).split("[,;]");

                                for (String cookie : httpCookies) {
                                    // Cookie.parse can return null for an unparseable pair, and
                                    // such a pair is skipped.
                                    Cookie parsed = Cookie.parse(url, cookie.trim());
                                    if (parsed != null) {
                                        cookies.add(parsed);
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }

                        return cookies;
                    }

                })
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Close all http clients connections
     */
    public void closeConnections() {
        // Cancels queued and running calls; the pooled connections are not evicted here.
        client.dispatcher().cancelAll();
    }

    /**
     * context is not used; cookies are cleared globally, including those seen by WebViews.
     */
    public void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removal is asynchronous and no callback is given, so the clear may not have finished
        // when this returns.
        cookieManager.removeAllCookies(null);
    }
}
