/*
 * Base client that works out the server address and sends JSON requests, keeping the outcome of
 * the last request in instance fields. The main constructor takes scheme, host, port and prefix
 * from its arguments or, when one is null, from the production URL in ConfigApi. invokeRequest
 * resets statusCode, errorCode and error, calls a fresh RestClient and parses server errors
 * through appendError. Callers then read isValidRequest and getError. isOnline gates every request
 * on the device having an active network.
 */
package com.selvelor.esoftlink.android.data.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.api.ConfigApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base web service client
 */
public class EslWebserviceClient {
  protected static final String TAG = "EslWebserviceClient";
  protected static String REST_FORMAT = ".json";
  /**
   * Server error code taken from the response's Err.cd, 0 when there is none; together with
   * statusCode it decides isValidRequest.
   */
  protected int errorCode;
  protected int statusCode;
  protected String error;
  protected String host = null;
  protected Integer port = null;
  protected String prefix = null;
  protected String scheme = null;
  /**
   * The JSON content-type and accept headers added below are sent with every invokeRequest.
   */
  protected List<Pair<String, String>> headers;
  protected String login = null;
  protected String password = null;
  protected RestClient restClient;
  protected Context context;

  /**
   * Constructor of WebserviceClient
   *
   * @param context Context of application
   * @param host    IP-Address/Host of the server the client call for request
   * @param port    Port of the server the client call for request
   * @param scheme  Scheme ( http; https ...)
   * @param prefix  String to append to each request (e.g. /rest ...)
   */
  public EslWebserviceClient(Context context, String host, Integer port, String scheme, String prefix) {
    super();

    headers = new ArrayList<>();
    headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
    headers.add(Pair.create("Accept", "application/json"));

    // With a null context the constructor stops here and leaves host, port, scheme and prefix
    // null; isOnline then returns false, so invokeRequest never uses them.
    if (context == null) {
      return;
    }
    this.context = context;

    Uri uri = Uri.parse(ConfigApi.getProdUrl());

    if (scheme == null) {
      this.scheme = uri.getScheme();
    } else {
      this.scheme = scheme;
    }

    if (host == null) {
      this.host = uri.getHost();
    } else {
      this.host = host;
    }

    if (port == null) {
      this.port = uri.getPort();
    } else {
      this.port = port;
    }

    // Uri.getPort returns -1 when the URL has no explicit port. In that case https takes
    // ConfigApi.getPort() and any other scheme takes 80, and a negative port passed in is handled
    // the same way.
    if (this.port < 0) {
      if ("https".equalsIgnoreCase(this.scheme)) {
        this.port = ConfigApi.getPort();
      } else {
        this.port = 80;
      }
    }

    if (prefix == null) {
      // The URL's path becomes the prefix placed before every action.
      this.prefix = uri.getPath();
    } else {
      this.prefix = prefix;
    }
  }

  /**
   * Constructor of webServiceClient
   *
   * @param context Context of application
   */
  public EslWebserviceClient(Context context) {
    // The cast selects the (Context, Integer) overload; every short constructor ends at the
    // five-argument one, passing null for each value it leaves out.
    this(context, (Integer) null);
  }

  /**
   * Constructor of WebserviceClient
   *
   * @param context Context of application
   * @param port    Port of the server the client call for request
   */
  public EslWebserviceClient(Context context, Integer port) {

    this(context, null, port);
  }

  /**
   * Constructor of WebserviceClient
   *
   * @param context Context of application
   * @param host    IP-Address/Host of the server the client call for request
   * @param port    Port of the server the client call for request
   */
  public EslWebserviceClient(Context context, String host, Integer port) {

    this(context, host, port, null);
  }

  /**
   * Constructor of WebserviceClient
   *
   * @param context Context of application
   * @param host    IP-Address/Host of the server the client call for request
   * @param port    Port of the server the client call for request
   * @param scheme  Scheme ( http; https ...)
   */
  public EslWebserviceClient(Context context, String host, Integer port, String scheme) {
    this(context, host, port, scheme, null);
  }

  /**
   * Establish the connection to the Restserver
   *
   * @param verb    The HTTP {@link RestClient.Verb}
   * @param action  The Web Service action as String
   * @param request The body of the request
   * @return The response body, or an empty string when offline
   */
  synchronized protected String invokeRequest( RestClient.Verb verb, String action, JSONObject request ) {
    // Callers get this empty string when offline, and also when invoke throws before returning.
    String resp = "";

    if( isOnline() ) {
      restClient = getRestClient();

      // Basic credentials are set only when both login and password are non-empty.
      if( login != null && !login.isEmpty() && password != null && !password.isEmpty() ) {
        restClient.setAuth( login, password );
      }

      StringBuilder errorBuffer = new StringBuilder();
      // Reset before the call so a failed request does not report the previous request's result;
      // offline calls skip this block and leave the old values.
      statusCode = 0;
      errorCode = 0;
      error = null;
      try {
        resp = restClient.invoke( verb, prefix + action, request, headers );
        statusCode = restClient.getStatusCode();
        if( resp != null ) {
          // Any returned body is parsed for an Err object; a body that is not a JSON object throws
          // here, which leaves errorCode 0 and error null.
          errorCode = appendError(resp, errorBuffer);
          error = errorBuffer.toString();
        }
      } catch (Exception ignored) {
        // Request and error parsing failures are ignored
      }
    }

    return resp;
  }

  /**
   * @return {@link RestClient} instance.
   */
  protected RestClient getRestClient() {
    // A new RestClient is built for each request; subclasses can override this to supply their
    // own.
    return new RestClient( host, port, scheme );
  }

  /**
   * Returns the error occurred after the last preformed request.
   *
   * @return String error message
   */
  public String getError() {
    return error;
  }

  /**
   * Reads Err.cd as the code and builds the message from the top-level msg array, adding "; "
   * after each non-empty entry, or else takes Err.msg. Example:
   * {"Err":{"cd":5},"msg":["a","","b"]} gives code 5 and "a; b; ". With no Err object it returns 0
   * and appends nothing, so error ends up as an empty string.
   */
  protected int appendError(String response, StringBuilder errorBuffer) throws JSONException {
    int errorCode = 0;
    StringBuilder messageBuffer = new StringBuilder();
    JSONObject jReturn = new JSONObject(response);
    JSONObject err = jReturn.optJSONObject("Err");
    if (err != null) {
      errorCode = err.optInt("cd");
      JSONArray messages = jReturn.optJSONArray("msg");
      if (messages != null) {
        for (int i = 0, len = messages.length(); i < len; i++) {
          String msg = messages.optString(i, null);
          if (!TextUtils.isEmpty(msg)) {
            messageBuffer.append(msg);
            messageBuffer.append("; ");
          }
        }
        errorBuffer.append(messageBuffer.toString());
      } else {
        errorBuffer.append(err.optString("msg",""));
      }
    }
    return errorCode;
  }

  /**
   * Return true value if request is executed successfully by the server and false if not
   *
   * @return : Boolean true executed request without error else false
   */
  protected boolean isValidRequest() {
    // Example: status 200 with Err.cd 5 is invalid, status 204 with no Err is valid, and status 0
    // (left by a request that threw) is invalid.
    return ( statusCode >= 200 && statusCode < 300 && errorCode == 0 );
  }

  /**
   * Check the validity of the response
   *
   * @param response String returned from the server web service
   * @return true if valid, false if not
   */
  protected boolean isValidResponse(String response) {
    // Only the blank test trims, so a body with whitespace before "{" is rejected, and so is a
    // JSON array body.
    return (response != null && !response.trim().equals("") && response.startsWith("{"));
  }

  /**
   * Check if there is any connectivity to a Mobile Network or Wifi
   *
   * @return Boolean : true -&gt; Connected, false -&gt; Not Connected
   */
  public boolean isOnline() {
    ConnectivityManager connectivityManager = null;
    NetworkInfo networkInfo = null;

    if (context != null) {
      connectivityManager = (ConnectivityManager) context
        .getSystemService( Context.CONNECTIVITY_SERVICE );
    }
    if (connectivityManager != null) {
      networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    // Returns false when the context is null or no network is active; a network that is still
    // connecting counts as online.
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }
}
