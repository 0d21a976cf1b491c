package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.widget.Toast;

import java.util.Date;

/**
 * Lazily created singleton that suppresses repeated toasts. getInstance is not synchronized, so it
 * should be called from the main thread.
 */
public class ToastUtils {

    private static ToastUtils instance;
    private Toast lastToast;
    private String lastText;
    private static Date lastDateTimeToastDisplayed;

    private ToastUtils() {
        lastDateTimeToastDisplayed = new Date();
    }

    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    /**
     * Display toast if 1st one, or if last text does not equal current text, or if more than 1 minute has passed
     *
     * @param activity
     * @param text     String to display
     * @param duration unused, the toast is always short
     */
    public void showToast(Activity activity, String text, int duration) {
        if (activity != null &&
                !activity.isDestroyed() &&
                !activity.isFinishing() &&
                displayToast(text)) {
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.show();

            lastToast = toast;
            lastText = text;
            lastDateTimeToastDisplayed = new Date();
        }
    }

    /**
     * Display toast if 1st one, or if last text does not equal current text, or if more than 1 minute has passed
     *
     * @param activity
     * @param resId    Resource id of text to display
     * @param duration Toast duration
     */
    public void showToast(Activity activity, int resId, int duration) {
        if (activity != null &&
                !activity.isDestroyed() &&
                !activity.isFinishing() &&
                displayToast(activity.getString(resId))){
            // Unlike the text overload, this one uses the duration passed in.
            Toast toast = Toast.makeText(activity, resId, duration);
            toast.show();

            lastToast = toast;
            lastText = activity.getString(resId);
            lastDateTimeToastDisplayed = new Date();
        }
    }

    /**
     * @param text Text to display
     * @return true if the toast should be displayed
     */
    private boolean displayToast(String text) {
        boolean showToast = true;
        if (lastToast != null) {
            if (lastText != null
                    && lastToast.getView() != null) {
                // Checks if current toast is displayed
                if (lastToast.getView().isShown()) {
                    // Checks if current text is not the same as last text
                    showToast = !lastText.equals(text);
                } else {
                    // Checks if current text is not the same as last text or more than 1 minute has passed
                    Date currentDateTime = new Date();
                    // The limit is 1 * 60 * 1000 = 60000 ms, measured from when the previous toast
                    // was shown.
                    showToast = !(lastText.equals(text) && currentDateTime.getTime() - lastDateTimeToastDisplayed.getTime() <= 1 * 60 * 1000);
                }
            }
        }

        return showToast;
    }
}
