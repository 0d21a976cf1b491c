package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide base methods to communicate with the web service probe
 * endpoint
 * 
 */
public abstract class ProbeWebServiceClientAdapterBase extends
		WebServiceClientAdapter<Probe> {

	protected static final String TAG = "ProbeWSClientAdapter";
	/**
	 * JSON value names for Probe items
	 */
	protected static String JSON_OBJECT_PROBE = "Probe";
	protected static String JSON_ID = "id";
	protected static String JSON_PRM = "prm";
	protected static String JSON_BUILDING = "building";
	protected static String JSON_HOUSING = "housing";
	protected static String JSON_LEVEL = "level";
	protected static String JSON_CITY = "city";
	protected static String JSON_ADDRESS = "address1";
	protected static String JSON_ADDRESS2 = "address2";
	protected static String JSON_COUNTRY = "country";
	protected static String JSON_ZIPCODE = "zipcode";
	protected static String JSON_AREA = "area";
	protected static String JSON_FIRMWAREVERSION = "firmwareVersion";
	protected static String JSON_FIRMWAREUPDATEDAT = "firmwareUpdatedAt";
	protected static String JSON_HARDWAREVERSION = "hardwareVersion";
	protected static String JSON_METERTYPE = "meterType";
	protected static String JSON_VALIDATED_METER = "validated_meter";
	protected static String JSON_RATE = "rate";
	protected static String JSON_WIFI = "wifi";
	protected static String JSON_RSSI = "rssi";
	protected static String JSON_SUBSCRIPTION = "subscription";
	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * This is the relative resource path shared by every request URL built in this class. For
	 * example, get with a stored user id of 42 requests "probe/42" followed by REST_FORMAT.
	 */
	public static String getUri() {
		return "probe";
	}

	public ProbeWebServiceClientAdapterBase(Context context) {
		this(context, null);
	}

	public ProbeWebServiceClientAdapterBase(Context context, Integer userId) {
		this(context, null, userId);
	}

	public ProbeWebServiceClientAdapterBase(Context context, String uri,
			Integer userId) {
		this(context, uri, userId, null);
	}

	public ProbeWebServiceClientAdapterBase(Context context, String uri,
			Integer userId, String version) {
		this(context, uri, userId, version, null);
	}

	/**
	 * All shorter constructors pass null for the omitted uri, userId, version and correlation and
	 * end up here.
	 */
	public ProbeWebServiceClientAdapterBase(Context context, String uri,
			Integer userId, String version, String correlation) {
		super(context, uri, userId, version, correlation);
	}

	/**
	 * Communicate with the web service to get the whole probe collection
	 * 
	 * @param objs
	 *            List of objects where store data
	 * @return total number of items reported by the web service, -1 if
	 *         something goes wrong
	 */
	@Override
	public int getAll(List<Probe> objs) {
		// The collection endpoint is the bare URI with the format suffix and no id segment.
		String response = invokeRequest(RestClient.Verb.GET,
				String.format(getUri() + "%s", REST_FORMAT), null);
		if (isValidResponse(response) && isValidRequest()) {
			try {
				JSONObject json = new JSONObject(response);
				// get number of items transferred
				return extractItems(json, "Probes", objs);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return -1;
	}

	/**
	 * Communicate with the web service to get the selected probe
	 * 
	 * @param obj
	 *            object where store data
	 * @return 0 if no error, -1 if something goes wrong
	 */
	@Override
	public int get(Probe obj) {
		// The path id comes from the user id stored in preferences, not from obj. Whatever id obj
		// holds beforehand is not used to address the request.
		String response = invokeRequest(
				RestClient.Verb.GET,
				String.format(getUri() + "/%s%s", PreferencesUtils.getInstance()
						.getUserId(context), REST_FORMAT), null);
		if (isValidResponse(response) && isValidRequest()) {
			try {
				JSONObject json = new JSONObject(response);
				return (extract(json, obj) ? 0 : -1);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return -1;
	}

	/**
	 * Communicate with the web service to update the selected probe
	 * 
	 * @param probe
	 *            probe data
	 * @return 0 if no error, -1 if something goes wrong
	 */
	public int update(Probe probe) {
		// As in get, the URL is addressed by the stored user id, while the body carries the
		// probe's own id.
		String response = invokeRequest(
				RestClient.Verb.PUT,
				String.format(getUri() + "/%s%s", PreferencesUtils.getInstance()
						.getUserId(context), REST_FORMAT), itemToJson(probe));
		if (isValidResponse(response) && isValidRequest()) {
			try {
				JSONObject json = new JSONObject(response);
				// The result of extract is ignored. Any response that parses as JSON counts as
				// success, and the probe is refreshed in place with whatever fields the server
				// returned.
				extract(json, probe);
				return 0;
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return -1;
	}

	/**
	 * Communicate with the web service to delete the selected probe
	 * 
	 * @param probe
	 *            probe data
	 * @return 0 if no error, -1 if something goes wrong
	 */
	@Override
	public int delete(Probe probe) {
		// Success is judged only from the response and request checks. The body is never parsed.
		String response = invokeRequest(
				RestClient.Verb.DELETE,
				String.format(getUri() + "/%s%s", PreferencesUtils.getInstance()
						.getUserId(context), REST_FORMAT), null);
		return (isValidResponse(response) && isValidRequest() ? 0 : -1);
	}

	/**
	 * Check if the response is a valid json probe representation
	 * 
	 * @param obj
	 *            json object to test
	 * @return true if it's a valid json probe representation, otherwise false
	 */
	public boolean isValidJSON(JSONObject obj) {
		// This is used as the gate in extract, so a response without "id" is rejected before any
		// field is read.
		return obj.has(ProbeWebServiceClientAdapter.JSON_ID);
	}

	/**
	 * Extract data and fill the provided probe from the json object
	 * 
	 * @param json
	 *            object where to read values to fill the probe
	 * @param probe
	 *            object where to store data
	 * @return true if the object has been filled correctly, otherwise false
	 */
	@Override
	public boolean extract(JSONObject json, Probe probe) {
		// Validity depends only on the presence of "id". Every other field is optional, and a
		// missing or null field leaves the probe's current value unchanged, except for the three
		// fields below that are given explicit defaults.
		final boolean result = isValidJSON(json);
		if (result) {
			try {
				if (json.has(ProbeWebServiceClientAdapter.JSON_ID)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_ID))
					probe.setId(json.getInt(ProbeWebServiceClientAdapter.JSON_ID));
				if (json.has(ProbeWebServiceClientAdapter.JSON_PRM)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_PRM))
					probe.setPrm(json.getString(ProbeWebServiceClientAdapter.JSON_PRM));
				if (json.has(ProbeWebServiceClientAdapter.JSON_BUILDING)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_BUILDING))
					probe.setBuilding(json.getString(ProbeWebServiceClientAdapter.JSON_BUILDING));
				if (json.has(ProbeWebServiceClientAdapter.JSON_HOUSING)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_HOUSING))
					probe.setHousing(json.getString(ProbeWebServiceClientAdapter.JSON_HOUSING));
				if (json.has(ProbeWebServiceClientAdapter.JSON_LEVEL)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_LEVEL))
					probe.setLevel(json.getString(ProbeWebServiceClientAdapter.JSON_LEVEL));
				// The combined address is set only when address1, city and zipcode are all present
				// and non-null, in the order address, city, zipcode. For example, "1 rue X",
				// "Paris" and "75001" give "1 rue X Paris 75001". If any of the three is missing,
				// the previous address is kept.
				if (json.has(ProbeWebServiceClientAdapter.JSON_CITY)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_CITY)
						&& json.has(ProbeWebServiceClientAdapter.JSON_ADDRESS)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_ADDRESS)
						&& json.has(ProbeWebServiceClientAdapter.JSON_ZIPCODE)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_ZIPCODE)) {
					StringBuilder address = new StringBuilder();
					address.append(json.getString(ProbeWebServiceClientAdapter.JSON_ADDRESS));
					address.append(" ").append(json.getString(ProbeWebServiceClientAdapter.JSON_CITY));
					address.append(" ").append(json.getString(ProbeWebServiceClientAdapter.JSON_ZIPCODE));
					probe.setAddress(address.toString());
				}

				// This is built independently of the address above, so it may be set even when the
				// combined address is not.
				StringBuilder userProfileAddress = getDisplayableUserProfileAddress(json);
				if (userProfileAddress.length() > 0) {
					probe.setUserProfileAddress(userProfileAddress.toString());
				}

				if (json.has(ProbeWebServiceClientAdapter.JSON_AREA)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_AREA))
					probe.setArea(json.getInt(ProbeWebServiceClientAdapter.JSON_AREA));
				if (json.has(ProbeWebServiceClientAdapter.JSON_ZIPCODE)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_ZIPCODE))
					probe.setZipcode(json.getString(ProbeWebServiceClientAdapter.JSON_ZIPCODE));
				if (json.has(ProbeWebServiceClientAdapter.JSON_FIRMWAREVERSION)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_FIRMWAREVERSION))
					probe.setFirmwareVersion(json.getInt(ProbeWebServiceClientAdapter.JSON_FIRMWAREVERSION));
				if (json.has(ProbeWebServiceClientAdapter.JSON_FIRMWAREUPDATEDAT)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_FIRMWAREUPDATEDAT)) {
					probe.setFirmwareUpdatedAt(json
							.getString(ProbeWebServiceClientAdapter.JSON_FIRMWAREUPDATEDAT));
					// This is a side effect. Every extraction that carries firmwareUpdatedAt also
					// persists it in preferences, including each item extracted by getAll.
					PreferencesUtils.getInstance().setFirmwareUpdatedAt(
							context, probe.getFirmwareUpdatedAt());
				}
				if (json.has(ProbeWebServiceClientAdapter.JSON_HARDWAREVERSION)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_HARDWAREVERSION))
					probe.setHardwareVersion(json.getInt(ProbeWebServiceClientAdapter.JSON_HARDWAREVERSION));
				// The meter type is reset to 0 when absent, so a reused probe object cannot keep a
				// stale type.
				if (json.has(ProbeWebServiceClientAdapter.JSON_METERTYPE)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_METERTYPE))
					probe.setMeterType(json.getInt(ProbeWebServiceClientAdapter.JSON_METERTYPE));
				else
					probe.setMeterType(0);
				if (json.has(ProbeWebServiceClientAdapter.JSON_RATE)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_RATE))
					probe.setRate(json.getInt(ProbeWebServiceClientAdapter.JSON_RATE));
				if (json.has(ProbeWebServiceClientAdapter.JSON_WIFI)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_WIFI))
					probe.setWifi(json.getBoolean(ProbeWebServiceClientAdapter.JSON_WIFI));

				// When absent, the signal strength falls back to the shared default in
				// PreferencesUtils rather than keeping the old value.
				if (json.has(ProbeWebServiceClientAdapter.JSON_RSSI)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_RSSI))
					probe.setRssi(json.getInt(ProbeWebServiceClientAdapter.JSON_RSSI));
				else
					probe.setRssi(PreferencesUtils.RSSI_DEFAULT_VALUE);

				// An absent or null flag means the meter is treated as not validated.
				if (json.has(ProbeWebServiceClientAdapter.JSON_VALIDATED_METER)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_VALIDATED_METER))
					probe.setValidated_meter(json
							.getBoolean(ProbeWebServiceClientAdapter.JSON_VALIDATED_METER));
				else
					probe.setValidated_meter(false);

				if (json.has(ProbeWebServiceClientAdapter.JSON_SUBSCRIPTION)
						&& !json.isNull(ProbeWebServiceClientAdapter.JSON_SUBSCRIPTION)) {
					// Any failure while reading the nested subscription is caught here, so it
					// never invalidates the probe. In that case the probe keeps whatever
					// subscription it already had.
					try {
						final SubscriptionWebServiceClientAdapter subscriptionAdapter = new SubscriptionWebServiceClientAdapter(
								context);
						final Subscription subscription = new Subscription();
						if (subscriptionAdapter
								.extract(json.optJSONObject(ProbeWebServiceClientAdapter.JSON_SUBSCRIPTION),
										subscription)) {
							probe.setSubscription(subscription);
						}
					} catch (Exception e) {
						Log.e(TAG, "Json doesn't contains Subscription data");
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Helper method to get displayable User Profile address stored in Json,
	 * without empty lines in layout
	 * 
	 * @param jsonProbe
	 *            json object holding the address fields
	 * @return the formatted address, empty if no field is set
	 * @throws JSONException
	 */
	private StringBuilder getDisplayableUserProfileAddress(JSONObject jsonProbe)
			throws JSONException {
		// With org.json, isNull is also true when the key is absent, so missing fields become null
		// here instead of throwing.
		final String address1 = jsonProbe.isNull(ProbeWebServiceClientAdapter.JSON_ADDRESS) ? null
				: jsonProbe.getString(ProbeWebServiceClientAdapter.JSON_ADDRESS);
		final String address2 = jsonProbe.isNull(ProbeWebServiceClientAdapter.JSON_ADDRESS2) ? null
				: jsonProbe.getString(ProbeWebServiceClientAdapter.JSON_ADDRESS2);
		final String zipcode = jsonProbe.isNull(ProbeWebServiceClientAdapter.JSON_ZIPCODE) ? null
				: jsonProbe.getString(ProbeWebServiceClientAdapter.JSON_ZIPCODE);
		final String city = jsonProbe.isNull(ProbeWebServiceClientAdapter.JSON_CITY) ? null
				: jsonProbe.getString(ProbeWebServiceClientAdapter.JSON_CITY);
		final String country = jsonProbe.isNull(ProbeWebServiceClientAdapter.JSON_COUNTRY) ? null
				: jsonProbe.getString(ProbeWebServiceClientAdapter.JSON_COUNTRY);

		return getDisplayableUserProfileAddress(address1, address2,
				zipcode, city, country);

	}

	/**
	 * Helper method to get displayable User Profile address, without empty
	 * lines in layout
	 * 
	 * @param address1
	 * @param address2
	 * @param zipcode
	 * @param city
	 * @param country
	 *            country code, shown as its display name
	 * @return the formatted address, empty if no field is set
	 */
	public static StringBuilder getDisplayableUserProfileAddress(
			final String address1, final String address2, final String zipcode,
			final String city, String country) {
		// Each part is appended only if non-empty, which avoids blank lines and dangling
		// separators. Note that zipcode starts a new line with ",\n", and city joins it with ", ".
		// For example, address1 "1 rue X", zipcode "75001", city "Paris" and country "FR" give "1
		// rue X,\n75001, Paris, " followed by the country's display name. If address1 is empty,
		// the result starts with the separator of the first non-empty part.
		final StringBuilder displayableAddress = new StringBuilder();
		if (!TextUtils.isEmpty(address1)) {
			displayableAddress.append(address1);
		}
		if (!TextUtils.isEmpty(address2)) {
			displayableAddress.append(",\n");
			displayableAddress.append(address2);
		}
		if (!TextUtils.isEmpty(zipcode))
			displayableAddress.append(",\n").append(zipcode);
		if (!TextUtils.isEmpty(city))
			displayableAddress.append(", ").append(city);
		if (!TextUtils.isEmpty(country)) {
			// The country is expected to be a country code. Its display name is rendered in the
			// device's default locale.
			final Locale loc = new Locale("", country);
			displayableAddress.append(", ").append(loc.getDisplayCountry());
		}
		return displayableAddress;
	}

	/**
	 * Transform the probe into corresponding JSON representation
	 * 
	 * @param probe
	 *            to convert into JSON
	 * @return JSON object that represents the probe
	 */
	@Override
	public JSONObject itemToJson(Probe probe) {
		// Only this subset of fields is sent. Address parts, firmware, hardware, meter type, rssi
		// and validated_meter are never written. If a put fails, the error is logged and the
		// partly filled object is still returned.
		JSONObject json = new JSONObject();
		try {
			json.put(ProbeWebServiceClientAdapter.JSON_ID, probe.getId());
			json.put(ProbeWebServiceClientAdapter.JSON_PRM, probe.getPrm());
			json.put(ProbeWebServiceClientAdapter.JSON_BUILDING, probe.getBuilding());
			json.put(ProbeWebServiceClientAdapter.JSON_HOUSING, probe.getHousing());
			json.put(ProbeWebServiceClientAdapter.JSON_LEVEL, probe.getLevel());
			json.put(ProbeWebServiceClientAdapter.JSON_AREA, probe.getArea());
			json.put(ProbeWebServiceClientAdapter.JSON_ZIPCODE, probe.getZipcode());
			json.put(ProbeWebServiceClientAdapter.JSON_RATE, probe.getRate());
			json.put(ProbeWebServiceClientAdapter.JSON_WIFI, probe.isWifi());
			// The subscription is sent as a reference holding only its id, not as a full object.
			if (probe.getSubscription() != null) {
				SubscriptionWebServiceClientAdapter subscriptionAdapter = new SubscriptionWebServiceClientAdapter(
						context);
				json.put(ProbeWebServiceClientAdapter.JSON_SUBSCRIPTION,
						subscriptionAdapter.itemIdToJson(probe
								.getSubscription()));
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return json;
	}

	/**
	 * Transform the probe into JSON representation with id field only
	 * 
	 * @param probe
	 *            to convert into JSON
	 * @return JSON object that represents the id of the probe
	 */
	@Override
	public JSONObject itemIdToJson(Probe probe) {
		// This contains only the id. A put failure is logged and yields an empty object.
		JSONObject json = new JSONObject();
		try {
			json.put(ProbeWebServiceClientAdapter.JSON_ID, probe.getId());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return json;
	}

	@Override
	public int extractItems(JSONObject json, String jsonListName,
			List<Probe> items, int maxItems) throws JSONException {
		final JSONArray jsonArray = json.optJSONArray(jsonListName);
		if (jsonArray != null) {
			int totalItems = jsonArray.length();

			// A maxItems of zero or less means no limit. A positive value truncates the list to at
			// most that many entries.
			if ((maxItems > 0) && (totalItems > maxItems))
				totalItems = maxItems;

			for (int i = 0; i < totalItems; ++i) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				Probe item = new Probe();
				// The result of extract is not checked, so an array entry without an id is still
				// added as an otherwise default Probe.
				extract(jsonItem, item);
				// Additions are synchronized on the caller's list so that a list shared with other
				// threads is not modified concurrently.
				synchronized (items) {
					items.add(item);
				}
			}
		}

		// The returned count is the server's "nbt" total, not the number added to the list, and it
		// is 0 when Meta lacks "nbt". Without Meta the result is -1, even if items were added.
		if (!json.isNull("Meta")) {
			JSONObject jsonMeta = json.optJSONObject("Meta");
			return jsonMeta.optInt("nbt", 0);
		}

		return -1;
	}

	@Override
	public int extractItems(JSONObject json, String jsonListName,
			List<Probe> items) throws JSONException {
		// A limit of 0 means every array entry is extracted.
		return extractItems(json, jsonListName, items, 0);
	}

}
