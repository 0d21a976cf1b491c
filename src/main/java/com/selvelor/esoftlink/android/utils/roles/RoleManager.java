/*
 * Turns a user's role into boolean flags stored through PreferencesUtils. prepareActions saves the
 * role string and the validation flags from a User. assignActions later reads that saved role back
 * and sets the price, CO2, role and trial flags. assignActions therefore depends on an earlier
 * prepareActions, and with no recognised saved role it changes nothing.
 */
package com.selvelor.esoftlink.android.utils.roles;

import android.content.Context;

import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class RoleManager {

    private static final String PREFERENCE_SESSION_ROLE = "PREFERENCE_SESSION_ROLE";


    public static void prepareActions(Context context, User user) {
        // For an UNKNOWN user typeAsString is null, and loadUserTypeForSession maps that back to
        // UNKNOWN.
        PreferencesUtils.getInstance().save(context, PREFERENCE_SESSION_ROLE, user.getUserType().typeAsString);
        // Only NON_TDE_FR and BELGIAN users take the CGU, email and password-update needs from the
        // User; every other role has all three cleared.
        if (user.getUserType() == Type.NON_TDE_FR || user.getUserType() == Type.BELGIAN) {
            PreferencesUtils.getInstance().setNeedCguValidation(context, !user.areCguValidated());
            PreferencesUtils.getInstance().setNeedEmailValidation(context, !user.isEmailValidated());
            PreferencesUtils.getInstance().setNeedPasswordUpdate(context, user.isUserNeedToUpdatePassword());
        } else {
            PreferencesUtils.getInstance().setNeedCguValidation(context, false);
            PreferencesUtils.getInstance().setNeedEmailValidation(context, false);
            PreferencesUtils.getInstance().setNeedPasswordUpdate(context, false);
        }
    }


    public static void assignActions(Context context, Subscription subscription) {
        // Role comes from preferences, not from the subscription, so a saved "belgian_user" yields
        // BELGIAN, which sets price true and CO2 false.
        Type userType = loadUserTypeForSession(context);
        switch (userType) {
            case TDE:
                assignTdeActions(context, subscription);
                break;

            case NON_TDE_FR:
                assignNonTdeFrActions(context, subscription);
                break;

            case HOME_SELLER_FR:
                assignHomeSellerActions(context);
                break;

            case BELGIAN:
                assignBelgianActions(context);
                break;

            // An unknown role leaves whatever flags were stored before untouched.
            case UNKNOWN:
            default:
                break;
        }
    }


    /**
     * CO2 access is the inverse of isGreen, and subscription must be non-null here and in
     * assignNonTdeFrActions.
     */
    public static void assignTdeActions(Context context, Subscription subscription) {
        PreferencesUtils.getInstance().setUserAccessToPrice(context, true);
        PreferencesUtils.getInstance().setUserAccessToCO2(context, !subscription.isGreen());
        PreferencesUtils.getInstance().setIsTdeUser(context, true);
        PreferencesUtils.getInstance().setIsHomeSeller(context, false);
        PreferencesUtils.getInstance().setHasTrialEnded(context, false);
    }


    public static void assignNonTdeFrActions(Context context, Subscription subscription) {
        PreferencesUtils.getInstance().setUserAccessToPrice(context, false);
        PreferencesUtils.getInstance().setUserAccessToCO2(context, true);
        PreferencesUtils.getInstance().setIsTdeUser(context, false);
        PreferencesUtils.getInstance().setIsHomeSeller(context, false);
        // The trial counts as ended exactly when the subscription is not active.
        PreferencesUtils.getInstance().setHasTrialEnded(context, !subscription.isActive());
    }


    /**
     * This is the only role that sets the home-seller flag true, and it needs no subscription.
     */
    public static void assignHomeSellerActions(Context context) {
        PreferencesUtils.getInstance().setUserAccessToPrice(context, false);
        PreferencesUtils.getInstance().setUserAccessToCO2(context, true);
        PreferencesUtils.getInstance().setIsTdeUser(context, false);
        PreferencesUtils.getInstance().setIsHomeSeller(context, true);
        PreferencesUtils.getInstance().setHasTrialEnded(context, false);
    }


    public static void assignBelgianActions(Context context) {
        PreferencesUtils.getInstance().setUserAccessToPrice(context, true);
        PreferencesUtils.getInstance().setUserAccessToCO2(context, false);
        PreferencesUtils.getInstance().setIsTdeUser(context, false);
        PreferencesUtils.getInstance().setIsHomeSeller(context, false);
        PreferencesUtils.getInstance().setHasTrialEnded(context, false);
    }


    /**
     * A null or unrecognised stored string becomes UNKNOWN through Type.fromString.
     */
    private static Type loadUserTypeForSession(Context context) {
        String roleAsString = PreferencesUtils.getInstance().get(context, PREFERENCE_SESSION_ROLE, null);
        return Type.fromString(roleAsString);
    }
}
