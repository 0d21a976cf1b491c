/*
 * Opens the phone dialer or a mail app from an Activity using implicit intents. dialTo adds a dial
 * URI prefix taken from resources and logs launch failures to Crashlytics. sendMailTo tries a
 * mailto SENDTO intent; when no app handles it, it opens the Gmail web address instead.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selvelor.esoftlink.android.R;

public class CommunicationUtils {

    private static final String TAG = "CommunicationUtils";

    public static void dialTo(Activity activity, String phoneNumber) {
        try {

            // Does nothing for a null activity or a null or empty number. A number that already
            // starts with the prefix is left unchanged, so a full dial URI can be passed too.
            if (activity != null && !android.text.TextUtils.isEmpty(phoneNumber)) {
                String prefix = activity.getString(R.string.intent_dial_phone_number_uri_prefix);

                if (!phoneNumber.startsWith(prefix)) {
                    phoneNumber = prefix + phoneNumber;
                }

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneNumber));
                activity.startActivity(intent);
            }
        } catch (SecurityException | ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    public static void sendMailTo(final Activity activity, String toEmails) {

        if (activity != null) {
            // MyStartActivity returns false only when no app handles mailto; in that case a view
            // intent for the Gmail web address is started.
            if (!MyStartActivity(activity, mailTo(toEmails))) {
                Uri gmail = Uri.parse("https://mail.google.com/");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, gmail));
            }
        }
    }

    /**
     * Turns ActivityNotFoundException into false; any other exception propagates to the caller.
     */
    private static boolean MyStartActivity(final Activity activity, Intent aIntent) {
        try {
            activity.startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Uri.fromParts encodes toEmails as the scheme-specific part, so the caller passes the bare
     * address without a mailto: prefix.
     */
    private static Intent mailTo(String toEmails) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toEmails, null));
    }
}
