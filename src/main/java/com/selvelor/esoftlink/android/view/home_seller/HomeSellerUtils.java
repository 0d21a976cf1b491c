/*
 * Keeps a stored VadAuthToken record that holds two credential sets, the home seller's own and a
 * user bypass one, along with flow flags such as meter detection and ERL pairing. The two
 * IfPossible methods copy one set into the preferences' active auth token, subscription id and
 * user id and rebuild the WebView cookie. They act only for a home seller who has a stored record.
 * Flag setters go through a private read-modify-write helper that changes nothing when no record
 * is stored. A WiFi helper compares a chosen network with the user's saved home WiFi.
 */
package com.selvelor.esoftlink.android.view.home_seller;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.arch.core.util.Function;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.preferences.VadAuthToken;

public class HomeSellerUtils {

    public static void resetHomeSellerAuthTokenIfPossible(final Context context) {
        if (!PreferencesUtils.getInstance().isHomeSeller(context)) {
            return;
        }

        final VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(context);
        if (vadAuthToken != null) {
            PreferencesUtils.getInstance().setAuthToken(context, vadAuthToken.vadAuthToken);
            PreferencesUtils.getInstance().setSubscriptionId(context, vadAuthToken.vadReference);
            PreferencesUtils.getInstance().setUserId(context, vadAuthToken.vadUserId);

            updateCookie(vadAuthToken.vadAuthToken);
        }

    }

    public static void saveVadAuthToken(final Context context, final VadAuthToken vadAuthToken) {
        PreferencesUtils.getInstance().setVadAuthToken(context, vadAuthToken);
    }

    /**
     * Starts the record with the home seller's own subscription when none is stored yet.
     */
    public static void updateVadToken(final Context context, final String token, final int atomeId) {
        if (getVadAuthToken(context) == null) {
            // A new record takes the currently active subscription id from preferences, and its
            // remaining constructor arguments are null or -1.
            saveVadAuthToken(context, new VadAuthToken(token, PreferencesUtils.getInstance().getSubscriptionId(context), atomeId, null, null, -1, null, null, null));
            return;
        }
        // An existing record keeps every field except the token and user id, so stored bypass
        // credentials and flags survive a token refresh.
        saveVadAuthToken(context, vadAuthToken -> {
            vadAuthToken.vadAuthToken = token;
            vadAuthToken.vadUserId = atomeId;
            return vadAuthToken;
        });
    }

    public static void setMeterDetectionValidated(final Context context, final boolean validated) {
        saveVadAuthToken(context, vadAuthToken -> {
            vadAuthToken.meterDetectionValidated = validated;
            return vadAuthToken;
        });
    }

    public static void setErlPaired(final Context context, final boolean paired) {
        saveVadAuthToken(context, vadAuthToken -> {
            vadAuthToken.erlPaired = paired;
            return vadAuthToken;
        });
    }

    /**
     * Clears only the bypass half of the record; the home seller credentials and flags stay as
     * they are.
     */
    public static void removeUserBypassToken(final Context context) {
        saveVadAuthToken(context, vadAuthToken -> {
            vadAuthToken.userBypassAuthToken = null;
            vadAuthToken.userReference = null;
            vadAuthToken.userUserId = -1;
            return vadAuthToken;
        });
    }

    public static void setUserBypassAuthTokenIfPossible(final Context context) {
        if (!PreferencesUtils.getInstance().isHomeSeller(context)) {
            return;
        }

        final VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(context);
        if (vadAuthToken != null) {
            PreferencesUtils.getInstance().setAuthToken(context, vadAuthToken.userBypassAuthToken);
            PreferencesUtils.getInstance().setSubscriptionId(context, vadAuthToken.userReference);
            PreferencesUtils.getInstance().setUserId(context, vadAuthToken.userUserId);
            PreferencesUtils.getInstance().setUserFirstName(context, vadAuthToken.userEmail);

            updateCookie(vadAuthToken.userBypassAuthToken);
        }
    }

    /**
     * Read-modify-write on the stored record: the function edits the loaded instance, and nothing
     * is saved when no record is stored or the function returns null.
     */
    private static void saveVadAuthToken(final Context context, final Function<VadAuthToken, VadAuthToken> vadAuthTokenFunction) {
        final VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(context);
        if (vadAuthToken != null) {
            final VadAuthToken vadAuthTokenToSave = vadAuthTokenFunction.apply(vadAuthToken);
            if (vadAuthTokenToSave != null) {
                saveVadAuthToken(context, vadAuthTokenToSave);
            }
        }
    }

    /**
     * Validity is decided by RestClient.isAuthTokenValid on the stored bypass token; with no
     * stored record the answer is false.
     */
    public static boolean hasValidUserBypassToken(final Context context) {
        final VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(context);
        if (vadAuthToken != null) {
            return RestClient.isAuthTokenValid(vadAuthToken.userBypassAuthToken);
        }
        return false;
    }

    /**
     * Returns true only when both the record and the given token are non-null and the token equals
     * the stored bypass token, so passing null always gives false.
     */
    public static boolean isUserBypassTokenUsed(final Context context, final String userToken) {
        final VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(context);
        if (vadAuthToken != null && userToken != null) {
            return userToken.equals(vadAuthToken.userBypassAuthToken);
        }
        return false;
    }

    public static VadAuthToken getVadAuthToken(final Context context) {
        return PreferencesUtils.getInstance().getVadAuthToken(context);
    }

    public static void onAtomeWifiSelected(final Activity activity,
                                           final String selectedWifiSsid,
                                           final int rssi,
                                           final EditText wifiPasswordInput,
                                           final Runnable performWifiSelection) {

        final VadAuthToken vadAuthToken = getVadAuthToken(activity);
        // Only a home seller with a stored record is checked against the saved home WiFi; every
        // other caller proceeds straight to the selection.
        if (vadAuthToken != null && PreferencesUtils.getInstance().isHomeSeller(activity)) {
            if (!vadAuthToken.userWifiSsid.equals(selectedWifiSsid)) {
                // -80 is the same threshold as WIFI_RSSI_LOW in the eligibility step. For example,
                // rssi -85 on a different network gets a dialog whose only button has no action,
                // so the selection is not performed, while -75 offers to continue with
                // performWifiSelection.
                if (rssi < -80) {
                    // The user wifi is different from selected ssid and not compatible with atome
                    DialogUtils.showDialog(activity,
                            activity.getString(R.string.vad_wifi_ssid_warning),
                            activity.getString(R.string.vad_wifi_ssid_different_and_not_compatible, selectedWifiSsid, vadAuthToken.userWifiSsid),
                            activity.getString(R.string.vad_wifi_ssid_change_ssid),
                            null);
                } else {
                    // Here, the wifi is compatible
                    DialogUtils.showDialog(activity,
                            activity.getString(R.string.vad_wifi_ssid_warning),
                            activity.getString(R.string.vad_wifi_ssid_different_but_compatible, selectedWifiSsid, vadAuthToken.userWifiSsid),
                            activity.getString(R.string.vad_wifi_ssid_continue),
                            performWifiSelection,
                            activity.getString(R.string.vad_wifi_ssid_change_ssid),
                            null);
                }

            } else {
                // This means that the user selected the same ssid as its home wifi. In this case we just fill in the password
                wifiPasswordInput.setText(vadAuthToken.userWifiPassword);
                performWifiSelection.run();
            }

        } else {
            performWifiSelection.run();
        }

    }

    @SuppressWarnings("deprecation")
    private static void updateCookie(final String authToken) {
        // A null token leaves the existing cookies untouched.
        if (authToken != null) {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // All cookies are cleared first, so no cookie from the previously active credentials
            // remains beside the new one.
            cookieManager.removeAllCookies(null);
            // Keeps only the text before the first semicolon and scopes it to the API host: a
            // token "abc; Path=/" becomes "abc; Domain=" followed by ConfigApi.getHost().
            final String cookie = authToken.split(";")[0] + "; Domain=" + ConfigApi.getHost();
            cookieManager.setCookie(ConfigApi.getHost(), cookie);
            // flush writes the cookie store to persistent storage at once; the check skips it
            // below Lollipop, where CookieManager has no flush method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            }
        }
    }

}
