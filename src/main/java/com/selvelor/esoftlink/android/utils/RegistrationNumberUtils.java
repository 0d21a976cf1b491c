/*
 * Builds styled display text for a registration number inside a localized message. Both public
 * paths choose among three format strings. A number of at most three characters keeps the default
 * message unless the tariff option is exactly PRO. A longer number is spaced into groups by
 * addSeparator and uses the complete message. The number is then found in the formatted message by
 * text search and styled, either with the accent color and a custom typeface or, for the meter
 * view, with a drawable border.
 */
package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.utils.viewUtils.BorderSpan;

public class RegistrationNumberUtils {

    private static final String REGISTRATION_NUMBER_SEPARATOR = " ";
    /**
     * Together with the next two lengths these set the grouping in addSeparator: up to three
     * spaces from the front, one before the end, and two characters per group. Their sum, 8, is
     * the length at or below which no spacing is done.
     */
    private static final int NUMBER_SEPARATOR_TO_ADD_FROM_START = 3;
    private static final int NUMBER_SEPARATOR_TO_ADD_FROM_END = 1;
    private static final int DIGIT_BETWEEN_SEPARATOR = 2;
    private static final int MAX_REGISTRATION_NUMBER_LENGTH_TO_SHOW_WITH_X = 3;

    private static final String TAG = "RegistrationNumberUtils";

    public static Spannable getDisplayableRegistrationNumberTextForTips(Context context, String registrationNumber, String tariffOption) {

        // The three ids are the default, PRO and complete messages, in the order the private
        // builder expects.
        return getDisplayableRegistrationNumberText(context, registrationNumber, tariffOption, R.string.meter_verification_message_par, R.string.meter_verification_message_pro,
                R.string.meter_verification_message_complete);
    }

    public static Spannable getDisplayableRegistrationNumberTextForScanFail(Context context, String registrationNumber, String tariffOption) {

        return getDisplayableRegistrationNumberText(context, registrationNumber, tariffOption, R.string.serial_number_scan_verification_message_par,
                R.string.serial_number_scan_verification_message_pro, R.string.serial_number_scan_verification_message_complete);
    }

    private static Spannable getDisplayableRegistrationNumberText(Context context, String registrationNumber, String tariffOption, int paramId, int proId, int completeId) {

        Spannable spannable;
        String message;

        message = String.format(context.getString(paramId), registrationNumber);

        if (registrationNumber.length() <= MAX_REGISTRATION_NUMBER_LENGTH_TO_SHOW_WITH_X) {

            // The comparison is exact and case-sensitive; a null or any other option keeps the
            // default message.
            if (tariffOption != null && tariffOption.equals("PRO")) {
                // Lorsque l'option tarifaire est PRO, et que la longueur du numéro d'enregistrement est au maximum 3,
                // afficher le message PRO mais ne pas ajouter l'élément de style d'arrière-plan.
                message = String.format(context.getString(proId), registrationNumber);
            }

        } else {

            // The number is reassigned before formatting, so the span search below looks for the
            // spaced form that is actually in the message.
            registrationNumber = addSeparator(registrationNumber);

            message = String.format(context.getString(completeId), registrationNumber);

        }

        spannable = new SpannableString(message);

        // indexOf finds the first occurrence, so if the same characters appear earlier in the
        // message text, that earlier spot is the one styled.
        int startOfSpan = message.indexOf(registrationNumber);
        final int endOfSpan = startOfSpan + registrationNumber.length();
        spannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.accent_color, null)),
                startOfSpan, endOfSpan, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        spannable.setSpan(new CustomTypefaceSpan("",
                        FontUtils.getInstance()
                                .getMuseoSansRoundedSevenHundred()),
                startOfSpan, endOfSpan, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Chooses the message the same way as the private builder but with its own three resources,
     * and wraps the number in a BorderSpan instead of color and typeface.
     */
    public static Spannable getRegistrationNumberToDisplayOnLinkyView(Context context, String registrationNumber, String tariffOption) {

        String message = String.format(context.getString(R.string.meter_verification_matricule_par), registrationNumber);

        if (registrationNumber.length() <= MAX_REGISTRATION_NUMBER_LENGTH_TO_SHOW_WITH_X) {

            if (tariffOption != null && tariffOption.equals("PRO")) {
                // Lorsque l'option tarifaire est PRO et que la longueur du numéro d'immatriculation est au maximum de 3, afficher le message
                // PRO avec un élément de style d'arrière-plan.
                message = String.format(context.getString(R.string.meter_verification_matricule_pro), registrationNumber);
            }

        } else {

            registrationNumber = addSeparator(registrationNumber);

            message = String.format(context.getString(R.string.meter_verification_matricule_complete), registrationNumber);

        }

        Spannable spannable = new SpannableString(message);

        int startOfSpan = message.indexOf(registrationNumber);
        final int endOfSpan = startOfSpan + registrationNumber.length();

        spannable.setSpan(new BorderSpan(
                        AppCompatResources.getDrawable(context, R.drawable.meter_matricule_rectangle),
                        10), startOfSpan, endOfSpan,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannable;
    }


    /**
     * Insère des espaces entre les groupes de deux chiffres au début du numéro d'immatriculation,
     * ainsi qu'avant les deux derniers chiffres.
     */
    private static String addSeparator(String registrationNumber) {
        try {
            // Numbers of 8 characters or fewer are returned as they are.
            if (TextUtils.isEmpty(registrationNumber) || registrationNumber.length() <= NUMBER_SEPARATOR_TO_ADD_FROM_START + DIGIT_BETWEEN_SEPARATOR + NUMBER_SEPARATOR_TO_ADD_FROM_END + DIGIT_BETWEEN_SEPARATOR) {
                return registrationNumber;
            } else {
                StringBuilder stringBuilder = new StringBuilder(registrationNumber);
                int loopCount = 0;
                // Each insertion shifts the rest of the text by one, so stepping by three puts a
                // space after every two original characters. For 123456789, spaces go in at 2, 5
                // and 8, giving 12 34 56 789, and the loop stops after the third space.
                for (int i = 2; i < stringBuilder.length(); i += 1 + DIGIT_BETWEEN_SEPARATOR) {
                    stringBuilder.insert(i, REGISTRATION_NUMBER_SEPARATOR);
                    loopCount++;
                    if (loopCount >= NUMBER_SEPARATOR_TO_ADD_FROM_START) {
                        break;
                    }
                }

                // One more space goes before the last two characters, so 12 34 56 789 becomes 12
                // 34 56 7 89.
                int endIndex = stringBuilder.length() - DIGIT_BETWEEN_SEPARATOR;
                if (endIndex > 0) {
                    stringBuilder.insert(endIndex, REGISTRATION_NUMBER_SEPARATOR);
                }

                return stringBuilder.toString();
            }
        } catch (Exception exception) {
            // On any failure the unspaced input is returned, and the callers then search for it
            // and style it as it is.
            Log.e(TAG, "An error occurred while formatting registration number", exception);
        }

        return registrationNumber;
    }
}
