/*
 * Text helpers for building spannable strings with tap actions and for changing letter case.
 * configureClickableSpannable finds each listed phrase in the text, ignoring case and working in
 * list order, and attaches an underline-free clickable span that runs the phrase's
 * FaqSpannableAction when tapped. The case helpers return their input unchanged when it is too
 * short, null, or fails to convert.
 */
package com.selvelor.esoftlink.android.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.utils.Crashlytics;

import java.util.Collections;
import java.util.List;

public class TextUtils {

    public static Spannable configureClickableSpannable(final String fullText, final String spanText,
                                                        final FaqSpannableAction action) {
        // Wraps the single phrase and action into a one-item list for the general overload.
        return configureClickableSpannable(fullText, Collections.singletonList(Pair.create(spanText, action)));
    }

    public static Spannable configureClickableSpannable(final String fullText,
                                                        final List<Pair<String, FaqSpannableAction>> spanItems) {
        Spannable spannable = new SpannableString(fullText);

        if (spanItems != null) {
            // Start of the previous match; each search begins one character after it, so repeated
            // phrases land on later occurrences, e.g. items "a","a" in "a b a" match at 0 and then
            // 4.
            int currentBeginIndex = -1;

            for (final Pair<String, FaqSpannableAction> spanItem : spanItems) {
                if (spanItem != null && spanItem.first != null) {
                    // Both sides are lowercased so matching ignores case, e.g. "faq" matches
                    // "FAQ".
                    final String lowerFullText = fullText.toLowerCase();
                    final String spanText = spanItem.first.toLowerCase();

                    // If a phrase is missing or comes before the previous match, indexOf returns
                    // -1 and the item is skipped.
                    int beginIndex = lowerFullText.indexOf(spanText, currentBeginIndex + 1);
                    if (beginIndex < 0) {
                        continue;
                    }
                    // End index is exclusive: "faq" in "Read FAQ" gives 5 to 8.
                    int endIndex = beginIndex + spanItem.first.length();

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // A null action still yields a tappable span that simply does nothing.
                            if (spanItem.second != null) {
                                spanItem.second.performAction();
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the span's link styling but removes the underline.
                            ds.setUnderlineText(false);
                        }
                    };

                    // INCLUSIVE_EXCLUSIVE makes text inserted at the span's start join the span,
                    // while text inserted at its end stays outside.
                    spannable.setSpan(clickableSpan, beginIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    currentBeginIndex = beginIndex;
                }
            }
        }

        return spannable;
    }

    /**
     * Transform the first character of String to upperCase
     *
     * @param string
     * @return String with capitalized first character
     */
    public static String toCamelCase(String string) {
        // Only the first character is uppercased; strings of fewer than two characters come back
        // unchanged, so "a" stays "a".
        if (!android.text.TextUtils.isEmpty(string)
                && string.length() >= 2) {
            String actualCharacter = String.valueOf(string.charAt(0));
            return actualCharacter.toUpperCase()
                    + string.substring(1);
        }
        return string;
    }

    /**
     * Transform the first character of each word to upperCase
     *
     * @param string
     * @return String with capitalized first character of each word
     */
    public static String capitalizeWordsOfSentence(String string) {
        if (string != null) {
            try {
                // Lowercasing first turns "hELLO wORLD" into "Hello World"; a run of spaces splits
                // into empty items that add nothing, so "a  b" becomes "A B".
                String[] items = string.toLowerCase().split(" ");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < items.length; i++) {
                    String word = items[i];
                    if (i > 0 && word.length() > 0) {
                        builder.append(" ");
                    }
                    if (!android.text.TextUtils.isEmpty(word)) {
                        String wordToAppend = word.substring(0, 1).toUpperCase()
                                + (word.length() > 1 ? word.substring(1) : "");
                        builder.append(wordToAppend);
                    }
                }
                return builder.toString();
            } catch (Exception e) {
                // On any exception the error is logged and the original string is returned.
                Crashlytics.logException(e);
            }
        }
        return string;
    }

    /**
     * Check whether CharSequence is null or empty.
     *
     * @param charSequence the checked string
     * @return true if null or empty
     */
    public static boolean isNullOrEmpty(CharSequence charSequence) {
        return charSequence == null || android.text.TextUtils.isEmpty(charSequence);
    }


    /**
     * Callback run when its clickable span is tapped.
     */
    public interface FaqSpannableAction {
        void performAction();
    }
}
