/*
 * Maps eligibility results between JSON and EligibilityResult objects and sends them through the
 * inherited REST helpers. getAll lists every result under the shared path, while get, update and
 * delete address one record by the user id stored in preferences, not by the item's own id. Each
 * request method calls invokeRequest, then checks isValidResponse and isValidRequest, then parses
 * with extract or extractItems. The request methods return 0 on success and -1 on any failed check
 * or parse error; getAll instead returns the total count from the response metadata.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EligibilityResultWebServiceClientAdapterBase extends WebServiceClientAdapter<EligibilityResult> {

	protected static final String TAG = "EligiWSClientAdapter";
	
	/**
	 * Each shorter constructor passes null for the next missing argument until the five-argument
	 * form hands everything to the superclass.
	 */
	public EligibilityResultWebServiceClientAdapterBase(Context context) {
		this(context, null);
	}

	public EligibilityResultWebServiceClientAdapterBase(Context context, Integer userId) {
		this(context, null, userId);
	}

	public EligibilityResultWebServiceClientAdapterBase(Context context, String uri, Integer userId) {
		this(context, uri, userId, null);
	}
	
	public EligibilityResultWebServiceClientAdapterBase(Context context, String uri, Integer userId, String restFormat) {
		this(context, uri, userId, restFormat, null);
	}
	
	public EligibilityResultWebServiceClientAdapterBase(Context context, String uri, Integer userId, String restFormat, String restFormatConfigName) {
		super(context, uri, userId, restFormat, restFormatConfigName);
	}

	@Override
	public int getAll(List<EligibilityResult> items) {
		// The list URL is the bare path followed by REST_FORMAT, with no id segment.
		String url = String.format(getUri() + "%s",  REST_FORMAT);
		String data = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
	            // The result is the "nbt" total from the "Meta" object, not the number of items
	            // added, and is -1 when "Meta" is absent.
	            return extractItems(json, "EligibilityResults", items);
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	public static String getUri() {
		// The path comes from the subscription adapter, so changing that path also moves every
		// request made here.
		return SubscriptionWebServiceClientAdapterBase.getUri();
	}

	@Override
	public int get(EligibilityResult item) {
		// The record is chosen by the stored user id, so the id inside item plays no part in the
		// URL.
		String url = String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT);
		String data = invokeRequest(RestClient.Verb.GET, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
				// Returns -1 when the response lacks an "id" key, because extract then reports
				// failure and sets nothing.
				return extract(json, item) ? 0 : -1;
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	public int update(EligibilityResult item) {
		String url = String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT);
		// Only the fields that itemToJson writes are sent in the PUT body.
		JSONObject requestData = itemToJson(item);
		String data = invokeRequest(RestClient.Verb.PUT, url, requestData);
		if (isValidResponse(data) && isValidRequest()) {
			try  {
				JSONObject json = new JSONObject(data);
				// The result of extract is ignored, so 0 is returned once the response parses as
				// JSON, even without an "id".
				extract(json, item);
				return 0;
			}catch(JSONException e) {
				Log.e(TAG, e.getMessage());				
			}
		}
		return -1;
	}

	@Override
	public int delete(EligibilityResult item) {
		String url = String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT);
		// No body is sent, and success rests only on the response and request checks.
		String data = invokeRequest(RestClient.Verb.DELETE, url, null);
		if (isValidResponse(data) && isValidRequest()) {
			return 0;
		}
		return -1;
	}

    /**
     * Key names used by extract, itemToJson and itemIdToJson, which read them through the
     * EligibilityResultWebServiceClientAdapter name.
     */
    protected static String JSON_ID = "id";
    protected static String JSON_CREATED_AT = "createdAt";
    protected static String JSON_USER_CASE_CODE = "userCaseCode";
    protected static String JSON_WIFI_SIGNAL_FORCE = "wifiSignalForce";
    protected static String JSON_IP_ADDRESS = "ipAddress";
    protected static String JSON_CGU_VALID_DATE = "cguValidDate";
    protected static String JSON_SENT = "sent";

	public boolean isValidJSON(JSONObject jsonObject) {
		// has() is true even when the value is JSON null, so an object with "id": null still
		// passes.
		return jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_ID);
	}

	@Override 
	public boolean extract(JSONObject jsonObject, EligibilityResult item) {
		boolean success = isValidJSON(jsonObject);
		if (success) {
			try { 
				// Each field is copied only when its key is present and not null, so missing keys
				// leave the item's existing value in place.
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_ID) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_ID)) { 
					item.setId(jsonObject.getInt(EligibilityResultWebServiceClientAdapter.JSON_ID));
				}			
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_CREATED_AT) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_CREATED_AT)) { 
					item.setCreatedAt(new DateTime(jsonObject.getString(EligibilityResultWebServiceClientAdapter.JSON_CREATED_AT)));
				}
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_USER_CASE_CODE) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_USER_CASE_CODE)) { 
					item.setUserCaseCode(jsonObject.getString(EligibilityResultWebServiceClientAdapter.JSON_USER_CASE_CODE));
				}
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_WIFI_SIGNAL_FORCE) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_WIFI_SIGNAL_FORCE)) { 
					item.setWifiSignalForce(jsonObject.getInt(EligibilityResultWebServiceClientAdapter.JSON_WIFI_SIGNAL_FORCE));
				}
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_CGU_VALID_DATE) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_CGU_VALID_DATE)) { 
					item.setCguValidDate(new DateTime(jsonObject.getString(EligibilityResultWebServiceClientAdapter.JSON_CGU_VALID_DATE)));
				}
				if (jsonObject.has(EligibilityResultWebServiceClientAdapter.JSON_SENT) && ! jsonObject.isNull(EligibilityResultWebServiceClientAdapter.JSON_SENT)) { 
					item.setSent(jsonObject.getBoolean(EligibilityResultWebServiceClientAdapter.JSON_SENT));
				}
			}catch(JSONException e) {
				// A type mismatch stops the remaining fields, but fields already set stay set and
				// true is still returned.
				Log.e(TAG, e.getMessage());
			}
		}
		return success;
	}

	@Override
	public JSONObject itemToJson(EligibilityResult item) {
		// Only the user case code, wifi signal force and CGU valid date are written; id, createdAt
		// and sent are left out.
		JSONObject lJsonItem = new JSONObject();
		try { 
			lJsonItem.put(EligibilityResultWebServiceClientAdapter.JSON_USER_CASE_CODE, item.getUserCaseCode());
			lJsonItem.put(EligibilityResultWebServiceClientAdapter.JSON_WIFI_SIGNAL_FORCE, item.getWifiSignalForce());
			lJsonItem.put(EligibilityResultWebServiceClientAdapter.JSON_CGU_VALID_DATE, item.getCguValidDate());
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return lJsonItem;
	}

	@Override
	public JSONObject itemIdToJson(EligibilityResult item) {
		JSONObject lJsonItem = new JSONObject();
		try { 
			lJsonItem.put(EligibilityResultWebServiceClientAdapter.JSON_ID, item.getId());
		}catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return lJsonItem;
	}

	@Override
	public int extractItems(JSONObject jsonObject, String jsonArrayName, List<EligibilityResult> items, int maxItems) throws JSONException {
		// optJSONArray yields null when the key is missing or not an array, and then no items are
		// added.
		JSONArray jsonArray = jsonObject.optJSONArray(jsonArrayName);
		if (jsonArray != null) {
			int nbItems = jsonArray.length();
			// A positive maxItems caps the loop; for example, 10 elements with maxItems 3 reads
			// only the first 3, while 0 or less reads all.
			if (maxItems > 0 && nbItems > maxItems) {
				nbItems = maxItems;
			}
			for (int i = 0; i < nbItems; i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				EligibilityResult item = new EligibilityResult();
				// Items are added even when extract finds no "id", so the list can hold entries
				// whose fields were never filled.
				extract(jsonItem, item);
				// Adding under the list's own lock keeps concurrent adds consistent for any other
				// code that also locks on that list.
				synchronized(items) {
					items.add(item);
				}
			}
		}
		int totalNbItems = -1;
		// isNull is true for a missing key as well, so no "Meta" gives -1, and a "Meta" without
		// "nbt" gives 0.
		if (! jsonObject.isNull("Meta")) {
			totalNbItems = jsonObject.optJSONObject("Meta").optInt("nbt", 0);
		}
		return totalNbItems;
	}

	@Override
	public int extractItems(JSONObject jsonObject, String jsonArrayName, List<EligibilityResult> items) throws JSONException {
		// Passing 0 means no cap, so every array element is read.
		return extractItems(jsonObject, jsonArrayName, items, 0);
	}
}
