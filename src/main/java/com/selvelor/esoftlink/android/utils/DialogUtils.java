/*
 * Builds and shows the app's alert dialogs: a satisfaction question that leads either to a
 * star-rating dialog or to the contact settings screen, an information popup with clickable links,
 * a data-collection consent prompt, an app-update prompt and a generic one- or two-button dialog.
 * Consent, rating and update choices are written through PreferencesUtils, and the rating is also
 * sent with ApplicationUtils.RateApplicationTask. The satisfaction, consent and update methods
 * show nothing (the last two return null) when the activity is null, finishing or destroyed. The
 * rating, information and generic dialogs check no such state, so callers must pass a live one.
 * Every AlertDialog here is non-cancelable and closes only through its buttons.
 */
package com.selvelor.esoftlink.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.app_resources.AppVersionUpdate;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;

public class DialogUtils {
    /**
     * Eagerly created single shared instance. The satisfaction, rating and data-collection dialogs
     * are instance methods reached through getInstance; the others are static.
     */
    private static DialogUtils instance = new DialogUtils();

    public static DialogUtils getInstance() {
        return instance;
    }

    /**
     * Asks whether the user is satisfied. Yes opens the rating dialog with the given preset value;
     * no opens SettingsContactActivity.
     */
    public void displaySatisfactionQuestionDialog(final Activity activity, final int ratingBarValue) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.satisfaction_popup_text));
            builder.setPositiveButton(activity.getString(R.string.button_yes), (dialog, which) -> {
                dialog.dismiss();
                displayRatingBarDialog(activity, ratingBarValue);
            });
            builder.setNegativeButton(activity.getString(R.string.button_no), (dialog, which) -> {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, SettingsContactActivity.class));
            });

            builder.setCancelable(false);
            builder.create();
            AlertDialog dialog = builder.show();

            // The message view exists only once the dialog is shown, so its text is replaced after
            // show() with the popup text followed by the ask string.
            TextView textView = dialog.findViewById(android.R.id.message);
            String subStr = activity.getString(R.string.satisfaction_popup_ask);
            String parentStr = activity.getString(R.string.satisfaction_popup_text);
            parentStr = parentStr.concat(subStr);
            Spannable spannableString = new SpannableString(parentStr);
            int length = parentStr.length();
            // The bold span runs from the first occurrence of the ask string to the end. For
            // example, a 30-character text plus a 10-character ask gives indexOf 30 and a span of
            // 30..40. If the ask string also appears inside the text, the span starts at that
            // earlier position.
            int indexOf = parentStr.indexOf(subStr);

            spannableString.setSpan(
                    new CustomTypefaceSpan("", FontUtils.getInstance().getGothamRoundedBold()),
                    indexOf,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Shows a star rating bar preset to ratingValue, with negative values shown as 0, in a dialog
     * whose only button submits the rating.
     */
    public void displayRatingBarDialog(final Activity context, int ratingValue) {

        LayoutInflater li = context.getLayoutInflater();
        @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.simple_rating, null);

        final RatingBar ratingBar = promptsView.findViewById(R.id.ratingBar);
        ratingBar.setRating(ratingValue > 0 ? ratingValue : 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(promptsView);
        builder.setPositiveButton(context.getString(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The float rating is truncated, so 3.5 stars counts as 3. The rating is sent in
                // the background, and 4 or more also opens the store listing through
                // ApplicationUtils.launchMarket.
                int appRating = (int) ratingBar.getRating();
                ApplicationUtils.RateApplicationTask rateApplicationTask = new ApplicationUtils.RateApplicationTask(context);
                rateApplicationTask.execute(appRating);
                if (appRating >= 4) {
                    ApplicationUtils.launchMarket(context.getApplicationContext());
                }
                // The app is marked as rated after any submission, whatever the rating.
                PreferencesUtils.getInstance().setHasRatedNewVersionOfApp(context.getApplicationContext());
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Method to show an informational dialog
     */
    public static void displayInformationDialog(final Context context, final WindowManager windowManager, final String title, final Spannable spanFromHtml){
        // A plain Dialog with its title bar removed, since the layout supplies its own title view
        // and close icon.
        final Dialog dialog =  new Dialog(context);
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_simple_information);

        TextView textTitle = dialog.findViewById(R.id.title);
        textTitle.setText(title);

        TextView textMessage = dialog.findViewById(R.id.content);
        textMessage.setText(spanFromHtml,TextView.BufferType.SPANNABLE);
        // LinkMovementMethod makes link spans inside the HTML-derived text clickable.
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        textMessage.setMovementMethod(movementMethod);

        ImageView closeImage = dialog.findViewById(R.id.close_img);
        closeImage.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Asks for consent to data collection and stores true for accept, false for refuse.
     */
    public AlertDialog displayDataCollectionDialog(Activity activity) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.data_collection_title));
            builder.setMessage(activity.getString(R.string.eligibility_data_collection));
            builder.setPositiveButton(activity.getString(R.string.button_accept), (dialog, which) -> {
                dialog.dismiss();
                PreferencesUtils.getInstance().setUserDataCollectionEnable(activity,true);
            });

            builder.setNegativeButton(activity.getString(R.string.button_refuse), (dialog, which) -> {
                dialog.dismiss();
                PreferencesUtils.getInstance().setUserDataCollectionEnable(activity,false);
            });

            builder.setCancelable(false);
            builder.create();
            return builder.show();
        } else {
            return null;
        }
    }

    /**
     * Shows the update message from appVersion with a checkbox, a download button and a close
     * button.
     */
    public static AlertDialog displayAppUpdateDialog(final Activity activity, final AppVersionUpdate appVersion) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_app_update, null);

            CheckBox checkBox = dialogLayout.findViewById(R.id.app_update_checkBox);
            TextView title = dialogLayout.findViewById(R.id.app_update_title);
            TextView message = dialogLayout.findViewById(R.id.app_update_message);

            // Checking stores appVersion.appVersionValue as the last version whose popup was seen.
            // Unchecking stores 0, so toggling back undoes the choice.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (buttonView.isChecked()) {
                    PreferencesUtils.getInstance().setLastUpatePopupSeenForVersion(activity, appVersion.appVersionValue);
                } else {
                    PreferencesUtils.getInstance().setLastUpatePopupSeenForVersion(activity, 0);
                }

            });
            title.setText(activity.getString(R.string.app_update_popup_title));
            message.setText(appVersion.message);
            builder.setView(dialogLayout);
            builder.setPositiveButton(activity.getString(R.string.app_update_popup_button_download), (dialog1, which) -> {

                dialog1.dismiss();
                try {
                    // Open app in market in read mode
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (NullPointerException | ActivityNotFoundException e) {
                    Toast.makeText(activity, activity.getString(R.string.app_udpate_error), Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(activity.getString(R.string.app_update_popup_button_close), (dialog2, which) -> dialog2.dismiss());

            builder.setCancelable(false);
            builder.create();
            return builder.show();
        } else {
            return null;
        }
    }

    /**
     * Single-button form: the negative label is null, so no negative button is added.
     */
    public static Dialog showDialog(Activity activity, String title, String message, String positiveButton, Runnable runnablePositive) {
        return showDialog(activity, title, message, positiveButton, runnablePositive, null, null);
    }

    /**
     * The message is parsed as HTML, and the negative button exists only when its label is
     * non-empty. Either runnable may be null; each one runs after its dialog is dismissed.
     */
    public static Dialog showDialog(Activity activity, String title, String message, String positiveButton, Runnable runnablePositive, String negativeButton, Runnable runnableNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml(message));
        builder.setTitle(title);
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            dialog.dismiss();
            if (runnablePositive != null) {
                runnablePositive.run();
            }
        });
        if (!TextUtils.isNullOrEmpty(negativeButton)) {
            builder.setNegativeButton(negativeButton, (dialog, which) -> {
                dialog.dismiss();
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            });
        }
        return builder.show();
    }

}
