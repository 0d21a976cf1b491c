/*
 * Links signal prices to the UI. One method wires the view model's banner LiveData to a
 * SignalPriceBandeau; the others splice signal prices into a list of normal price periods. Each
 * signal becomes a PricePeriod with its own Pricing, and
 * rebuildPricePeriodListFunctionOfSignalPrice cuts every overlapping normal period around it. All
 * period bounds are reduced to a time of day on 1970-01-01 in the Europe/Paris zone, so overlaps
 * are judged by clock time only, ignoring the date.
 */
package com.selvelor.esoftlink.android.view.pricing_signal;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SignalPriceManager {

    public static void updateSignalBandeau(LifecycleOwner lifecycleOwner, SignalPriceViewModel signalPriceViewModel, SignalPriceBandeau signalPriceBandeau) {
        signalPriceViewModel.observeSignalPricesBandeauLiveData().observe(lifecycleOwner, signalPriceStringPair -> {
            // Null from the view model means no current or announced signal price, so the banner
            // is hidden; the analytics property mirrors whether it is shown.
            if (signalPriceStringPair != null) {
                signalPriceBandeau.animate(signalPriceStringPair);
                AnalyticsUtil.setSignalPriceProperty(signalPriceBandeau.getContext(), true);
            } else {
                signalPriceBandeau.hide();
                AnalyticsUtil.setSignalPriceProperty(signalPriceBandeau.getContext(), false);
            }
        });
        // Triggers a first value; the observer above then shows or hides the banner.
        signalPriceViewModel.refreshBandeauSignalPrice();
    }

    public static List<PricePeriod> getSortedPricePeriodWithSignalPrices(Context context, List<PricePeriod> pricePeriods, List<SignalPrice> signalPrices) {
        // Leaves the list untouched when there are no signal prices, no periods or no context.
        if (signalPrices != null && !signalPrices.isEmpty() && pricePeriods != null && context != null) {
            // Sorts the caller's list in place; the rebuild works on descending order and returns
            // the same order, hence a reverse before and after.
            PriceUtils.orderPricePeriodListByStartDate(pricePeriods);
            Collections.reverse(pricePeriods); // repasse en ordre décroissant
            for (SignalPrice signalPrice : signalPrices) {
                // Each signal is spliced into the result of the previous one, so later signals cut
                // the pieces left by earlier ones.
                pricePeriods = getCurrentPricePeriodsWithSignalPrice(context, signalPrice, pricePeriods);
            }
            Collections.reverse(pricePeriods);
        }
        return pricePeriods;
    }

    public static List<PricePeriod> getCurrentPricePeriodsWithSignalPrice(Context context, SignalPrice signalPrice, List<PricePeriod> pricePeriods) {
        // A signal missing its start, end or alert time leaves the periods unchanged.
        if (signalPrice.startDate != null && signalPrice.endDate != null && signalPrice.alert != null) {
            PricePeriod pricePeriodToAdd = new PricePeriod();
            pricePeriodToAdd.setStart(getPricePeriodDate(signalPrice.startDate));
            pricePeriodToAdd.setEnd(getPricePeriodDate(signalPrice.endDate));
            // Type 0 gives the low color and code; any other value is treated as high.
            boolean isTariffLow = signalPrice.type == SignalPriceViewModel.TARIFF_LOW;
            // toHexString of the ARGB int keeps the alpha byte for opaque colors and drops leading
            // zero digits.
            String colorWithoutAlpha = "#" + Integer.toHexString(ContextCompat.getColor(context, (isTariffLow ? R.color.signal_price_tariff_low : R.color.signal_price_tariff_high)));
            Pricing pricing = new Pricing();
            pricing.setCode(isTariffLow ? "SIGNAL_PRICE_LOW" : "SIGNAL_PRICE_HIGH");
            pricing.setCost((double) signalPrice.price);
            pricing.setColor(colorWithoutAlpha);
            pricing.setStartAt(signalPrice.startDate);
            pricing.setEndAt(signalPrice.endDate);
            pricePeriodToAdd.setPricing(pricing);
            return rebuildPricePeriodListFunctionOfSignalPrice(pricePeriodToAdd, pricePeriods);
        } else {
            return pricePeriods;
        }
    }

    public static SignalPrice getSignalPrice(Context context, int signalPriceId) {
        // Linear search over stored signal prices; returns the first with the given id, or null.
        List<SignalPrice> signalPrices = PreferencesUtils.getInstance().getSignalPricesPreferences(context);
        // none stored (a subscription without signal prices): not found
        for (SignalPrice signalPrice : signalPrices == null ? List.<SignalPrice>of() : signalPrices) {
            if (signalPrice.id == signalPriceId) {
                return signalPrice;
            }
        }
        return null;
    }

    /**
     * Coeur du calcul de l'affichage
     *
     * @param signalPricePeriod est un pricePeriod spécial sur le bon créneau horaire
     * @param pricePeriods      liste des pricePeriod classiques. On va calculer retirant la liste des pricePeriods chaque créneau horaire de
     *                          signalPricePeriod
     * @return une nouvelle liste de toutes les pricePeriods, coupées autour du signalPricePeriod
     */
    private static List<PricePeriod> rebuildPricePeriodListFunctionOfSignalPrice(PricePeriod signalPricePeriod, List<PricePeriod> pricePeriods) {
        // Pieces are inserted at index 0 and the list is reversed at the end, so the output keeps
        // the input order.
        List<PricePeriod> pricePeriodsResult = new ArrayList<>();
        // The signal period is inserted once, beside the first overlapping period; if no period
        // overlaps, it does not appear in the result.
        boolean currentPeriodNotAdded = true;
        for (PricePeriod pricePeriod : pricePeriods) {
            // Periods without pricing are dropped from the result.
            if (pricePeriod.getPricing() == null) {
                continue;
            }
            // L'objectif ici est de retirer le signal price a cet horaire
            if (pricePeriod.getEnd() == null ||
                    !getPricePeriodDate(pricePeriod.getEnd()).isBefore(signalPricePeriod.getStart())) {
                // Overlap test on clock times: the period neither ends before the signal starts
                // nor starts after it ends; a null bound counts as open.
                if (pricePeriod.getStart() == null ||
                        !getPricePeriodDate(pricePeriod.getStart()).isAfter(signalPricePeriod.getEnd())) {
                    // The part after the signal, kept when the period ends later. Example: normal
                    // 06:00–22:00 and signal 17:00–19:00 give 19:00–22:00, the signal, then
                    // 06:00–17:00, in this descending order.
                    if (pricePeriod.getEnd() == null || signalPricePeriod.getEnd().isBefore(getPricePeriodDate(pricePeriod.getEnd()))) {
                        // Challenge : on coupe la pricePeriod normale en deux
                        PricePeriod pricePeriodFirstPart = clone(pricePeriod);
                        pricePeriodFirstPart.setStart(getPricePeriodDate(signalPricePeriod.getEnd()));
                        pricePeriodsResult.add(0, pricePeriodFirstPart);
                    }
                    if (currentPeriodNotAdded) {
                        currentPeriodNotAdded = false;
                        pricePeriodsResult.add(0, signalPricePeriod);
                    }
                    // The part before the signal, kept when the period starts earlier; a period
                    // fully inside the signal yields neither part and disappears.
                    if (pricePeriod.getStart() == null || signalPricePeriod.getStart().isAfter(getPricePeriodDate(pricePeriod.getStart()))) {
                        // Challenge : on coupe la pricePeriod normale en deux
                        PricePeriod pricePeriodFirstPart = clone(pricePeriod);
                        pricePeriodFirstPart.setEnd(getPricePeriodDate(signalPricePeriod.getStart()));
                        pricePeriodsResult.add(0, pricePeriodFirstPart);
                    }
                    continue;
                }
            }
            // Periods that do not overlap the signal are kept unchanged.
            pricePeriodsResult.add(0, pricePeriod);
        }
        Collections.reverse(pricePeriodsResult);
        return pricePeriodsResult;
    }

    private static PricePeriod clone(PricePeriod pricePeriodToCopy) {
        PricePeriod result = new PricePeriod();
        // Bounds are reduced to clock time; null bounds stay null and the pricing comes from the
        // source period.
        result.setStart(pricePeriodToCopy.getStart() != null ? getPricePeriodDate(pricePeriodToCopy.getStart()) : null);
        result.setEnd(pricePeriodToCopy.getEnd() != null ? getPricePeriodDate(pricePeriodToCopy.getEnd()) : null);
        result.setPricing(pricePeriodToCopy.getPricing());
        return result;
    }

    private static DateTime getPricePeriodDate(DateTime endDate) {
        // Keeps hour, minute, second and millis of the given time in its own zone and sets them on
        // 1970-01-01 in Europe/Paris, e.g. 14:30:00.000 on any day becomes 1970-01-01T14:30.
        return new DateTime(DateTimeZone.forID("Europe/Paris")).withYear(1970).withMonthOfYear(1).withDayOfMonth(1)
                .withHourOfDay(endDate.getHourOfDay()).withMinuteOfHour(endDate.getMinuteOfHour())
                .withSecondOfMinute(endDate.getSecondOfMinute()).withMillisOfSecond(endDate.getMillisOfSecond());
    }
}
