/*
 * Parses price periods from JSON. Decoding is left to the base extract, and after it succeeds any
 * start or end still null is filled by reading the raw strings as timestamps with a numeric
 * offset. The constructors only forward to PricePeriodWebServiceClientAdapterBase.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.base.PricePeriodWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.PricePeriod;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PricePeriodWebServiceClientAdapter extends PricePeriodWebServiceClientAdapterBase {

    public PricePeriodWebServiceClientAdapter(Context context) {
        super(context);
    }

    public PricePeriodWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public PricePeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public PricePeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit) {
        super(context, uid, subscriptions, unit);
    }

    public PricePeriodWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit, String dataSource) {
        super(context, uid, subscriptions, unit, dataSource);
    }

    /**
     * Runs only after the base extract succeeds. Values the base already set are never
     * overwritten. withOffsetParsed keeps the offset from the text, such as +0200, on the DateTime
     * instead of converting to the default zone.
     */
    @Override
    public boolean extract(JSONObject jsonObject, PricePeriod item) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        final boolean status = super.extract(jsonObject, item);

        if (status) {
            try {
                // Needs the key present and not JSON null. A string that does not match the
                // pattern is logged and leaves start null, without changing the result.
                if (item.getStart() == null && jsonObject.has(PricePeriodWebServiceClientAdapterBase.JSON_START) && !jsonObject.isNull(PricePeriodWebServiceClientAdapterBase.JSON_START)) {
                    try {
                        item.setStart(formatter.withOffsetParsed().parseDateTime(jsonObject.getString(PricePeriodWebServiceClientAdapterBase.JSON_START)));
                    } catch (IllegalArgumentException e) {
                        Log.e("PricePeriodWSClientAdapter", e.getMessage());
                    }
                }

                // Same rule as start: a missing, null or unparsable end leaves the field null.
                if (item.getEnd() == null && jsonObject.has(PricePeriodWebServiceClientAdapterBase.JSON_END) && !jsonObject.isNull(PricePeriodWebServiceClientAdapterBase.JSON_END)) {
                    try {
                        item.setEnd(formatter.withOffsetParsed().parseDateTime(jsonObject.getString(PricePeriodWebServiceClientAdapterBase.JSON_END)));
                    } catch (IllegalArgumentException e) {
                        Log.e("PricePeriodWSClientAdapter", e.getMessage());
                    }
                }
            } catch (JSONException e) {
                // A JSONException from getString still counts as success, since the base extract
                // already succeeded.
                return true;
            }
        }

        return status;
    }
}
