package com.selvelor.esoftlink.android.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This class is used to log caught exception in the Google app usage service (Crashlytics)
 */
public class Crashlytics {

    /**
     * Report an exception in Crashlytics
     * @param exception : Error to log
     */
    public static void logException(Throwable exception) {
        // Records a non-fatal report; it does not rethrow or stop execution.
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

}
