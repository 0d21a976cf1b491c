/*
 * Maps DaySpecial objects, each with a name, day, month, year and optional DayProfile, to and from
 * the server's REST resource named by getUri. getAll, get, update and delete build their URL from
 * that path, the item id and REST_FORMAT, and call the inherited invokeRequest. On a valid reply
 * they parse the JSON into the caller's objects, returning a count or 0 on success and -1 on
 * failure. The nested day profile is read and written through a DayProfileWebServiceClientAdapter.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.DayProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.DaySpecialWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.DayProfile;
import com.selvelor.esoftlink.android.entity.DaySpecial;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DaySpecialWebServiceClientAdapterBase extends WebServiceClientAdapter<DaySpecial> {
	protected static final String TAG = "DaySpecialWSClientAdapter";

	protected static String JSON_OBJECT_DAYSPECIAL = "DaySpecial";
	protected static String JSON_ID = "id";
	protected static String JSON_NAME = "name";
	protected static String JSON_DAY = "day";
	protected static String JSON_MONTH = "month";
	protected static String JSON_YEAR = "year";
	protected static String JSON_DAYPROFILE = "dayProfile";
	public static final String TIME_FORMAT = "HH:mm:ss";
	
	public static String getUri() {
		return "daypspecial";

	};

	/**
	 * Constructors chain by filling the next argument with null until the five-argument form
	 * reaches WebServiceClientAdapter.
	 */
	public DaySpecialWebServiceClientAdapterBase(Context context) {
		this(context, null);
	}

	public DaySpecialWebServiceClientAdapterBase(Context context,
                                                 Integer connectorId) {
		this(context, null, connectorId);
	}

	public DaySpecialWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId) {
		this(context, servicesUrl, connectorId, null);
	}

	public DaySpecialWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId, String user) {
		this(context, servicesUrl, connectorId, user, null);
	}

	public DaySpecialWebServiceClientAdapterBase(Context context,
                                                 String servicesUrl, Integer connectorId, String user,
                                                 String password) {
		super(context, servicesUrl, connectorId, user, password);
	}

	/**
	 * Appends items from the DaySpecials array to the caller's list and returns Meta.nbt. The
	 * result is -1 when the request fails, the reply is not JSON or Meta is absent.
	 */
	public int getAll(/* IN-OUT */List<DaySpecial> dayProfilespecials) {
		int totalCount = -1;
		// For the collection, REST_FORMAT follows the path directly, with no slash or id.
		String url = String.format(getUri() + "%s", REST_FORMAT);

		String response = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					totalCount = this.extractItems(jsonResponse,
							"DaySpecials", dayProfilespecials);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

		}

		return totalCount;

	}

	/**
	 * The id must be set beforehand because it forms the URL. Fields are overwritten in place, and
	 * 0 means the reply had an id key.
	 */
	public int get(/* IN-OUT */DaySpecial dayprofilespecial) {
		String url = String.format(getUri() + "/%s%s",
				dayprofilespecial.getId(), REST_FORMAT);

		int res = -1;

		String response = invokeRequest(RestClient.Verb.GET, url, null);

		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);

					if (this.extract(jsonResponse, dayprofilespecial)) {
						res = 0;
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
		}
		return res;
	}

	public int update(/* IN-OUT */DaySpecial dayprofilespecial) {
		String url = String.format(getUri() + "/%s%s",
				dayprofilespecial.getId(), REST_FORMAT);

		int res = -1;

		// The PUT body is the full itemToJson form, with the day profile reduced to its id.
		String response = invokeRequest(RestClient.Verb.PUT, url,
				itemToJson(dayprofilespecial));

		if (isValidResponse(response) && isValidRequest()) {
				try {
					JSONObject jsonResponse = new JSONObject(response);

					// The result of extract is ignored, so any JSON reply yields 0 and whatever
					// fields it carries are copied onto the object.
					this.extract(jsonResponse, dayprofilespecial);
					res = 0;

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

		}
		return res;
	}

	public int delete(/* IN-OUT */DaySpecial dayprofilespecial) {
		String url = String.format(getUri() + "/%s%s",
				dayprofilespecial.getId(), REST_FORMAT);

		int res = -1;

		// Success depends only on the response and request checks; the reply body is never parsed.
		String response = invokeRequest(RestClient.Verb.DELETE, url, null);
		if (isValidResponse(response) && isValidRequest()) {

			res = 0;

		}

		return res;
	}

	/**
	 * Only the presence of the id key matters; its value may be null.
	 */
	public boolean isValidJSON(JSONObject jSonResponse) {
		// Check the JSon is valid

		return jSonResponse.has(JSON_ID);

	}

	/**
	 * Fields are set only for keys that are present and non-null, so absent ones keep their
	 * earlier values. A non-numeric id, day, month or year throws from getInt and skips the later
	 * fields, but true is still returned.
	 */
	@Override
	public boolean extract(JSONObject jSonResponse, DaySpecial dayprofilespecial) {
		// Check the JSon is valid
		boolean isValid = isValidJSON(jSonResponse);
		if (isValid) {
			// Parse the JSon and create/update the dayprofilespecial object
			try {

				if (jSonResponse.has(JSON_ID) && !jSonResponse.isNull(JSON_ID)) {
					dayprofilespecial.setId(jSonResponse
							.getInt(JSON_ID));
				}

				if (jSonResponse.has(JSON_NAME)
						&& !jSonResponse.isNull(JSON_NAME)) {
					dayprofilespecial.setName(jSonResponse
							.getString(JSON_NAME));
				}

				if (jSonResponse.has(JSON_DAY) && !jSonResponse.isNull(JSON_DAY)
						) {
					dayprofilespecial.setDay(jSonResponse.getInt(JSON_DAY));
				}

				if (jSonResponse.has(JSON_MONTH)
						&& !jSonResponse.isNull(JSON_MONTH)) {
					dayprofilespecial.setMonth(jSonResponse.getInt(JSON_MONTH));
				}

				if (jSonResponse.has(JSON_YEAR) && !jSonResponse.isNull(JSON_YEAR)	) {
					dayprofilespecial.setYear(jSonResponse.getInt(JSON_YEAR));
				}

				if (jSonResponse.has(JSON_DAYPROFILE)
						&& !jSonResponse.isNull(JSON_DAYPROFILE)) {

					try {
						// The nested profile is set only when that adapter's extract returns true.
						// Any exception while reading it is caught and logged, leaving the
						// existing day profile in place.
						final DayProfileWebServiceClientAdapter dayProfileWSClientAdapter = new DayProfileWebServiceClientAdapter(
								context);
						DayProfile dayProfile = new DayProfile();
						if (dayProfileWSClientAdapter.extract(
								jSonResponse.optJSONObject(JSON_DAYPROFILE),
								dayProfile)) {

							dayprofilespecial.setDayProfile(dayProfile);
						}
					} catch(Exception e) {
						Log.e(TAG, "Json doesn't contains DayProfile data");
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}

		}
		return isValid;
	}

	/**
	 * org.json drops a key put with a null value, so a null name is left out. The day profile is
	 * sent only when set, as the id-only object from itemIdToJson.
	 */
	public JSONObject itemToJson(DaySpecial dayprofilespecial) {
		// Build the JSon request from the dayprofilespecial object
		JSONObject jSonRequest = new JSONObject();

		try {

			jSonRequest.put(JSON_ID, dayprofilespecial.getId());

			jSonRequest.put(JSON_NAME, dayprofilespecial.getName());

			jSonRequest.put(JSON_DAY, dayprofilespecial.getDay());

			jSonRequest.put(JSON_MONTH, dayprofilespecial.getMonth());

			jSonRequest.put(JSON_YEAR, dayprofilespecial.getYear());

			if (dayprofilespecial.getDayProfile() != null) {
				DayProfileWebServiceClientAdapter dayProfileWSClientAdapter = new DayProfileWebServiceClientAdapter(
						context);
				jSonRequest.put(JSON_DAYPROFILE,
						dayProfileWSClientAdapter.itemIdToJson(dayprofilespecial
								.getDayProfile()));
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return jSonRequest;
	}

	public JSONObject itemIdToJson(DaySpecial dayprofilespecial) {
		// Build a JSon object holding only the dayprofilespecial id
		JSONObject jSonRequest = new JSONObject();

		try {

			jSonRequest.put(JSON_ID, dayprofilespecial.getId());

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());

		}
		return jSonRequest;
	}

	/**
	 * A missing or non-array key adds nothing. A resultLimit of 0 or less reads all elements; 5
	 * elements with a limit of 2 read indexes 0 and 1. Elements that extract rejects for lacking
	 * an id are still added.
	 */
	@Override
	public int extractItems(JSONObject jResponse, String jsonArrayKey,
			List<DaySpecial> dayProfilespecials, int resultLimit) throws JSONException {
		int totalCount = -1;
		JSONArray jdaySpecials = jResponse.optJSONArray(jsonArrayKey);

		if (jdaySpecials != null) {
			// Parse the JSon and extract dayprofilespecial elements
			int nb = jdaySpecials.length();

			if (resultLimit > 0 && nb > resultLimit) {
				nb = resultLimit;
			}

			for (int i = 0; i < nb; i++) {

				JSONObject jdayprofilespecial = jdaySpecials
						.getJSONObject(i);
 
				DaySpecial dayProfileSpecial = new DaySpecial();

				this.extract(jdayprofilespecial, dayProfileSpecial);
				// Synchronizes on the caller's list so others locking the same list see each add
				// whole.
				synchronized (dayProfilespecials) {
					dayProfilespecials.add(dayProfileSpecial);
				}					
			}
		}

		// An absent or null Meta keeps -1, and a Meta lacking nbt gives 0.
		if (!jResponse.isNull("Meta")) {
			JSONObject jmeta = jResponse.optJSONObject("Meta");
			totalCount = jmeta.optInt("nbt", 0);
		}
		return totalCount;
	}

	/**
	 * Delegates with a limit of 0, so no cap applies.
	 */
	@Override
	public int extractItems(JSONObject jResponse, String jsonArrayKey,
			List<DaySpecial> dayProfilespecials) throws JSONException {

		return extractItems(jResponse, jsonArrayKey, dayProfilespecials, 0);
	}

}
