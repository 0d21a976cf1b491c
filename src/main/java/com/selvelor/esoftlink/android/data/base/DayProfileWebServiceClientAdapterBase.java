/*
 * Maps DayProfile objects to and from the server's dayprofile REST resource. getAll, get, update
 * and delete build a URL from getUri, the profile id and REST_FORMAT, and send it through the
 * inherited invokeRequest. On a valid reply they parse the JSON into the caller's objects,
 * returning a count or 0 on success and -1 on failure. Nested price periods are handed to a
 * PricePeriodWebServiceClientAdapter in both directions.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.DayProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PricePeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.DayProfile;
import com.selvelor.esoftlink.android.entity.PricePeriod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DayProfileWebServiceClientAdapterBase extends WebServiceClientAdapter<DayProfile> {
	protected static final String TAG = "DayProfileWSClientAdapter";

	protected static String JSON_OBJECT_DAYPROFILE = "DayProfile";
	protected static String JSON_ID = "id";
	protected static String JSON_NAME = "name";
	protected static String JSON_ISMOBILEPEAK = "isMobilePeak";
	protected static String JSON_PRICEPERIODES = "pricePeriods";
	public static final String TIME_FORMAT = "HH:mm:ss";
	
	public static String getUri() {
		return "dayprofile";

	};

	/**
	 * Each shorter constructor passes null for the next argument, ending in the five-argument form
	 * that hands everything to WebServiceClientAdapter.
	 */
	public DayProfileWebServiceClientAdapterBase(Context context) {
		this(context, null);
	}

	public DayProfileWebServiceClientAdapterBase(Context context,
                                                 Integer connectorId) {
		this(context, null, connectorId);
	}

	public DayProfileWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId) {
		this(context, servicesUrl, connectorId, null);
	}

	public DayProfileWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId, String user) {
		this(context, servicesUrl, connectorId, user, null);
	}

	public DayProfileWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId, String user,
                                                 String password) {
		super(context, servicesUrl, connectorId, user, password);
	}

	/**
	 * Appends profiles from the DayProfiles array to the caller's list and returns Meta.nbt. The
	 * result is -1 if the request fails, the reply is not JSON or Meta is absent, even after items
	 * were added.
	 */
	public int getAll(/* IN-OUT */List<DayProfile> dayProfiles) {
		int totalCount = -1;
		// For the collection URL, REST_FORMAT follows the path directly, with no slash or id.
		String url = String.format(getUri() + "%s", REST_FORMAT);

		String response = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					totalCount = this.extractItems(jsonResponse, "DayProfiles",
							dayProfiles);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

		}

		return totalCount;

	}

	/**
	 * The id must be set beforehand since it forms the URL. 0 means the reply carried an id key,
	 * and any fields present were copied into the object in place.
	 */
	public int get(/* IN-OUT */DayProfile dayprofile) {
		String url = String.format(getUri() + "/%s%s", dayprofile.getId(),
				REST_FORMAT);

		int res = -1;

		String response = invokeRequest(RestClient.Verb.GET, url, null);

		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);

					if (this.extract(jsonResponse, dayprofile)) {
						res = 0;
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
		}
		return res;
	}

	public int update(/* IN-OUT */DayProfile dayprofile) {
		String url = String.format(getUri() + "/%s%s", dayprofile.getId(),
				REST_FORMAT);

		int res = -1;

		String response = invokeRequest(RestClient.Verb.PUT, url,
				itemToJson(dayprofile));

		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);

					// The result of extract is not checked, so 0 is returned whenever the reply
					// parses as JSON.
					this.extract(jsonResponse, dayprofile);
					res = 0;

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

		}
		return res;
	}

	public int delete(/* IN-OUT */DayProfile dayprofile) {
		String url = String.format(getUri() + "/%s%s", dayprofile.getId(),
				REST_FORMAT);

		int res = -1;

		// The reply body is not read, and the profile object is left unchanged.
		String response = invokeRequest(RestClient.Verb.DELETE, url, null);
		if (isValidResponse(response) && isValidRequest()) {

			res = 0;

		}

		return res;
	}

	/**
	 * A JSON null id still passes, since only the key's presence counts.
	 */
	public boolean isValidJSON(JSONObject jSonResponse) {
		// Check the JSon is valid

		return jSonResponse.has(JSON_ID);

	}

	/**
	 * Each field is set only when its key is present and non-null, so absent keys keep earlier
	 * values. A type error from getInt or getBoolean stops the remaining fields, yet the method
	 * still returns true.
	 */
	@Override
	public boolean extract(JSONObject jSonResponse, DayProfile dayprofile) {
		// Check the JSon is valid
		boolean isValid = isValidJSON(jSonResponse);

		if (isValid) {
			// Parse the JSon and create/update the dayprofile object

			try {

				if (jSonResponse.has(JSON_ID) && !jSonResponse.isNull(JSON_ID)) {
					dayprofile.setId(jSonResponse.getInt(JSON_ID));
				}

				if (jSonResponse.has(JSON_NAME)
						&& !jSonResponse.isNull(JSON_NAME)) {
					dayprofile.setName(jSonResponse.getString(JSON_NAME));
				}

				if (jSonResponse.has(JSON_ISMOBILEPEAK) && !jSonResponse.isNull(JSON_ISMOBILEPEAK)
						) {
					dayprofile.setIsMobilePeak(jSonResponse.getBoolean(JSON_ISMOBILEPEAK));
				}

				if (jSonResponse.has(JSON_PRICEPERIODES)
						&& !jSonResponse.isNull(JSON_PRICEPERIODES)) {

					// A fresh list replaces the existing price periods instead of merging with
					// them.
					final ArrayList<PricePeriod> pricePeriods = new ArrayList<PricePeriod>();
					final PricePeriodWebServiceClientAdapter pricePeriodWSClientAdapter = new PricePeriodWebServiceClientAdapter(
							context);

					try {
						// On a parse failure the error is logged and the profile keeps its
						// previous price periods.
						pricePeriodWSClientAdapter.extractItems(jSonResponse,
								JSON_PRICEPERIODES, pricePeriods);
						dayprofile.setPricePeriodes(pricePeriods);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}

		}

		return isValid;
	}

	/**
	 * org.json drops a key put with a null value, so a null name is omitted. Price periods are
	 * sent only for a non-null list, encoded by the price period adapter's itemsIdToJson.
	 */
	public JSONObject itemToJson(DayProfile dayprofile) {
		// Build the JSon request from the dayprofile object
		JSONObject jSonRequest = new JSONObject();

		try {

			jSonRequest.put(JSON_ID, dayprofile.getId());

			jSonRequest.put(JSON_NAME, dayprofile.getName());

			jSonRequest.put(JSON_ISMOBILEPEAK, dayprofile.isIsMobilePeak());

			if (dayprofile.getPricePeriodes() != null) {
				PricePeriodWebServiceClientAdapter pricePeriodWSClientAdapter = new PricePeriodWebServiceClientAdapter(
						context);
				jSonRequest.put(JSON_PRICEPERIODES,
						pricePeriodWSClientAdapter.itemsIdToJson(dayprofile
								.getPricePeriodes()));
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());

		}
		return jSonRequest;

	}

	public JSONObject itemIdToJson(DayProfile dayprofile) {
		// Build a JSon object holding only the dayprofile id
		JSONObject jSonRequest = new JSONObject();

		try {

			jSonRequest.put(JSON_ID, dayprofile.getId());

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());

		}
		return jSonRequest;
	}

	/**
	 * A missing or non-array key yields no items. A resultLimit of 0 or less means no cap; with 10
	 * elements and a limit of 3, only the first 3 are read. Elements that extract rejects for
	 * lacking an id are still appended.
	 */
	@Override
	public int extractItems(JSONObject jResponse, String jsonArrayKey,
			List<DayProfile> dayProfiles, int resultLimit) throws JSONException {

		int totalCount = -1;

		JSONArray jdayprofiles = jResponse.optJSONArray(jsonArrayKey);

		if (jdayprofiles != null) {
			// Parse the JSon and extract dayprofile elements
			int nb = jdayprofiles.length();

			if (resultLimit > 0 && nb > resultLimit) {
				nb = resultLimit;
			}

			for (int i = 0; i < nb; i++) {

				JSONObject jdayprofile = jdayprofiles.getJSONObject(i);

				DayProfile dayProfile = new DayProfile();

				this.extract(jdayprofile, dayProfile);

				// Locks the caller's list so other code synchronizing on the same list sees each
				// add whole.
				synchronized (dayProfiles) {
					dayProfiles.add(dayProfile);
				}
			}
		}

		// An absent or null Meta leaves -1, and a Meta without nbt gives 0.
		if (!jResponse.isNull("Meta")) {
			JSONObject jmeta = jResponse.optJSONObject("Meta");
			totalCount = jmeta.optInt("nbt", 0);
		}

		return totalCount;
	}

	/**
	 * A limit of 0 reads the whole array.
	 */
	@Override
	public int extractItems(JSONObject jResponse, String jsonArrayKey,
			List<DayProfile> dayProfiles) throws JSONException {

		return extractItems(jResponse, jsonArrayKey, dayProfiles, 0);
	}

}
