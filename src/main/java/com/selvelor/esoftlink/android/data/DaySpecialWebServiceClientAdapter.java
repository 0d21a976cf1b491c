/*
 * Gives the day-special web service client a concrete type. Each constructor passes its arguments
 * unchanged to DaySpecialWebServiceClientAdapterBase, and nothing is overridden.
 * PeriodWebServiceClientAdapter builds one from its own context only to reuse its extractItems.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.DaySpecialWebServiceClientAdapterBase;

public class DaySpecialWebServiceClientAdapter extends DaySpecialWebServiceClientAdapterBase {

    public DaySpecialWebServiceClientAdapter(Context context) {
        super(context);
    }

    public DaySpecialWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    /**
     * Arguments are forwarded in the same order, so adding or reordering parameters here must
     * match the base signature.
     */
    public DaySpecialWebServiceClientAdapter(Context context, String uid, Integer subscriptions) {
        super(context, uid, subscriptions);
    }

    public DaySpecialWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit) {
        super(context, uid, subscriptions, unit);
    }

    public DaySpecialWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit, String dataSource) {
        super(context, uid, subscriptions, unit, dataSource);
    }
}
