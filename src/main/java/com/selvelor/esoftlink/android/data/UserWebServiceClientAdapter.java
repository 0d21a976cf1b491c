/*
 * Sends the app's user-account requests to a REST web service and turns the answers into result
 * codes or AccountApiStatus objects. Each call builds a JSON body, runs it through invokeRequest,
 * then reads the inherited statusCode and isValidRequest to judge the outcome. The user id, email,
 * password and auth token are read from and written to PreferencesUtils, so login must run before
 * the per-user calls that put the stored id in their paths. Delete and login-change calls first
 * re-authenticate with the stored email, through the shared singleton.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.account.AccountRegistration;
import com.selvelor.esoftlink.android.data.account.AccountRegistrationSuccessBody;
import com.selvelor.esoftlink.android.data.account.EmailVerifiedStatus;
import com.selvelor.esoftlink.android.data.account.EmptySuccessBody;
import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.data.account.HomeSellerAccountRegistrationSuccessBody;
import com.selvelor.esoftlink.android.data.account.HomeSellerUserAccountRegistration;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.base.UserWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.MobileInformation;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.preferences.VadAuthToken;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sousprogramme de communication avec un webservice REST pour les utilisateurs.
 */
public class UserWebServiceClientAdapter extends UserWebServiceClientAdapterBase {
	
	/**
	 * Clé JSON correspondant au mot de passe
	 */
	public static String JSON_PASSWORD = "plainPassword";

    /**
     * Pending GDPR states: getGdprStatus returns true only when the server answers with one of
     * these two values.
     */
    private static final String GDPR_STATUS_RESULT_TODO = "TODO";
    private static final String GDPR_STATUS_RESULT_IN_PROGRESS = "IN_PROGRESS";

	/**
	 * Instance unique de cette class (patron de conception singleton).
	 */
	private static UserWebServiceClientAdapter instance;


  /**
   * Accès à l'unique instance disponible dans l'application.
   * @param context application context
   * @return instance
   */
  public static UserWebServiceClientAdapter getInstance(Context context) {
    // The instance is built once and reused; the context passed on later calls is ignored until
    // reset clears it.
    if (instance == null) {
      instance = new UserWebServiceClientAdapter(context);
    }
    return instance;
  }


  /**
   * Reset singleton
   */
  public static void reset() {
    // The next getInstance call then builds a new adapter from the context it is given.
    instance = null;
  }


  /**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 */
	public UserWebServiceClientAdapter(Context context) {
		super(context);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param readTimeout : the read timeout in milliseconds.
	 */
	public UserWebServiceClientAdapter(Context context, Integer readTimeout) {
		super(context, readTimeout);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 */
	public UserWebServiceClientAdapter(Context context, String url, Integer readTimeout) {
		super(context, url, readTimeout);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 * @param authToken : authentication token.
	 */
	public UserWebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken) {
		super(context, url, readTimeout, authToken);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 * @param authToken : authentication token.
	 * @param apiKey : the api key.
	 */
	public UserWebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken, String apiKey) {
		super(context, url, readTimeout, authToken, apiKey);
	}


	/**
	 * Authenticate a user.
	 * 
	 * @param user
	 * 
	 * @return result code.
	 */
	public int authenticate(User user) {
		// Plain login: no device information, credentials are saved, and a stored logout marker
		// blocks the attempt.
		return authenticate(user, null, true, false);
	}


	/**
	 * Authenticate a user.
	 * 
	 * @return result code.
	 */
	public int authenticate(User user, MobileInformation mobileInformation, boolean saveCredentials, boolean ignoreLogout) {

		// If the user was previously logged out : we return failure
		String authTokenInSharedPreference = PreferencesUtils.getInstance().getAuthToken(context);
		// A stored token equal to "LOGOUT_USER_TOKEN" (any case) makes the call return -1 at once,
		// with no request sent, unless ignoreLogout is set.
		if(!ignoreLogout && "LOGOUT_USER_TOKEN".equalsIgnoreCase(authTokenInSharedPreference)) {
			return -1;
		}
		//We reset the auth token in case the previous one was "LOGOUT_USER_TOKEN"
		PreferencesUtils.getInstance().setAuthToken(context, null);

		// Stays -1 unless both the response and the request checks pass below.
		int returnValue = -1;
		// Clearing cookies first keeps an earlier session's cookies out of this login request.
		HttpClientBuilderFactory.INSTANCE.clearCookies(context);

		JSONObject requestBody = this.itemToJson(user);
		if(mobileInformation != null) {
			try {
				// The device information is nested as a JSON string, not as a nested object.
				requestBody.put("mobileInformation", mobileInformation.itemToJSOn().toString());
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		// Email and password are stored before the request, so they stay stored even if the login
		// is refused.
		if(saveCredentials) {
			PreferencesUtils.getInstance().setUserEmail(context, user.getEmail());
			PreferencesUtils.getInstance().setUserPassword(context, user.getPassword());
		}

		String response = invokeRequest(RestClient.Verb.POST, String.format("%s/login%s", getUri(), REST_FORMAT), requestBody);

		//La réponse contient des éléments et n'a pas d'erreur.
		if(this.isValidResponse(response) && isValidRequest()) {
			// conversion de l'objet
			try {
				JSONObject result = new JSONObject(response);
				// Fills the passed user from the reply, then stores its id for the per-user paths
				// used elsewhere in this class.
				this.extract(result, user);
				PreferencesUtils.getInstance().setUserId(context, user.getId());
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
			// A JSON parse failure above is only logged; the result is still 0 once both checks
			// passed.
			returnValue = 0;
		}

		return returnValue;
	}


	/**
	 * Send a request for a user to reset his password.
	 * 
	 * @param email : user email.
	 * @return result code.
	 */
	public int resetPassword(String email) {
		User resetPasswordUser = new User();
		resetPasswordUser.setEmail(email);
		// Only the email is set on the user sent, and the response body is ignored; the outcome
		// depends only on isValidRequest.
		invokeRequest(RestClient.Verb.POST, String.format("%s/reset/password%s", getUri(), REST_FORMAT), this.itemToJson(resetPasswordUser));
		int status = -1;
		if(this.isValidRequest()) {
			status = 0;
		}
		return status;
	}


	/**
	 * Get a user username.
	 * 
	 * @return result code.
	 */
	public int getUsername(User user) {
		// Get the user username
		String response = invokeRequest(RestClient.Verb.GET, String.format("%s/profil/public%s%s", getUri(), REST_FORMAT, "?email=" + user.getEmail()), this.itemToJson(user));
		// The email goes into the query string, and the user JSON is still passed as the body of
		// this GET.
		int status = -1;
		if(this.isValidResponse(response) && isValidRequest()) {
			// conversion de l'objet
			try {
				JSONObject result = new JSONObject(response);
				this.extract(result, user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			status = 0;
		}
		return status;
	}

	/**
	 * Log out
	 */
	public int logout() {
		int statusCode = -1;
		try {
			JSONObject mobileIdBodyRequest = new JSONObject();
			mobileIdBodyRequest.put(JSON_MOBILE_ID, PreferencesUtils.getInstance().getMobileId(context));
			invokeRequest(RestClient.Verb.POST, String.format("%s/logout%s", getUri(), REST_FORMAT), mobileIdBodyRequest);
			// Set to 0 after the call, then back to -1 if the request check fails; a JSONException
			// while building the body also leaves -1.
			statusCode = 0;
			if(!isValidRequest()) {
				statusCode = -1;
			}
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		return statusCode;
	}


  public boolean requestGdprExtract() {
	  // Unlike login, the GDPR paths carry no REST_FORMAT suffix.
	  invokeRequest(RestClient.Verb.POST, String.format("%s/gdpr/data", getUri()), new JSONObject());
	  return isValidRequest();
  }


  public boolean getGdprStatus() {
	  String response = invokeRequest(RestClient.Verb.GET, String.format("%s/gdpr/status", getUri()), null);
	  return isValidRequest() && (isResponseEquals(response, GDPR_STATUS_RESULT_TODO) || isResponseEquals(response, GDPR_STATUS_RESULT_IN_PROGRESS));
  }


  public AccountApiStatus deleteAccount(String password) {
	  // The id is read before re-authenticating, so the path uses the id stored before this call.
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  // Re-login with the stored email and this password; -1 means empty input or refused login.
	  int loggedAuth = tryAuthenticate(password);
	  if (loggedAuth != -1) {
		  String response = invokeRequest(RestClient.Verb.DELETE, String.format("%s/%s/accountDeletion", getUri(), userId), null);
		  return buildResponse(statusCode, response, null);
	  } else {
		  // Without a valid re-login no delete request is sent, and the status is UNAUTHORIZED.
		  return buildResponse(Code.UNAUTHORIZED.statusCode, "", null);
	  }
  }


  public AccountApiStatus migrateAccount(String ldap, String password) {
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  JSONObject body = new JSONObject();
	  try {
		  body.put("reference", ldap);
		  body.put("password", password);
	  } catch (JSONException e) {
		  Crashlytics.logException(e);
	  }
	  String response = invokeRequest(RestClient.Verb.POST, String.format("%s/%s/accountMigration", getUri(), userId), body);
	  return buildResponse(statusCode, response, null);
  }


  public AccountApiStatus<EmptySuccessBody> acceptCGU(boolean isCGUAccepted, String validationDate) {
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  JSONObject cguBody = new JSONObject();
	  try {
		  // 0 means accepted and 1 means refused; the date string is sent as given.
		  cguBody.put("type", (isCGUAccepted ? 0 : 1));
		  cguBody.put("validationDate", validationDate);
	  } catch (JSONException e) {
		  Crashlytics.logException(e);
	  }
	  String response = invokeRequest(RestClient.Verb.POST, String.format("%s/%s/gcuAcceptation", getUri(), userId), cguBody);
	  return buildResponse(statusCode, response, EmptySuccessBody.class);
  }


  public AccountApiStatus<EmailVerifiedStatus> checkEmailVerified() {
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  String response = invokeRequest(RestClient.Verb.GET, String.format("%s/%s/emailAccountVerificationStatus", getUri(), userId), null);
	  AccountApiStatus<EmailVerifiedStatus> emailVerificationStatus = buildResponse(statusCode, response, EmailVerifiedStatus.class);
	  if (emailVerificationStatus.apiStatusCode == Code.SUCCESS && emailVerificationStatus.successBody != null) {
		  // The flag is stored inverted: a verified status of true stores false. On any other
		  // outcome the preference is left as it was.
		  PreferencesUtils.getInstance().setNeedEmailValidation(context, !emailVerificationStatus.successBody.status);
	  }
	  return emailVerificationStatus;
  }


  public AccountApiStatus updateLogin(String email, String password) {
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  // The new email is sent only after the current password re-authenticates the stored account.
	  int loggedAuth = tryAuthenticate(password);
	  if (loggedAuth != -1) {
		  JSONObject body = new JSONObject();
		  try {
			  body.put("email", email);
		  } catch (JSONException e) {
			  Crashlytics.logException(e);
		  }
		  String response = invokeRequest(RestClient.Verb.POST, String.format("%s/%s/updateLogin", getUri(), userId), body);
		  return buildResponse(statusCode, response, null);
	  } else {
		  return buildResponse(Code.UNAUTHORIZED.statusCode, "", null);
	  }
  }


  /**
   * Unlike updateLogin, no re-authentication happens here; both values go to the server unchecked.
   */
  public AccountApiStatus updatePassword(String password, String passwordConfirmation) {
	  Integer userId = PreferencesUtils.getInstance().getUserId(context);
	  JSONObject body = new JSONObject();
	  try {
		  body.put("new_password", password);
		  body.put("new_password_confirmation", passwordConfirmation);
	  } catch (JSONException e) {
		  Crashlytics.logException(e);
	  }
	  String response = invokeRequest(RestClient.Verb.POST, String.format("%s/%s/updatePassword", getUri(), userId), body);
	  return buildResponse(statusCode, response, null);
  }


	public AccountApiStatus<AccountRegistrationSuccessBody> registerUser(AccountRegistration body) {
		JSONObject jsonBody = null;
		try {
			Gson gson = new Gson();
			// The body is serialized by Gson, then re-parsed as a JSONObject; if that fails, a
			// null body is sent.
			jsonBody = new JSONObject(gson.toJson(body));
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		String response = invokeRequest(RestClient.Verb.POST, String.format("%s/registration", getUri()), jsonBody);
		return buildResponse(statusCode, response, AccountRegistrationSuccessBody.class);
	}

	public AccountApiStatus<HomeSellerAccountRegistrationSuccessBody> registerNonTdeUserFromHomeSeller(HomeSellerUserAccountRegistration body, String vadId, String vadSecret) {
		JSONObject jsonBody = null;
		try {
			Gson gson = new Gson();
			jsonBody = new JSONObject(gson.toJson(body));
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}

		// The token is captured before registering so both the old and new tokens can be saved
		// together.
		String preVadAuthToken = PreferencesUtils.getInstance().getAuthToken(context);

		String response = invokeRequest(RestClient.Verb.POST, String.format("%s/registration", getUri()), jsonBody);
		AccountApiStatus<HomeSellerAccountRegistrationSuccessBody> homeSellerAccountApiStatus = buildResponse(statusCode, response, HomeSellerAccountRegistrationSuccessBody.class);

		// ACCEPTED, CREATED and SUCCESS all count as success, but only when a success body was
		// parsed.
		if (homeSellerAccountApiStatus.successBody != null && (homeSellerAccountApiStatus.apiStatusCode == Code.ACCEPTED || homeSellerAccountApiStatus.apiStatusCode == Code.CREATED || homeSellerAccountApiStatus.apiStatusCode == Code.SUCCESS)) {
			// Read again after the request, alongside the previously captured token.
			String newAuthToken = PreferencesUtils.getInstance().getAuthToken(context);
			VadAuthToken token = new VadAuthToken(
					preVadAuthToken,
					PreferencesUtils.getInstance().getSubscriptionId(context),
					PreferencesUtils.getInstance().getUserId(context),
					newAuthToken,
					homeSellerAccountApiStatus.successBody.reference,
					homeSellerAccountApiStatus.successBody.user_id,
					vadId,
					vadSecret,
					body.email);

			// The token bundles the previous and new tokens, the stored subscription and user ids,
			// the server's reference and user_id, the given vad credentials and the email.
			HomeSellerUtils.saveVadAuthToken(context, token);

		}
		return homeSellerAccountApiStatus;
	}

	public AccountApiStatus<AccountRegistrationSuccessBody> askForEmailVerification() {
		Integer userId = PreferencesUtils.getInstance().getUserId(context);
		String response = invokeRequest(RestClient.Verb.GET, String.format("%s/%s/emailVerificationResend", getUri(), userId), null);
		return buildResponse(statusCode, response, AccountRegistrationSuccessBody.class);
	}

  private int tryAuthenticate(String password) {
	  String ldap = PreferencesUtils.getInstance().getUserEmail(context);
	  // Returns -1 without any request when either the password or the stored email is null or
	  // empty.
	  if (!TextUtils.isNullOrEmpty(password) && !TextUtils.isNullOrEmpty(ldap)) {
		  User userTmp = new User();
		  userTmp.setEmail(ldap);
		  userTmp.setPassword(password);
		  // Goes through the shared instance with saveCredentials false, so the stored password is
		  // untouched, and with ignoreLogout false, so a stored logout marker fails the check.
		  return getInstance(context).authenticate(userTmp, null, false, false);
	  } else {
		  return -1;
	  }
  }


	private <T> AccountApiStatus<T> buildResponse(int statusCode, String response, Class<T> clazz) {
		AccountApiStatus<T> apiStatus = new AccountApiStatus<>();
		// The code comes from the statusCode argument, so callers may pass a fixed code such as
		// UNAUTHORIZED.
		apiStatus.apiStatusCode = Code.fromStatusCode(statusCode);
		try {
			if (isValidRequest()) {
				if (clazz != null) {
					// With a null clazz no body is parsed, so the success body stays null for
					// untyped calls.
					apiStatus.successBody = new Gson().fromJson(response, clazz);
				}
				apiStatus.errorBody = null;
				return apiStatus;
			} else {
				apiStatus.successBody = null;
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			// A parse failure on a valid request returns only the status code, with both bodies
			// unset.
			return apiStatus;
		}

		try {
			// Error replies are tried first as a JSON array of ErrorStatus; a single JSON object
			// fails here and is then wrapped in a one-item list below.
			apiStatus.errorBody = new Gson().fromJson(response, new TypeToken<ArrayList<ErrorStatus>>(){}.getType());
		} catch (Exception ee) {
			try {
				apiStatus.errorBody = Collections.singletonList(new Gson().fromJson(response, ErrorStatus.class));
			} catch (Exception eee) {
				try {
					// If both error shapes fail, errorBody is left unset and the failure is
					// logged.
					Crashlytics.logException(eee);
				} catch (Exception eeee) {
					// ne rien faire de plus que logguer si un erreur se produit, la méthode appelante n'a pas à gérer cet edge case
					Crashlytics.logException(eeee);
				}
			}
		}
		return apiStatus;
	}


  private boolean isResponseEquals(String response, String expected) {
	  // A null response never matches, since equalsIgnoreCase returns false for null.
	  return expected.equalsIgnoreCase(response) || ("\"" + expected + "\"").equalsIgnoreCase(response);
  }


	@Override
	public JSONObject itemToJson(User item) {
		JSONObject jsonObject = super.itemToJson(item);
		// On enlève l'id du JSONObject, qui ne doit pas être envoyé au web service.
		jsonObject.remove(JSON_ID);
		return jsonObject;
	}


	/**
	 * Insert a new row in the table.
	 * 
	 * @param row : the row to insert.
	 * @return the result code.
	 */
	@Override
	public int insert(User row) {
		// New users are posted to the collection root, with no sub-path before REST_FORMAT.
		String response = invokeRequest(RestClient.Verb.POST, String.format("%s%s", getUri(), REST_FORMAT), itemToJson(row));
		int status = 0;
		if(isValidResponse(response) && isValidRequest()) {
			try {
				JSONObject result = new JSONObject(response);
				this.extract(result, row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//Set PRM if any
			ArrayList<Subscription> subscriptions = row.getSubscriptions();
			// The PRM is taken from the last subscription; with three, index 2 is used. With none,
			// or with no probe, the stored PRM is unchanged.
			if(subscriptions.size() > 0) {
				Probe probe = subscriptions.get(subscriptions.size()-1).getProbe();
				if(probe != null) {
					PreferencesUtils.getInstance().setPrm(context, probe.getPrm());
				}
			}

			// The customer id is stored on every valid reply, even when parsing it failed above.
			PreferencesUtils.getInstance().setCID(context, row.getCustomerId());
		} else {
			status = -1;
		}
		return status;
	}


	/**
	 * Builds a body with only the email-notification setting; if putting it fails, an empty object
	 * is returned.
	 */
	public JSONObject itemToJsonForSettings(User item) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(JSON_EMAILNOTIFICATION, item.getEmailNotification());
		} catch (JSONException e) {
			Log.e("UserWSClientAdapter", "An error occurred while parsing settings", e);
		}

		return jsonObject;
	}

	@Override
	public boolean isValidJSON(JSONObject jsonObject) {
		// Every JSON object is accepted as valid for users.
		return true;
	}
}
