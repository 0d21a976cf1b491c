/*
 * Pairs a main check with optional extra checks, each given as a FormItemWidget.Type and its error
 * message. FormItemWidget reads these to validate a field and build its error text. Instances are
 * created only through the two factory methods, and the fields are final.
 */
package com.selvelor.esoftlink.android.view.account.widget;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FormChecker {

    // Properties
    private final Pair<FormItemWidget.Type, String> mainRegex;
    private final List<Pair<FormItemWidget.Type, String>> subRegex;

    // Static methods
    @SafeVarargs
    public static FormChecker of(Pair<FormItemWidget.Type, String> regexMain, Pair<FormItemWidget.Type, String>... otherRegex) {
        // Construct the "sub list" for regex
        List<Pair<FormItemWidget.Type, String>> subRegexList = null;
        // The sub list stays null when no extra pairs are given. When extra pairs are given, null
        // entries are skipped, so of(main, (Pair) null) yields an empty list rather than null.
        if (otherRegex != null && otherRegex.length > 0) {
            subRegexList = new ArrayList<>();
            for (Pair<FormItemWidget.Type, String> regex : otherRegex) {
                if (regex != null){
                    subRegexList.add(regex);
                }
            }
        }
        return new FormChecker(regexMain, subRegexList);
    }

    public static FormChecker of(FormItemWidget.Type type, String message) {
        // Builds a checker with one check and a null sub list.
        return new FormChecker(Pair.create(type, message), null);
    }

    // Constructors
    private FormChecker(Pair<FormItemWidget.Type, String> regexMain, List<Pair<FormItemWidget.Type, String>> subRegexList) {
        this.mainRegex = regexMain;
        this.subRegex = subRegexList;
    }

    // Methods
    public Pair<FormItemWidget.Type, String> getMainRegex() {
        return mainRegex;
    }

    public List<Pair<FormItemWidget.Type, String>> getSubRegex() {
        // May be null or empty; FormItemWidget checks for null before looping.
        return subRegex;
    }
}
