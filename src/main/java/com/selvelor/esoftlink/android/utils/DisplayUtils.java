/*
 * Hides the soft keyboard for the window of the activity's currently focused view.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Provide some Display util methods
 */
public class DisplayUtils {

    /**
     * Does nothing when the activity is null, finishing or destroyed, when no view has focus, or
     * when the input method service is missing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }
}
