/*
 * Converts User records to and from JSON and moves them over a REST resource named "user". Each
 * request method builds a URI from getUri() plus REST_FORMAT, sends it through invokeRequest,
 * checks the reply with isValidResponse and isValidRequest, and parses the body with extract or
 * extractItems. Each request method returns -1 on failure and 0 or an item count on success.
 * Subscriptions are read and written by a SubscriptionWebServiceClientAdapter built from the same
 * Context.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.roles.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserWebServiceClientAdapterBase extends WebServiceClientAdapter<User> {
	/**
	 * Log tag shared by every error this class logs, mostly messages of caught JSONExceptions.
	 */
	protected static final String TAG = "UserWSClientAdapter";
	public static final String TIME_FORMAT	= "HH:mm:ss";
	
	/********** User json key **********/
    // Json key object
    protected static String JSON_ID 			= "id";
    /**
     * Keys of the server's user object; extract and itemToJson read them through
     * UserWebServiceClientAdapter, so both directions stay on the same names.
     */
    protected static String JSON_CUSTOMERID 	= "customerId";
    protected static String JSON_REFERENCE 		= "reference";
    protected static String JSON_EMAILNOTIFICATION 	= "emailNotification"; 
    protected static String JSON_YPE_OF_USER_NAME 	= "type_of_user";
    protected static String JSON_EMAIL 			= "email";
    protected static String JSON_PASSWORD 		= "password";
    protected static String JSON_USERNAME 		= "userName";
    protected static String JSON_FIRST_NAME 	= "firstname";
    protected static String JSON_LAST_NAME 		= "lastname";
    protected static String JSON_PHONE1 		= "phone";
    protected static String JSON_PHONE2 		= "phone2";
    protected static String JSON_MOBILE_ID 		= "mobileId";
    protected static String JSON_SUBSCRIPTIONS 	= "subscriptions";
    protected static String JSON_TDE_USER 		= "tde_user";
    protected static String JSON_IS_HOME_SELLER	= "is_home_seller";
    protected static String JSON_EMAIL_VERIFIED	= "is_email_verified";
    protected static String JSON_CGU_VALIDATED	= "is_gcu_validated";
    protected static String JSON_USER_NEED_PASSWORD_UPDATE	= "need_to_update_password";
    protected static String JSON_NTF_USER_PREFERENCES = "ntf_user_preferences";


	// Json key object
    protected static String JSON_OBJECT_USER = "User";


	/********** Constructor methods **********/
	public UserWebServiceClientAdapterBase(Context context) {
		// Each shorter constructor passes null for the missing arguments and ends in the
		// five-argument form, which hands everything to WebServiceClientAdapter.
		this(context, null);
	}
	public UserWebServiceClientAdapterBase(Context context, Integer userId) {
		this(context, null, userId);
	}
	public UserWebServiceClientAdapterBase(Context c, String username, Integer userId) {
		this(c, username, userId, null);
	}
	public UserWebServiceClientAdapterBase(Context c, String username, Integer userId, String password) {
		this(c, username, userId, password, null);
	}
	public UserWebServiceClientAdapterBase(Context c, String username, Integer userId, String password, String userImei) {
		super(c, username, userId, password, userImei);
	}
	
	
	/********** Get methods **********/
	@Override
	public int getAll(List<User> items) {
		// The list call has no id segment, only "user" followed by REST_FORMAT; users are read
		// from the "Users" array of the reply.
		String request 	= invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s", REST_FORMAT), null);
		if (!isValidResponse(request) || !isValidRequest()) {
			return -1;
		}

		try {
			JSONObject jsonResponse = new JSONObject(request);
			// Returns whatever extractItems returns: the "nbt" total from "Meta", 0 if that key is
			// absent, or -1 if "Meta" is missing, which looks the same as a failed request.
			return extractItems(jsonResponse, "Users", items);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return -1;
	}
	@Override
	public int get(User item) {
		// The id comes from the passed item, so with id 42 the path is "user/42" followed by
		// REST_FORMAT; the reply is written back into that same object.
		String request 		= invokeRequest(RestClient.Verb.GET, String.format(getUri() + "/%s%s", item.getId(), REST_FORMAT), null);
		if (!isValidResponse(request) || !isValidRequest()) {
			return -1;
		}

		try {
			// extract returns false when the reply has no "id" key, and that becomes -1 here.
			return extract(new JSONObject(request), item) ? 0 : -1;
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return -1;
	}

	
	/********** Update methods **********/
	public int update(User item) {
		// The path uses the user id kept in preferences, not item.getId(), so this only ever
		// updates the signed-in user.
		String userUri 	= String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT);
		String request 	= invokeRequest(RestClient.Verb.PUT, userUri, itemToJson(item));
		if (!isValidResponse(request) || !isValidRequest()) {
			return -1;
		}
		try {
			// The server's reply overwrites the item's fields; the boolean from extract is
			// ignored, so a reply without "id" still returns 0.
			extract(new JSONObject(request),item);
			return 0;
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return -1;
	}


	
	/********** Delete methods **********/
	@Override
	public int delete(User item) {
		// As in update, the target is the stored user id and the item argument is not read; no
		// reply body is parsed.
		String request = invokeRequest(RestClient.Verb.DELETE, String.format(getUri() + "/%s%s", PreferencesUtils.getInstance().getUserId(context), REST_FORMAT), null);
		if (!isValidResponse(request) || !isValidRequest()) {
			return -1;
		}
		
		return 0;
	}
	

	/********** JSON methods **********/
	public boolean isValidJSON(JSONObject json) {
		// A JSON object counts as a user only if it has an "id" key, even when that key's value is
		// null.
		return json.has(UserWebServiceClientAdapter.JSON_ID);
	}
	
	@Override
	public boolean extract(JSONObject json, User item) {
	    // When the object fails isValidJSON, the item is left untouched and false is returned.
	    boolean isValidJSON = isValidJSON(json);
	    if (isValidJSON) {
    		try {
    		    // Every field is copied only if its key is present and not null, so missing keys
    		    // keep the item's earlier values.
    		    if (json.has(UserWebServiceClientAdapter.JSON_ID) && !json.isNull(UserWebServiceClientAdapter.JSON_ID)) {item.setId(json.getInt(UserWebServiceClientAdapter.JSON_ID));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_CUSTOMERID) && !json.isNull(UserWebServiceClientAdapter.JSON_CUSTOMERID)) {item.setCustomerId(json.getString(UserWebServiceClientAdapter.JSON_CUSTOMERID));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_REFERENCE) && !json.isNull(UserWebServiceClientAdapter.JSON_REFERENCE)) {item.setReference(json.getString(UserWebServiceClientAdapter.JSON_REFERENCE));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_EMAILNOTIFICATION) && !json.isNull(UserWebServiceClientAdapter.JSON_EMAILNOTIFICATION)) {item.setEmailNotification(json.getString(UserWebServiceClientAdapter.JSON_EMAILNOTIFICATION));}
				if (json.has(UserWebServiceClientAdapter.JSON_CGU_VALIDATED) && !json.isNull(UserWebServiceClientAdapter.JSON_CGU_VALIDATED)) {
					boolean isGCUValidated = json.getBoolean(UserWebServiceClientAdapter.JSON_CGU_VALIDATED);
					item.setAreCguValidated(isGCUValidated);
				}
				if (json.has(UserWebServiceClientAdapter.JSON_EMAIL_VERIFIED) && !json.isNull(UserWebServiceClientAdapter.JSON_EMAIL_VERIFIED)) {
					boolean isEmailVerified = json.getBoolean(UserWebServiceClientAdapter.JSON_EMAIL_VERIFIED);
					item.setEmailValidated(isEmailVerified);
				}

				if (json.has(UserWebServiceClientAdapter.JSON_USER_NEED_PASSWORD_UPDATE) && !json.isNull(UserWebServiceClientAdapter.JSON_USER_NEED_PASSWORD_UPDATE)){
					boolean needToUpdatePassword = json.getBoolean(UserWebServiceClientAdapter.JSON_USER_NEED_PASSWORD_UPDATE);
					item.setNeedToUpdatePassword(needToUpdatePassword);
				}
    		    if (json.has(UserWebServiceClientAdapter.JSON_EMAIL) && !json.isNull(UserWebServiceClientAdapter.JSON_EMAIL)) {item.setEmail(json.getString(UserWebServiceClientAdapter.JSON_EMAIL));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_PASSWORD) && !json.isNull(UserWebServiceClientAdapter.JSON_PASSWORD)) {item.setPassword(json.getString(UserWebServiceClientAdapter.JSON_PASSWORD));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_USERNAME) && !json.isNull(UserWebServiceClientAdapter.JSON_USERNAME)) {item.setUserName(json.getString(UserWebServiceClientAdapter.JSON_USERNAME));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_FIRST_NAME) && !json.isNull(UserWebServiceClientAdapter.JSON_FIRST_NAME)) {item.setFirstName(json.getString(UserWebServiceClientAdapter.JSON_FIRST_NAME));}

    		    // get the type of the user
				if (json.has(UserWebServiceClientAdapter.JSON_YPE_OF_USER_NAME) && !json.isNull(UserWebServiceClientAdapter.JSON_YPE_OF_USER_NAME)) {
					String sRole = json.getString(UserWebServiceClientAdapter.JSON_YPE_OF_USER_NAME);
					Type role = Type.fromString(sRole);
					if (role == null || role == Type.UNKNOWN) {
						Crashlytics.logException(new Exception("Role null or unknown for json role: " + sRole));
					}
					item.setUserType(role);
				} else {
					Crashlytics.logException(new Exception("No role found for user"));
					item.setUserType(Type.UNKNOWN);
				}

    		    if (json.has(UserWebServiceClientAdapter.JSON_LAST_NAME) && !json.isNull(UserWebServiceClientAdapter.JSON_LAST_NAME)) {item.setLastName(json.getString(UserWebServiceClientAdapter.JSON_LAST_NAME));}
				// Both keys feed setPhone; "phone" is applied after "phone2", so when both exist
				// the value of "phone" is kept.
				if (json.has(UserWebServiceClientAdapter.JSON_PHONE2) && !json.isNull(UserWebServiceClientAdapter.JSON_PHONE2)) {item.setPhone(json.getString(UserWebServiceClientAdapter.JSON_PHONE2));}
			    if (json.has(UserWebServiceClientAdapter.JSON_PHONE1) && !json.isNull(UserWebServiceClientAdapter.JSON_PHONE1)) {item.setPhone(json.getString(UserWebServiceClientAdapter.JSON_PHONE1));}
    		    if (json.has(UserWebServiceClientAdapter.JSON_SUBSCRIPTIONS) && !json.isNull(UserWebServiceClientAdapter.JSON_SUBSCRIPTIONS)) {
    		    	ArrayList<Subscription> subscriptions = new ArrayList<>();
    		    	// Subscriptions are parsed by their own adapter under the "subscriptions" key,
    		    	// inside a nested try so a bad subscription array does not stop the steps
    		    	// after it.
    		    	SubscriptionWebServiceClientAdapter adapter = new SubscriptionWebServiceClientAdapter(context);
					try {
						adapter.extractItems(json,UserWebServiceClientAdapter.JSON_SUBSCRIPTIONS,subscriptions);
						item.setSubscriptions(subscriptions);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}

	    		}
				// Unlike the other fields, notification preferences are cleared to null when the
				// key is absent, so stale values do not survive a refresh.
				if (json.has(JSON_NTF_USER_PREFERENCES) && !json.isNull(JSON_NTF_USER_PREFERENCES)) {item.setNtfUserPreferences(json.getString(JSON_NTF_USER_PREFERENCES));} else {item.setNtfUserPreferences(null);}
    		} catch (JSONException e) {
    			Log.e(TAG, e.getMessage());
    		}
	    }
	    return isValidJSON;
	}
	
	@Override
	public JSONObject itemToJson(User item) {
		// Only id, customer id, reference, email notification, email, password, user name and
		// subscription ids are written. With org.json, putting a null value drops the key rather
		// than writing JSON null.
		JSONObject json = new JSONObject();
		try {
		    json.put(UserWebServiceClientAdapter.JSON_ID, item.getId());
		    json.put(UserWebServiceClientAdapter.JSON_CUSTOMERID, item.getCustomerId());
		    json.put(UserWebServiceClientAdapter.JSON_REFERENCE, item.getReference());
		    json.put(UserWebServiceClientAdapter.JSON_EMAILNOTIFICATION, item.getEmailNotification());
		    json.put(UserWebServiceClientAdapter.JSON_EMAIL, item.getEmail());
		    json.put(UserWebServiceClientAdapter.JSON_PASSWORD, item.getPassword());
		    json.put(UserWebServiceClientAdapter.JSON_USERNAME, item.getUserName());
		    if (item.getSubscriptions() != null) {
	    		SubscriptionWebServiceClientAdapter adapter = new SubscriptionWebServiceClientAdapter(context);
	    		// Subscriptions are sent as ids through itemsIdToJson, not as full objects.
	    		json.put(UserWebServiceClientAdapter.JSON_SUBSCRIPTIONS, adapter.itemsIdToJson(item.getSubscriptions()));
		    }
		} catch (JSONException e) {
		    Log.e(TAG, e.getMessage());
		}
		// After a JSONException the object may be partly filled, and it is returned anyway.
		return json;
	}

	@Override
	public JSONObject itemIdToJson(User item) {
		// Minimal reference form: an object whose only key is the user's id.
		JSONObject json = new JSONObject();
		try {
		    json.put(UserWebServiceClientAdapter.JSON_ID, item.getId());
		} catch (JSONException e) {
		    Log.e(TAG, e.getMessage());
		}
		return json;
	}

	@Override
	public int extractItems(JSONObject json, String key, List<User> items, int max) throws JSONException {
	    // A missing or non-array key yields no items, but the "Meta" lookup below still runs.
	    JSONArray array = json.optJSONArray(key);

	    if (array != null) {
		    int count = array.length();
		    // A max of zero or less means no cap. An array of 10 with max 4 yields 4 users, and
		    // with max 0 it yields all 10.
		    if (max > 0 && count > max) {
		    	count 	= max;
		    }
		    for (int i = 0; i < count; i++) {
				JSONObject jsonObjectItem = array.getJSONObject(i);
				User item = new User();
				// The result of extract is not checked, so entries without "id" are still added as
				// empty User objects.
				extract(jsonObjectItem, item);
				// Adds are synchronized on the caller's list, so threads that share one list do
				// not interleave their writes.
				synchronized (items) {
					items.add(item);
				}
		    }
	    }

	    // "nbt" holds the total number of items on the server
	    if (!json.isNull("Meta")) {
		    JSONObject meta = json.optJSONObject("Meta");
		    // This is the server's total count, which can be more than the number of items added
		    // to the list.
		    return meta.optInt("nbt", 0);
	    } else {
	    	return -1;
	    }
	}
	@Override
	public int extractItems(JSONObject json, String key, List<User> items) throws JSONException {
	    // Delegates with max 0, which means the whole array is read.
	    return extractItems(json, key, items, 0);
	}

	/**
	 * Base path segment that every request in this class appends REST_FORMAT or an id to.
	 */
	public static String getUri() {
		return "user";
	}
}
