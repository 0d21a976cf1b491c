/*
 * Loads the price index for a subscription over a date window centred on today. One GET returns
 * both price periods and special days. The periods are parsed with this adapter's extractItems,
 * and the special days with a DaySpecialWebServiceClientAdapter made from the same context, both
 * into lists the caller supplies.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.base.PeriodWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.data.base.SubscriptionWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.Period;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodWebServiceClientAdapter extends PeriodWebServiceClientAdapterBase {

    public PeriodWebServiceClientAdapter(Context context) {
        super(context);
    }

    public PeriodWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public PeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public PeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    public PeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }

    /**
     * Returns 0 when the response is valid and both lists were extracted without a JSONException,
     * otherwise -1. Unlike other calls, there is no -1 subscriptionId guard.
     */
    public int getPriceIndex(Integer subscriptionId, String uid, List<Period> periods, List<DaySpecial> daySpecials) {
        int status = -1;

        // The window runs from PRICE_PERIOD_MONTHS_BEFORE months before now to
        // PRICE_PERIOD_MONTHS_AFTER months after. Joda clamps month-end days, so the 31st can
        // become the 30th or 28th.
        final DateTime today = DateTime.now();
        final DateTime min = today.minusMonths(Constants.PRICE_PERIOD_MONTHS_BEFORE);
        final DateTime max = today.plusMonths(Constants.PRICE_PERIOD_MONTHS_AFTER);
        // Only the date part is sent, so the time of day has no effect on rangeStart and rangeEnd.
        final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        final String response = invokeRequest(
                RestClient.Verb.GET,
                String.format(SubscriptionWebServiceClientAdapterBase.getUri() + "/%s/%s/price/index%s?rangeStart=%s&rangeEnd=%s",
                        subscriptionId, uid, REST_FORMAT, dateTimeFormatter.print(min), dateTimeFormatter.print(max)
                ),
                null
        );

        if (isValidResponse(response) && isValidRequest()) {
            try {
                final JSONObject json = new JSONObject(response);

                // Periods are read first. If that throws, the day specials list stays untouched
                // and the status stays -1.
                extractItems(json, "periods", periods);
                // A separate adapter is needed because day specials are a different entity type
                // with their own base parsing.
                DaySpecialWebServiceClientAdapter daySpecialWSClientAdapter = new DaySpecialWebServiceClientAdapter(this.context);
                daySpecialWSClientAdapter.extractItems(json, "daySpecials", daySpecials);

                status = 0;
            } catch (JSONException e) {
                Log.e("PeriodWSClientAdapter", e.getMessage());
            }
        }

        return status;
    }
}
