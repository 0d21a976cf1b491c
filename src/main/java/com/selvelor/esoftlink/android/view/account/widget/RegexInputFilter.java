package com.selvelor.esoftlink.android.view.account.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexInputFilter implements InputFilter {

    private Pattern pattern;

    public RegexInputFilter(final String patternRegex) {
        pattern = Pattern.compile(patternRegex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final Matcher matcher = pattern.matcher(source);
        if (!matcher.matches()) {
            return "";
        }
        return null;
    }
}
