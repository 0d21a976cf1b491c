/*
 * Adds probe-specific REST calls and JSON shaping on top of the base probe web-service adapter.
 * Each call first reads the stored user id from preferences and returns -1 without any request
 * when that id is -1. Otherwise it appends a ConfigApi path, built from the stored user and
 * subscription ids, to getUri(), and sends a GET through invokeRequest. It then judges the outcome
 * with isValidResponse and/or isValidRequest. The JSON helpers start from the base serialization,
 * or from an empty object, and keep only the keys each payload needs.
 */
package com.selvelor.esoftlink.android.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.base.ProbeWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProbeWebServiceClientAdapter extends ProbeWebServiceClientAdapterBase {
	public ProbeWebServiceClientAdapter(final Context context) {
		super(context);
	}

	public ProbeWebServiceClientAdapter(final Context context, final Integer requestId) {
		super(context, requestId);
	}

	public ProbeWebServiceClientAdapter(final Context context, final String uri, final Integer requestId) {
		super(context, uri, requestId);
	}

	public ProbeWebServiceClientAdapter(final Context context, final String uri, final Integer requestId,
	                                    final String userAgent) {
		super(context, uri, requestId, userAgent);
	}

	public ProbeWebServiceClientAdapter(final Context context, final String uri, final Integer requestId,
	                                    final String userAgent, final String encoding) {
		super(context, uri, requestId, userAgent, encoding);
	}

	/**
	 * Fills the given probe from the settings response through extract. It returns 0 only when
	 * both the response and the request are valid and extract reports true. A JSON parse error is
	 * logged and leaves the result at -1.
	 */
	public int getSettings(Probe probe) {
		int returnCode = -1;
		int userId = PreferencesUtils.getInstance().getUserId(this.context);

		if (userId != -1) {

			String result = this.invokeRequest(RestClient.Verb.GET, getUri() + ConfigApi.getProbeGetSettingsUrl(
					PreferencesUtils.getInstance().getUserId(this.context),
					PreferencesUtils.getInstance().getSubscriptionId(this.context),
					REST_FORMAT), null);

			if (this.isValidResponse(result) && this.isValidRequest()) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (this.extract(jsonObject, probe)) {
						returnCode = 0;
					}
				} catch (final JSONException jex) {
					Log.e("ProbeWSClientAdapter", jex.getMessage());
				}
			}

		}

		return returnCode;
	}

	/**
	 * Returns the server's "erlState" integer and also writes it to preferences, so later readers
	 * of that preference see the fetched value. A missing or non-integer field, or an invalid
	 * response, returns -1. In those cases an error toast is shown only when the context is an
	 * Activity, because showErrorToast takes an Activity.
	 */
	public int getErlState() {
		int state = -1;
		int userId = PreferencesUtils.getInstance().getUserId(this.context);
		if (userId != -1) {
			String result = this.invokeRequest(RestClient.Verb.GET, getUri() + ConfigApi.getProbeGetErlStateUrl(
					PreferencesUtils.getInstance().getUserId(context.getApplicationContext()),
					PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext())), null);
			if (this.isValidResponse(result) && this.isValidRequest()) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					state = jsonObject.getInt("erlState");
					PreferencesUtils.getInstance().setErlState(context.getApplicationContext(), state);
				} catch (final JSONException jex) {
					if (context instanceof Activity) {
						ErrorUtils.showErrorToast((Activity) context, R.string.webservice_get_error);
					}
				}
			} else {
				if (context instanceof Activity) {
					ErrorUtils.showErrorToast((Activity) context, R.string.webservice_get_error);
				}
			}
		}
		return state;
	}

	/**
	 * Sends the set call and ignores the response body; only isValidRequest decides the result. It
	 * returns 0 on success, otherwise -1, plus an error toast when the context is an Activity.
	 */
	public int setErlState() {
		int ret = -1;
		int userId = PreferencesUtils.getInstance().getUserId(this.context);
		if (userId != -1) {
			this.invokeRequest(RestClient.Verb.GET, getUri() + ConfigApi.getProbeSetErlStateUrl(
				PreferencesUtils.getInstance().getUserId(context.getApplicationContext()),
				PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext())), null);
			if (this.isValidRequest()) {
				ret = 0;
			} else {
				if (context instanceof Activity) {
					ErrorUtils.showErrorToast((Activity) context, R.string.webservice_get_error);
				}
			}
		}
		return ret;
	}

	/**
	 * Same flow as setErlState, but against the reset URL.
	 */
	public int resetErlState() {
		int ret = -1;
		int userId = PreferencesUtils.getInstance().getUserId(this.context);
		if (userId != -1) {
			this.invokeRequest(RestClient.Verb.GET, getUri() + ConfigApi.getProbeResetErlStateUrl(
				PreferencesUtils.getInstance().getUserId(context.getApplicationContext()),
				PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext())), null);
			if (this.isValidRequest()) {
				ret = 0;
			} else {
				if (context instanceof Activity) {
					ErrorUtils.showErrorToast((Activity) context, R.string.webservice_get_error);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reuses the base serialization and drops only the id key.
	 */
	@Override
	public JSONObject itemToJson(Probe item) {
		JSONObject json = super.itemToJson(item);
		json.remove(JSON_ID);
		return json;
	}
	
	/**
	 * Starts from the same base output and also drops the area, building, housing, level and zip
	 * code keys. JSONObject.remove on an absent key does nothing, so this holds whatever the base
	 * emits.
	 */
	public JSONObject rateToJson(Probe item) {
		JSONObject json = super.itemToJson(item);
		json.remove(JSON_ID);
		json.remove(JSON_AREA);
		json.remove(JSON_BUILDING);
		json.remove(JSON_HOUSING);
		json.remove(JSON_LEVEL);
		json.remove(JSON_ZIPCODE);
		return json;
	}
	
	/**
	 * Builds a fresh object with only rate and wifi, and nests the subscription through
	 * SubscriptionWebServiceClientAdapter's own settings serializer when one is set. A
	 * JSONException is logged, and the partly filled object is still returned.
	 */
	public JSONObject itemToJsonForSettings(Probe item) {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_RATE, item.getRate());
			json.put(JSON_WIFI, item.isWifi());
			if (item.getSubscription() != null) {
				SubscriptionWebServiceClientAdapter sAdapter = new SubscriptionWebServiceClientAdapter(context);
				json.put(JSON_SUBSCRIPTION, sAdapter.itemToJsonForSettings(item.getSubscription()));
			}
		} catch (final JSONException jex) {
			Log.e("ProbeWSClientAdapter", jex.getMessage());
		}
		return json;
	}

}
