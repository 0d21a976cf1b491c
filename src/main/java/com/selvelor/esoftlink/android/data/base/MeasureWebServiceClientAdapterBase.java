/*
 * Converts Measure objects to and from JSON and runs list, read, update and delete requests on the
 * fixed "measure" path, addressing single records by the measure's own id. Every request goes
 * through invokeRequest and the inherited isValidResponse and isValidRequest checks. Responses are
 * then parsed with extract, or with extractItems for lists. extract fills only the fields present
 * in the JSON and parses timestamps with one fixed pattern, which itemToJson also uses when
 * writing, so dates round-trip. Separate helpers build the history request parameter and read
 * history metadata into a HistoryMetadata.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.MeasureWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.HistoryMetadata;
import com.selvelor.esoftlink.android.entity.Measure;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MeasureWebServiceClientAdapterBase extends WebServiceClientAdapter<Measure> {

	protected static final String TAG = "MeasureWSClientAdapter";
	
	/**
	 * Shorter constructors fill the missing trailing arguments with null until the five-argument
	 * form calls the superclass.
	 */
	public MeasureWebServiceClientAdapterBase(Context context) {
		this(context, null);
	}

	public MeasureWebServiceClientAdapterBase(Context context, Integer userId) {
		this(context, null, userId);
	}

	public MeasureWebServiceClientAdapterBase(Context context, String uri, Integer userId) {
		this(context, uri, userId, null);
	}
	
	public MeasureWebServiceClientAdapterBase(Context context, String uri, Integer userId, String restFormat) {
		this(context, uri, userId, restFormat, null);
	}
	
	public MeasureWebServiceClientAdapterBase(Context context, String uri, Integer userId, String restFormat, String restFormatConfigName) {
		super(context, uri, userId, restFormat, restFormatConfigName);
	}

	@Override
	public int getAll(List<Measure> items) {
		// For example, this gives "measure" directly followed by REST_FORMAT, with no id segment.
		String url = String.format(getUri() + "%s", REST_FORMAT);
		String data = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
	            // Returns the "nbt" total from "Meta", or -1 when "Meta" is absent, rather than
	            // the count of parsed items.
	            return extractItems(json, "Measures", items);
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	public static String getUri() {
		return "measure";
	}

	@Override
	public int get(Measure item) {
		// An item with id 12 gives "measure/12" followed by REST_FORMAT; a null id is formatted as
		// the text "null".
		String url = String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT);
		String data = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
				// extract here always returns true, so get returns 0 whenever the response parses
				// as JSON, whether or not it holds an id.
				return extract(json, item) ? 0 : -1;
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	public int update(Measure item) {
		String url = String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT);
		JSONObject requestData = itemToJson(item);
		// The PUT body carries the fields chosen by itemToJson, and the response is parsed back
		// into the same item.
		String data = invokeRequest(RestClient.Verb.PUT, url, requestData);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
				extract(json, item);
				return 0;
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	@Override
	public int delete(Measure item) {
		// No body is sent, so the record to delete is given only by the id in the URL.
		String url = String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT);
		String data = invokeRequest(RestClient.Verb.DELETE, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			return 0;
		}
		return -1;
	}

	protected static String JSON_OBJECT_MEASURE = "Measure";
	/**
	 * Key names read through the MeasureWebServiceClientAdapter name by the parsing and building
	 * methods below.
	 */
	protected static String JSON_ID = "id";
	protected static String JSON_TIME = "time";
	protected static String JSON_RELATEDAT = "relatedAt";
	protected static String JSON_LAST = "last";
	protected static String JSON_MIN = "min";
	protected static String JSON_MAX = "max";
	protected static String JSON_CUSTOM_MIN = "customPowerMin";
	protected static String JSON_CUSTOM_MAX = "customPowerMax";
	protected static String JSON_SUBSCRIBED = "subscribed";
	protected static String JSON_TIME_LIMIT_BEFORE_POWER_FAILURE = "timeLimitBeforePowerFailure";
	protected static String JSON_ISCONNECTED = "isConnected";
	public static final String TIME_FORMAT = "HH:mm:ss";

	public boolean isValidJSON(JSONObject jsonObject) {
		// True whenever the key exists, even with a null value; extract in this class does not
		// call it.
		return jsonObject.has(MeasureWebServiceClientAdapter.JSON_ID);
	}

	@Override 
	public boolean extract(JSONObject jsonObject, Measure item) {
		// Every field is optional: absent or null keys leave the item unchanged, and the method
		// returns true in every case.
		try { 
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_ISCONNECTED) && !jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_ISCONNECTED)) { 
				item.setConnected(jsonObject.getBoolean(MeasureWebServiceClientAdapter.JSON_ISCONNECTED));
			}			
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_ID) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_ID)) { 
				item.setId(jsonObject.getInt(MeasureWebServiceClientAdapter.JSON_ID));
			}			
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_TIME) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_TIME)) { 
				// withOffsetParsed keeps the offset written in the string as the DateTime's zone
				// instead of converting to the default zone.
				DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
				try {
					item.setTime(dtf.withOffsetParsed().parseDateTime(jsonObject.getString(MeasureWebServiceClientAdapter.JSON_TIME)));
				} catch(IllegalArgumentException e) {
					Log.e(TAG, e.getMessage());
				}
			}			
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_RELATEDAT) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_RELATEDAT)) { 
				DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
				try {
					item.setRelatedAt(dtf.withOffsetParsed().parseDateTime(jsonObject.getString(MeasureWebServiceClientAdapter.JSON_RELATEDAT)));
				} catch(IllegalArgumentException e) {
					Log.e(TAG, e.getMessage());
				}
			}			
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_LAST) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_LAST)) { 
				item.setLast(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_LAST));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_MIN) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_MIN)) { 
				item.setMin(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_MIN));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_MAX) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_MAX)) { 
				item.setMax(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_MAX));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_CUSTOM_MIN) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_CUSTOM_MIN)) { 
				item.setCustomMin(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_CUSTOM_MIN));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_CUSTOM_MAX) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_CUSTOM_MAX)) { 
				item.setCustomMax(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_CUSTOM_MAX));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_SUBSCRIBED) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_SUBSCRIBED)) { 
				// The subscribed value is read as a double, the same getter type as the limits.
				item.setSubscribed(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_SUBSCRIBED));
			}
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_TIME_LIMIT_BEFORE_POWER_FAILURE) && ! jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_TIME_LIMIT_BEFORE_POWER_FAILURE)) { 
				// The time limit is read as an int, so a fractional value is truncated by getInt.
				item.setTimeLimitBeforePowerFailure(jsonObject.getInt(MeasureWebServiceClientAdapter.JSON_TIME_LIMIT_BEFORE_POWER_FAILURE));
			}
		}catch(JSONException e) {
			// A JSONException stops the remaining fields, but fields already copied stay on the
			// item.
			Log.e(TAG, e.getMessage());
		}
		return true;
	}

	protected static String JSON_MISSING_DATA = "dataMissing";
	/**
	 * Returns true only when both "min" and "max" are present and not null; otherwise only
	 * dataMissing is touched.
	 */
	public boolean extractHistoryMetadata(JSONObject jsonObject, HistoryMetadata historyMetadata) {
		boolean success = false;
		try { 
			if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_MIN)  && !(jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_MIN)) && 
					jsonObject.has(MeasureWebServiceClientAdapter.JSON_MAX)  && !(jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_MAX))) {
				success = true;
				historyMetadata.setMin(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_MIN));
				historyMetadata.setMax(jsonObject.getDouble(MeasureWebServiceClientAdapter.JSON_MAX));
				// When "dataMissing" is absent or null, the flag is reset to false instead of
				// keeping an older value.
				if (jsonObject.has(MeasureWebServiceClientAdapter.JSON_MISSING_DATA) && !(jsonObject.isNull(MeasureWebServiceClientAdapter.JSON_MISSING_DATA))) {
					historyMetadata.setDataMissing(jsonObject.getBoolean(MeasureWebServiceClientAdapter.JSON_MISSING_DATA));
				} else
					historyMetadata.setDataMissing(false);
				success=true;
			}else {
				// Without both limits, the metadata keeps its old min and max, but dataMissing is
				// still cleared.
				historyMetadata.setDataMissing(false);
			}
			
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return success;
	}

	@Override
	public JSONObject itemToJson(Measure item) {
		JSONObject lJsonItem = new JSONObject();
		try { 
			// The id is always written, even though update already carries it in the URL.
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_ID, item.getId());
			// Null dates are left out, and present ones use the same pattern extract parses, so
			// they read back with their offset.
			if (item.getTime() != null) {
				lJsonItem.put(MeasureWebServiceClientAdapter.JSON_TIME, item.getTime().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
			}
			if (item.getRelatedAt() != null) {
				lJsonItem.put(MeasureWebServiceClientAdapter.JSON_RELATEDAT, item.getRelatedAt().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
			}
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_LAST, item.getLast());
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_MIN, item.getMin());
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_MAX, item.getMax());
			// The custom keys are filled from the item's custom values.
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_CUSTOM_MIN, item.getCustomMin());
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_CUSTOM_MAX, item.getCustomMax());
			// isConnected and the time limit before power failure are read by extract but never
			// written here.
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_SUBSCRIBED, item.getSubscribed());
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return lJsonItem;
	}

	@Override
	public JSONObject itemIdToJson(Measure item) {
		JSONObject lJsonItem = new JSONObject();
		try { 
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_ID, item.getId());
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return lJsonItem;
	}

	protected static String JSON_VIEW_PERIOD = "period";
	public JSONObject getHistoryMetadataReqJSONParam(String viewPeriod) {
		JSONObject lJsonItem = new JSONObject();
		try { 
			// With org.json, a null viewPeriod removes the key, so the result is an empty object.
			lJsonItem.put(MeasureWebServiceClientAdapter.JSON_VIEW_PERIOD, viewPeriod);
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return lJsonItem;
	}

	@Override
	public int extractItems(JSONObject jsonObject, String jsonArrayName, List<Measure> items, int maxItems) throws JSONException {
		// A missing key, or one that is not an array, gives null here, and then no items are
		// added.
		JSONArray jsonArray = jsonObject.optJSONArray(jsonArrayName);
		if (jsonArray != null) {
			int nbItems = jsonArray.length();
			// A positive maxItems limits the count; for example, 8 elements with maxItems 5 reads
			// 5, while 0 or less reads them all.
			if (maxItems > 0 && nbItems > maxItems) {
				nbItems = maxItems;
			}
			for (int i = 0; i < nbItems; i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				Measure item = new Measure();
				// The extract result is ignored, so every element becomes a Measure even when it
				// lacks an id.
				extract(jsonItem, item);
				// Locking on the list lets other code that locks the same list see each add
				// complete.
				synchronized(items) {
					items.add(item);
				}
			}
		}
		int totalNbItems = -1;
		// A missing "Meta" key also counts as null here, giving -1; a "Meta" without "nbt" gives
		// 0.
		if (! jsonObject.isNull("Meta")) {
			totalNbItems = jsonObject.optJSONObject("Meta").optInt("nbt", 0);
		}
		return totalNbItems;
	}

	@Override
	public int extractItems(JSONObject jsonObject, String jsonArrayName, List<Measure> items) throws JSONException {
		// Passing 0 means no cap, so every element of the array is read.
		return extractItems(jsonObject, jsonArrayName, items, 0);
	}

}
