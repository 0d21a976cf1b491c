package com.selvelor.esoftlink.android.utils;

import android.content.Context;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Used to get conversion methods
 */
public class ConversionUtils {

    private static final String THOUSAND_SEPARATOR_FORMATTER = "###,###.##";
    private static final String THOUSAND_SEPARATOR_WITHOUT_DECIMAL_FORMATTER = "###,###";


    /**
     * Allows to display a float kWh value to show it below 1000Wh or above
     * @param context : Used to get string resource in res/string.xml
     * @param watt : Watt to convert into Wh or kWh
     * @return a pair containing the converted value (either in Wh or kWh) in first position
     *   and the unit in the second one
     */
    public static Pair<Float, String> formatConsumptionAsValueAndUnit(Context context, float watt) {
        // Exactly 1000 switches to kWh, so 1000 W becomes 1.0 kWh while 999 stays as 999 Wh.
        boolean showInKWh = watt >= 1000;
        return Pair.create(
                showInKWh ? watt / 1000 : watt,
                context.getString(showInKWh ?
                        R.string.housing_comparator_conso_unit_kwh :
                        R.string.housing_comparator_conso_unit_wh));
    }

    /**
     * Uses the absolute value so negative consumption also switches to kWh, e.g. -2500 gives -2.5
     * kWh; without a context the raw float is returned unformatted.
     */
    public static String formatConsumptionToString(Context context, float conso) {
        if (context != null) {
            // The boundary is strict here, unlike formatConsumptionAsValueAndUnit: exactly 1000
            // stays in Wh.
            return Math.abs(conso) > 1000 ?
                    String.format(context.getString(R.string.budgetshow_consumption_value_kwh),
                            conso / 1000) :
                    String.format(context.getString(R.string.budgetshow_consumption_value_wh),
                            conso);
        } else {
            return String.valueOf(conso);
        }

    }

    /**
     * Stays in Wh up to 9999, e.g. 9999 prints in Wh and 10000 prints as 10.0 kWh; negative values
     * always stay in Wh.
     */
    public static String formatConsumptionToStringWithLimit(Context context, float conso) {
        if (context != null) {
            return conso > 9999 ?
                    String.format(context.getString(R.string.budgetshow_consumption_value_kwh),
                            conso / 1000) :
                    String.format(context.getString(R.string.budgetshow_consumption_value_wh),
                            conso);
        } else {
            return String.valueOf(conso);
        }

    }

    /**
     * Prices of 1 or more print in euros, smaller prices in cents, e.g. 0.15 becomes 15.0 cents;
     * negative prices therefore also go through the cents format.
     */
    public static String formatPriceToString(Context context, float price) {
        if (context != null) {
            return price >= 1 ?
                    String.format(context.getString(R.string.price_unit_standard_euro), price) :
                    String.format(context.getString(R.string.price_unit_cents_euro), price * 100);
        } else {
            return String.valueOf(price);
        }
    }

    public static String formatPowerToString(Context context, double power) {
        return formatPower(context, power, R.string.power_format, R.string.power_kformat);
    }

    /**
     * The int is widened to double, so both overloads share the same threshold logic.
     */
    public static String formatPowerWithUnit(Context context, int power) {
        return formatPower(context, power, R.string.power_format_unit, R.string.power_kformat_unit);
    }

    /**
     * The two resource ids are format strings taking one numeric argument; above 1000 the value is
     * divided by 1000, e.g. 2500 gives 2.5 with the k format, and exactly 1000 keeps the plain
     * format.
     */
    private static String formatPower(Context context, double power, int powerFormat, int kPowerFormat){
        if (context != null) {
            return power > 1000 ?
                    String.format(context.getString(kPowerFormat), power / 1000) :
                    String.format(context.getString(powerFormat), power);
        } else {
            return String.valueOf(power);
        }

    }

    /**
     * Format the serial number in centrale to compare it to another number for the easyStart
     * @param esslSerialNumber : Centrale serial number
     * @return Integer made of the characters 3-4 followed by the characters 1-2 of the part after the first '-'
     */
    public static int formatSerialNumberToCompare(Context context, String esslSerialNumber) {
        //Get the part after the first '-'
        String serialNumberSubstring = esslSerialNumber.split("-")[1];

        //Swap the first two pairs of characters
        String versionWithSerialNumberNumbersInversed = serialNumberSubstring.substring(2, 4) +
                serialNumberSubstring.substring(0, 2);

        // Leading zeros vanish in the integer, so "0012" gives 1200 but "1200" gives 12.
        return Integer.valueOf(versionWithSerialNumberNumbersInversed);
    }

    public static String formatCo2ToString(Context context, double co2) {
        return formatCo2ToString(context, co2, THOUSAND_SEPARATOR_FORMATTER);
    }

    public static String formatCo2ToStringWithoutDecimals(Context context, double co2) {
        return formatCo2ToString(context, co2, THOUSAND_SEPARATOR_WITHOUT_DECIMAL_FORMATTER);
    }

    /**
     * Only the kg branch uses the formatter pattern; the gram branch passes the raw double to the
     * resource format.
     */
    public static String formatCo2ToString(Context context, double co2, String format) {
        if (context != null) {
            // Example: 2500 g gives "2.5" with the decimal pattern and "3" without decimals, since
            // DecimalFormat rounds half-even by default.
            return Math.abs(co2) > 1000 ?
                    String.format(context.getString(R.string.environmental_impact_co2_value_kg),
                            formatNumberWithSpaces((double) co2 / 1000, format)) :
                    String.format(context.getString(R.string.environmental_impact_co2_value_g),
                            co2);
        } else {
            return String.valueOf(co2);
        }

    }

    /**
     * CO2 counterpart of formatConsumptionToStringWithLimit: stays in grams up to 9999, e.g. 9999
     * prints in g and 10000 prints as 10 kg.
     */
    public static String formatPollutionToStringWithLimit(Context context, Float pollution) {
        if (context != null) {
            return pollution > 9999 ?
                    String.format(context.getString(R.string.environmental_impact_co2_value_kg),
                            formatNumberWithSpaces((double) pollution / 1000)) :
                    String.format(context.getString(R.string.environmental_impact_co2_value_g),
                            pollution);
        } else {
            return String.valueOf(pollution);
        }
    }

    /**
     * The unit grows with the input: above 1,000,000 it is divided by 1,000,000, above 100,000 by
     * 1,000, otherwise it is shown as is. Note the second threshold is 100,000 while its divisor
     * is 1,000, e.g. 250000 gives "250" in the GW format.
     */
    public static String formatElecProductionToString(Context context, int elecProduction) {
        if (context != null) {
            if (elecProduction > 1000000) {
                return String.format(
                        context.getString(R.string.environmental_impact_elec_prod_value_tw),
                        formatNumberWithSpaces((double) elecProduction / 1000000));
            } else if (elecProduction > 100000) {
                return String.format(
                        context.getString(R.string.environmental_impact_elec_prod_value_gw),
                        formatNumberWithSpaces((double) elecProduction / 1000));
            } else {
                return String.format(
                        context.getString(R.string.environmental_impact_elec_prod_value_mw),
                        formatNumberWithSpaces(elecProduction));
            }

        } else {
            return String.valueOf(elecProduction);
        }
    }

    /**
     * Format a number with spaces as thousand separators
     *
     * @param number : Number to display with space
     * @return String corresponding to the formatted number
     */
    public static String formatNumberWithSpaces(double number) {
        return formatNumberWithSpaces(number, THOUSAND_SEPARATOR_FORMATTER);
    }

    /**
     * Check if string could be convert into int values
     * @param string string with text
     * @return boolean will return true if could be convert into int
     */
    public static boolean isInteger(String string) {
        // Any failure, including a null input, counts as not an integer; values outside the int
        // range return false.
        try {
            Integer.parseInt(string);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Format a number with spaces as thousand separators
     *
     * @param number : Number to display with space
     * @return String corresponding to the formatted number
     */
    private static String formatNumberWithSpaces(double number, String formatter) {
        // The symbols are copied per call for the default locale, so only the grouping separator
        // changes and the decimal separator stays locale-dependent. Example: 1234567.891 with
        // "###,###.##" gives "1 234 567.89" in an English locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');
        DecimalFormat numberFormat = new DecimalFormat(formatter, symbols);
        return numberFormat.format(number);
    }
}
