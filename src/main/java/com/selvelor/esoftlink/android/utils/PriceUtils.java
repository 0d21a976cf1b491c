/*
 * Resolves which price period applies at a date and time, from a list of calendar periods that
 * each hold a week profile of day profiles listing price periods. A price period has a daily start
 * and end time and a pricing with its own validity window. The lookup goes from a period to the
 * day profile for the date's weekday, then to the price periods whose pricing window contains the
 * date, then to the one whose daily time range, rebuilt on that day by buildDateTime, contains the
 * time. getNormalPriceForDateAndTime runs this chain on the calendar stored in preferences. The
 * other helpers map price codes to labels and types, group pricings by code and cost, and count a
 * price's integer digits.
 */
package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.DayProfile;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.IllegalFieldValueException;

public class PriceUtils {

    /**
     * getHourCodeWithoutSuffix strips this from price codes wherever it occurs.
     */
    private static final String HOURS_TYPE_SUFFIX_DE = "DE";

    /**
     * Returns the first period whose start and end strictly enclose date, so a date equal to
     * either bound is not matched. A null list, an empty list or no match gives null.
     */
    public static Period getPeriodForDate(List<Period> periods, DateTime date) {
        if (periods != null && periods.size() > 0) {
            for (Period period : periods) {
                if (date.isAfter(period.getStart()) && date.isBefore(period.getEnd())) {
                    return period;
                }
            }
        }
        return null;
    }

    public static DayProfile getDayOfWeekPeriodForDate(Period periods, DateTime date) {
        switch (date.getDayOfWeek()) {
            case DateTimeConstants.MONDAY:
                return periods.getWeekProfile().getMonday();
            case DateTimeConstants.TUESDAY:
                return periods.getWeekProfile().getTuesday();
            case DateTimeConstants.WEDNESDAY:
                return periods.getWeekProfile().getWednesday();
            case DateTimeConstants.THURSDAY:
                return periods.getWeekProfile().getThursday();
            case DateTimeConstants.FRIDAY:
                return periods.getWeekProfile().getFriday();
            case DateTimeConstants.SATURDAY:
                return periods.getWeekProfile().getSaturday();
            case DateTimeConstants.SUNDAY:
                return periods.getWeekProfile().getSunday();
            default:
                return null;
        }
    }

    /**
     * Returns the first price period whose daily start and end times, moved onto dateTime's day,
     * strictly enclose dateTime. Price periods lacking a start or an end are skipped.
     */
    public static PricePeriod getPricePeriodForDate(DayProfile dayProfile, DateTime dateTime) {
        if (dayProfile != null
                && dayProfile.getPricePeriodes() != null
                && dayProfile.getPricePeriodes().size() > 0) {

            DateTime start = new DateTime(dateTime);
            DateTime end = new DateTime(dateTime);

            for (PricePeriod periodeDePrix : dayProfile.getPricePeriodes()) {
                if (periodeDePrix.getStart() != null && periodeDePrix.getEnd() != null) {
                    // Only hour, minute and second are replaced, so both bounds keep dateTime's
                    // date and milliseconds and the comparison runs at second precision. For
                    // example, 08:00:00.400 against a start of 08:00:00 builds a start of
                    // 08:00:00.400, which is not strictly after, so there is no match.
                    start = buildDateTime(start, periodeDePrix.getStart().getHourOfDay(), periodeDePrix.getStart().getMinuteOfHour(), periodeDePrix.getStart().getSecondOfMinute());
                    end = buildDateTime(end, periodeDePrix.getEnd().getHourOfDay(), periodeDePrix.getEnd().getMinuteOfHour(), periodeDePrix.getEnd().getSecondOfMinute());

                    if (dateTime.isAfter(start) && dateTime.isBefore(end)) {
                        return periodeDePrix;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the pricing of each price period into a DayPriceProfil. A null list gives an empty
     * profile, for which isHBaseoption is false.
     */
    public static DayPriceProfil getPriceProfilOfDate(List<PricePeriod> dayProfile) {
        DayPriceProfil dayPriceProfile = new DayPriceProfil();
        if (dayProfile == null) {
            return dayPriceProfile;
        }
        for (PricePeriod periodeDePrix : dayProfile) {
            dayPriceProfile.addPricing(periodeDePrix.getPricing());
        }
        return dayPriceProfile;
    }

    public static String getLabelForPriceCode(String pricingCode, Context context) {
        if (pricingCode == null) {
            return "";
        }
        // The code lists are checked exactly and case-sensitively in this order, so a code found
        // in two lists gets the first one's label. The signal codes are compared ignoring case,
        // and any other code is returned as its own label.
        if (Arrays.asList(Constants.PRICE_HCREUSES_CODES).contains(pricingCode)) {
            return context.getResources().getString(R.string.price_option_hc_label);
        } else if (Arrays.asList(Constants.PRICE_HPLEINES_CODES).contains(pricingCode)) {
            return context.getResources().getString(R.string.price_option_hp_label);
        } else if (Arrays.asList(Constants.PRICE_HSUPERCREUSES_CODES).contains(pricingCode)) {
            return context.getResources().getString(R.string.price_option_hsc_label);
        } else if (Arrays.asList(Constants.PRICE_HBASE_CODES).contains(pricingCode)) {
            return context.getResources().getString(R.string.price_option_base_label);
        } else if ("SIGNAL_PRICE_LOW".equalsIgnoreCase(pricingCode)) {
            return context.getResources().getString(R.string.signal_price_tariff_low);
        } else if ("SIGNAL_PRICE_HIGH".equalsIgnoreCase(pricingCode)) {
            return context.getResources().getString(R.string.signal_price_tariff_high);
        }

        return pricingCode;
    }

    /**
     * Uses the same lookup order as getLabelForPriceCode but has no base list check: null and
     * every unmatched code fall back to BASE.
     */
    public static Constants.PriceType getPriceTypeForPriceCode(String pricingCode) {
        if (pricingCode == null) {
            return Constants.PriceType.BASE;
        }
        if (Arrays.asList(Constants.PRICE_HCREUSES_CODES).contains(pricingCode)) {
            return Constants.PriceType.HC;
        } else if (Arrays.asList(Constants.PRICE_HPLEINES_CODES).contains(pricingCode)) {
            return Constants.PriceType.HP;
        } else if (Arrays.asList(Constants.PRICE_HSUPERCREUSES_CODES).contains(pricingCode)) {
            return Constants.PriceType.HSC;
        }else if ("SIGNAL_PRICE_LOW".equalsIgnoreCase(pricingCode)){
            return Constants.PriceType.SIGNAL_LOW;
        }else if("SIGNAL_PRICE_HIGH".equalsIgnoreCase(pricingCode)){
            return Constants.PriceType.SIGNAL_HIGH;
        }
        return Constants.PriceType.BASE;
    }

    /**
     * Signal codes become their full-text resource. Any other non-empty code loses every
     * occurrence of the suffix, so HPDE becomes HP. Null and empty codes are returned unchanged.
     */
    public static String getHourCodeWithoutSuffix(Resources resources, String pricingCode) {

        if ("SIGNAL_PRICE_LOW".equalsIgnoreCase(pricingCode)) {
            return  resources.getString(R.string.signal_price_tariff_low_full_text);
        }
        else if ("SIGNAL_PRICE_HIGH".equalsIgnoreCase(pricingCode)) {
            return  resources.getString(R.string.signal_price_tariff_high_full_text);
        }

        if (!TextUtils.isEmpty(pricingCode))
            return pricingCode.replace(HOURS_TYPE_SUFFIX_DE, "");
        else
            return pricingCode;
    }

    /**
     * Obtenir la période de prix valide pour le jour actuel
     */
    public static DayProfile getValidPricePeriodForTheCurrentDay(List<Period> periods, DateTime currentDateTime) {
        // Walks the periods in order and returns the day profile of the first one that has a price
        // period strictly covering the time whose pricing has not ended; the day profile is
        // returned, not the price period.
        for (Period period : periods) {
            DayProfile dayProfile = getDayOfWeekPeriodForDate(period, currentDateTime);
            if (dayProfile == null) {
                continue;
            }

            PricePeriod pricePeriod = getPricePeriodForDate(dayProfile, currentDateTime);
            if (pricePeriod == null) {
                continue;
            }

            Pricing pricing = pricePeriod.getPricing();
            if (pricing == null) {
                continue;
            }

            // Joda treats a null argument as the current instant, so a null end is first compared
            // against now. The else branch then accepts any null end as open-ended.
            if (currentDateTime.isBefore(pricing.getEndAt())) {
                return dayProfile;
            } else if (pricing.getEndAt() == null) {
                return dayProfile;
            }
        }

        return null;
    }

    /**
     * Retourne la période de prix valide pour la date donnée.
     */
    public static List<PricePeriod> getValidPricePeriodForTheDate(List<Period> periods, DateTime startDateOfWeek) {
        // Returns the list from the first period whose weekday profile has at least one price
        // period with a pricing window containing the full date and time, or null if none has one.
        for (Period period : periods) {
            DayProfile dayProfile = getDayOfWeekPeriodForDate(period, startDateOfWeek);
            if (dayProfile == null) {
                continue;
            }

            List<PricePeriod> pricePeriod = getValidPricePeriodForDate(dayProfile, startDateOfWeek);
            if (pricePeriod == null || pricePeriod.size() == 0) {
                continue;
            }

            return pricePeriod;
        }
        return null;
    }


    /**
     * Keeps each price period whose pricing window includes dateTime, with both ends inclusive and
     * a null end meaning no end. Null comes back only when the day profile or its list is missing
     * or empty; an empty list means nothing matched, and getValidPricePeriodForTheDate skips both
     * alike.
     */
    public static List<PricePeriod> getValidPricePeriodForDate(DayProfile dayProfile, DateTime dateTime) {
        List<PricePeriod> pricePeriodList = new ArrayList<>();
        if (dayProfile != null
                && dayProfile.getPricePeriodes() != null
                && dayProfile.getPricePeriodes().size() > 0) {

            for (PricePeriod periodeDePrix : dayProfile.getPricePeriodes()) {
                Pricing pricing = periodeDePrix.getPricing();
                if (pricing == null) {
                    continue;
                }

                if ((dateTime.isEqual(pricing.getStartAt()) || dateTime.isAfter(pricing.getStartAt())) &&
                        ((pricing.getEndAt() == null) || (dateTime.isEqual(pricing.getEndAt()) || dateTime.isBefore(pricing.getEndAt())))) {

                    pricePeriodList.add(periodeDePrix);
                }
            }
        } else {
            return null;
        }
        return pricePeriodList;
    }


    /**
     * Unlike getPricePeriodForDate, both bounds are inclusive and the end may roll to the next
     * day. For example, a 22:00 to 00:00 period checked at 23:30 rebuilds the end as today's
     * 00:00, which is not after 22:00, so closing becomes tomorrow's 00:00 and 23:30 matches.
     */
    public static PricePeriod getPriceForTime(List<PricePeriod> pricePeriodes, DateTime dateTime) {

        if (pricePeriodes == null) {
            return null;
        }

        DateTime start = new DateTime(dateTime);
        DateTime end = new DateTime(dateTime);

        for (PricePeriod pricePeriod : pricePeriodes) {
            if (pricePeriod.getStart() != null && pricePeriod.getEnd() != null) {
                start = buildDateTime(start, pricePeriod.getStart().getHourOfDay(), pricePeriod.getStart().getMinuteOfHour(), pricePeriod.getStart().getSecondOfMinute());
                end = buildDateTime(end, pricePeriod.getEnd().getHourOfDay(), pricePeriod.getEnd().getMinuteOfHour(), pricePeriod.getEnd().getSecondOfMinute());
                // an end at midnight (or at the start: the whole day) closes the day
                DateTime closing = end.isAfter(start) ? end : end.plusDays(1);
                if ((dateTime.isAfter(start) || dateTime.isEqual(start)) && ((dateTime.isBefore(closing) || dateTime.isEqual(closing)))) {
                    return pricePeriod;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the time of day and keeps the date, zone and milliseconds of currentDateTime.
     * Callers chain start and end through it across iterations, and each call overwrites all three
     * time fields.
     */
    private static DateTime buildDateTime(DateTime currentDateTime, int hour, int minute, int second) {
        try {
            return currentDateTime.withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(second);
        } catch (IllegalFieldValueException e) {
            // The hour may not exist on this day (e.g. a DST gap); fall back to 3 o'clock
            return currentDateTime.withHourOfDay(3).withMinuteOfHour(minute).withSecondOfMinute(second);
        }
    }

    /**
     * Sorts the caller's list in place, so the list must be mutable. A pair where either start is
     * null compares as equal.
     */
    public static void orderPricePeriodListByStartDate(List<PricePeriod> pricePeriodes) {
        Collections.sort(pricePeriodes, (lhs, rhs) -> {
            if (lhs.getStart() != null && rhs.getStart() != null) {
                return lhs.getStart().compareTo(rhs.getStart());
            }
            return 0;
        });
    }

    /**
     * Returns the price period that applies at the given date and time, using the stored calendar information.
     */
    public static PricePeriod getNormalPriceForDateAndTime(Context context, DateTime dateTime) {

        if (context != null) {

            Pair<List<Period>, ?> calendarInfo = PreferencesUtils.getInstance().getCalendarInformation(context);

            if (calendarInfo.first != null) {
                // Selecting the day profile uses the full date and time. A null result passes
                // through getPriceForTime as null.
                List<PricePeriod> validPricePeriodList = getValidPricePeriodForTheDate(calendarInfo.first, dateTime);
                return getPriceForTime(validPricePeriodList, dateTime);
            }
        }

        return null;
    }


    /**
     * Groups pricings by code and cost, so that isHBaseoption can tell whether a day uses a single
     * distinct pricing.
     */
    public static class DayPriceProfil {

        private Map<String, Pricing> mapCodePricing;


        public DayPriceProfil() {
            mapCodePricing = new HashMap<>();
        }

        public void addPricing(Pricing pricing) {
            // The key joins the code with the string form of the cost, so one code at two costs
            // gives two entries. A repeat of the same code and cost replaces the earlier entry.
            mapCodePricing.put(pricing.getCode() + pricing.getCost(), pricing);
        }

        public Map<String, Pricing> getAllPricing() {
            // Returns the internal map itself, so changes made through it alter this profile.
            return mapCodePricing;
        }

        /**
         * True only for exactly one distinct code and cost; an empty profile gives false.
         */
        public boolean isHBaseoption() {
            if (mapCodePricing.size() == 1) {
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * Counts the digits of the integer part after truncation toward zero: 1234.9 becomes 1234,
     * which gives 4. Negative values count as 1, and 1,000,000 or more gives 0.
     */
    public static int digitsInPrice(float price) {
        int number = 0;
        int digits = (int) price;

        if (digits < 100000) {
            if (digits < 100) {
                if (digits < 10) {
                    number = 1;
                } else {
                    number = 2;
                }
            } else {
                if (digits < 1000) {
                    number = 3;
                } else {
                    if (digits < 10000) {
                        number = 4;
                    } else {
                        number = 5;
                    }
                }
            }
        } else {
            if (digits < 1000000) {
                number = 6;
            }
        }
        return number;
    }

}
