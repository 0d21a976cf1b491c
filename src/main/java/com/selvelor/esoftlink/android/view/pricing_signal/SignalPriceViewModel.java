/*
 * Reads stored signal prices and publishes them through two LiveData: the banner list and the
 * prices falling on a requested day. The banner list is chosen by comparing each price's alert,
 * start and end times with now; the day list is clamped to that day. Both refresh methods post
 * values, so they can run off the main thread and observers receive them later. Raw signal types 0
 * and 1 are mapped to low and high variants of SignalPrice.Type.
 */
package com.selvelor.esoftlink.android.view.pricing_signal;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SignalPriceViewModel extends AndroidViewModel {

    /**
     * Raw values stored in SignalPrice.type; any value other than TARIFF_HIGH is treated as low.
     */
    public static final int TARIFF_LOW = 0;
    private static final int TARIFF_HIGH = 1;

    private final MutableLiveData<List<Pair<SignalPrice.Type, SignalPrice>>> signalPricesBandeauLiveData = new MutableLiveData<>();
    private final MutableLiveData<Pair<Calendar, List<SignalPrice>>> specialPriceForDayLiveData = new MutableLiveData<>();

    public SignalPriceViewModel(@NonNull Application application) {
        super(application);
    }

    public void refreshBandeauSignalPrice() {
        // postValue delivers on the main thread later; a null value hides the banner through
        // SignalPriceManager.
        signalPricesBandeauLiveData.postValue(getNextSpecialPriceOrAnnouncement());
    }

    public void checkSpecialPriceForDay(Calendar day) {
        // The requested day is posted with its prices so observers know which day the list belongs
        // to.
        specialPriceForDayLiveData.postValue(Pair.create(day, getSpecialPriceForDay(day)));
    }

    /**
     * /_!\ ne pas utiliser directement, seulement pour {@link SignalPriceManager#updateSignalBandeau}
     *
     * @return signalPricesBandeauLiveData
     */
    LiveData<List<Pair<SignalPrice.Type, SignalPrice>>> observeSignalPricesBandeauLiveData() {
        return signalPricesBandeauLiveData;
    }

    public LiveData<Pair<Calendar, List<SignalPrice>>> observeSpecialPriceForDayLiveData() {
        return specialPriceForDayLiveData;
    }

    /**
     * La notification est affichée s'il y a des prix du signal courants et si elle n'a pas déjà été affiché
     *
     * @return true si elle doit être affichée, false sinon
     */
    public boolean shouldShowSignalPriceNewBadge(Context context) {
        List<SignalPrice> signalPrices = loadSignalPrices();
        // Requires at least one stored signal price and the badge not yet marked as shown.
        return signalPrices != null && !signalPrices.isEmpty() && !PreferencesUtils.getInstance().hasShownSignalPriceFragmentBadge(context);
    }

    private List<SignalPrice> loadSignalPrices() {
        return PreferencesUtils.getInstance().getSignalPricesPreferences(getApplication());
    }

    @Nullable
    private List<Pair<SignalPrice.Type, SignalPrice>> getNextSpecialPriceOrAnnouncement() {
        List<SignalPrice> signalPrices = loadSignalPrices();
        if (signalPrices != null) {
            List<Pair<SignalPrice.Type, SignalPrice>> pairsAnnouncement = new ArrayList<>();
            List<Pair<SignalPrice.Type, SignalPrice>> pairsSpecialPrices = new ArrayList<>();
            for (SignalPrice signalPrice: signalPrices) {
                Calendar start = DateUtils.toCalendar(signalPrice.startDate),
                        alert = DateUtils.toCalendar(signalPrice.alert),
                        end = DateUtils.toCalendar(signalPrice.endDate);
                // Prices within today: those running now become current tariffs, those starting
                // later today upcoming ones, and those already ended today are skipped.
                if (DateUtils.isInTodayRange(signalPrice.startDate, signalPrice.endDate)) {
                    if (DateUtils.isInRange(DateUtils.getNow(), start, end)) {
                        pairsSpecialPrices.add(Pair.create((signalPrice.type == TARIFF_HIGH ? SignalPrice.Type.TARIFF_HIGH : SignalPrice.Type.TARIFF_LOW), signalPrice));
                    } else if (start.after(DateUtils.getNow())) {
                        pairsSpecialPrices.add(Pair.create((signalPrice.type == TARIFF_HIGH ? SignalPrice.Type.TODAY_TARIFF_HIGH : SignalPrice.Type.TODAY_TARIFF_LOW), signalPrice));
                    }
                } else if (DateUtils.isInRange(DateUtils.getNow(), alert, start)) {
                    // Outside today, a price is announced only while now lies between its alert
                    // time and its start.
                    pairsAnnouncement.add(Pair.create((signalPrice.type == TARIFF_HIGH ? SignalPrice.Type.ANNOUNCEMENT_HIGH : SignalPrice.Type.ANNOUNCEMENT_LOW), signalPrice));
                }
            }
            // Today's prices take precedence; announcements are returned only when none apply
            // today, and null when both lists are empty.
            if (!pairsSpecialPrices.isEmpty()) {
                return pairsSpecialPrices;
            } else if (!pairsAnnouncement.isEmpty()) {
                return pairsAnnouncement;
            }
        }

        return null;
    }

    @NonNull
    private List<SignalPrice> getSpecialPriceForDay(Calendar dayDate) {
        List<SignalPrice> signalPrices = loadSignalPrices();
        List<SignalPrice> result = new ArrayList<>();
        if (signalPrices != null) {
            for (SignalPrice signalPrice : signalPrices) {
                if (DateUtils.isInDayRange(dayDate, signalPrice.startDate, signalPrice.endDate)) {
                    // The requested day as a Paris-zoned DateTime, used for the day-of-year
                    // comparison and as the base for clamping.
                    DateTime calendarWithDateOnly = new DateTime(DateTimeZone.forID("Europe/Paris")).withMillis(dayDate.getTimeInMillis());
                    // Clamp start and end to the requested day when the signal price spans other days
                    if (signalPrice.startDate.getDayOfYear() != calendarWithDateOnly.getDayOfYear()) {
                        // Replaces startDate on the loaded SignalPrice with midnight of the
                        // requested day; the check compares day of year only.
                        signalPrice.startDate = calendarWithDateOnly.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                    }
                    if (signalPrice.endDate.getDayOfYear() != calendarWithDateOnly.getDayOfYear()) {
                        // End is set to 23:59:59 and 59 ms of the requested day.
                        signalPrice.endDate = calendarWithDateOnly.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(59);
                    }
                    result.add(signalPrice);
                }
            }
        }

        return result;
    }
}
