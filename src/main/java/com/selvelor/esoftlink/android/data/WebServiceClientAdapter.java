/*
 * Base for the REST adapters that adds locking around requests and turns the outcome of a request
 * into a status object. Constructors chain down to the five-argument form, filling any value not
 * given with null. executeQuery runs a caller-supplied request, then reads the inherited
 * statusCode and isValidRequest to fill an error body or a typed success body.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import androidx.core.util.Supplier;

import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.data.api.ApiStatus;
import com.selvelor.esoftlink.android.data.base.WebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Sousprogramme de communication avec un webservice REST.
 */
public abstract class WebServiceClientAdapter<T> extends WebServiceClientAdapterBase<T> {

	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 */
	public WebServiceClientAdapter(Context context) {
		this(context, (Integer) null);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param readTimeout : timeout defined in milliseconds.
	 */
	public WebServiceClientAdapter(Context context, Integer readTimeout) {
		this(context, null, readTimeout);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service root URL.
	 * @param readTimeout : timeout defined in milliseconds.
	 */
	public WebServiceClientAdapter(Context context, String url, Integer readTimeout) {
		this(context, url, readTimeout, null);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service root URL.
	 * @param readTimeout : timeout defined in milliseconds.
	 * @param authToken : authentication token.
	 */
	public WebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken) {
		this(context, url, readTimeout, authToken, null);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service root URL.
	 * @param readTimeout : timeout defined in milliseconds.
	 * @param authToken : authentication token.
	 * @param apiKey : the api key.
	 */
	public WebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken, String apiKey) {
		super(context, url, readTimeout, authToken, apiKey);
	}

	/**
	 * Synchronized, so only one request runs at a time on a given adapter instance.
	 */
	@Override
	protected synchronized String invokeRequest(RestClient.Verb verb, String url, JSONObject content) {
		return super.invokeRequest(verb, url, content);
	}

	protected SimpleApiStatus executeQuery(Supplier<String> query) {
		SimpleApiStatus apiStatus = new SimpleApiStatus();
		// UNKNOWN is replaced once the supplier returns; if the supplier throws, the exception
		// propagates and no status is returned.
		apiStatus.apiStatusCode = Code.UNKNOWN;
		String response = query.get();
		apiStatus.apiStatusCode = Code.fromStatusCode(statusCode);
		try {
			if (!isValidRequest()) {
				// Only a single ErrorStatus object is parsed here; a parse failure is logged and
				// the status code is kept.
				apiStatus.errorBody = new Gson().fromJson(response, ErrorStatus.class);
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
		return apiStatus;
	}

	protected <U> ApiStatus<U> executeQuery(Supplier<String> query, Class<U> successClass) {
		ApiStatus<U> apiStatus = new ApiStatus<>();
		apiStatus.apiStatusCode = Code.UNKNOWN;
		String response = query.get();
		apiStatus.apiStatusCode = Code.fromStatusCode(statusCode);
		try {
			if (!isValidRequest()) {
				apiStatus.errorBody = new Gson().fromJson(response, ErrorStatus.class);
			} else {
				// A success body is parsed only for valid requests, with the caller's class; a
				// mismatch is logged and leaves it null.
				apiStatus.successBody = new Gson().fromJson(response, successClass);
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
		return apiStatus;
	}


	/**
	 * Append the response to the builder if it contains an error.
	 * 
	 * @param response 
	 * @param tmp 
	 * 
	 * @return {@code 1} if the response contains an error, {@code 0} otherwise.
	 */
	@Override
	protected int appendError(String response, StringBuilder tmp) {
		int returnValue = 0;
		// Any occurrence counts, even inside a value: a reply of {"error":"x"} is appended and
		// gives 1.
		if(response.contains("errors") || response.contains("error")) {
			tmp.append(response);
			returnValue = 1;
		}
		return returnValue;
	}

}
