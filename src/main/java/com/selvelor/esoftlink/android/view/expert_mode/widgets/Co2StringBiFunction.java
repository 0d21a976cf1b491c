/*
 * Adapts CO2 formatting to the BiFunction interface: the single shared INSTANCE, behind a private
 * constructor, passes the context and CO2 value straight to ConversionUtils.formatCo2ToString and
 * returns its text.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;

import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.interfaces.BiFunction;

public final class Co2StringBiFunction implements BiFunction<Context, Float, String> {

    public static final Co2StringBiFunction INSTANCE = new Co2StringBiFunction();

    private Co2StringBiFunction() {
        // nothing to do here
    }

    @Override
    public String apply(Context context, Float co2) {
        return ConversionUtils.formatCo2ToString(context, co2);
    }

}
