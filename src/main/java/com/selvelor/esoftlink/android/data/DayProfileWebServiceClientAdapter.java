/*
 * Gives the day-profile web service client a concrete type. Each constructor passes its arguments
 * unchanged to DayProfileWebServiceClientAdapterBase, and nothing is added or overridden, so
 * requests, parsing and validation all come from the base.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.DayProfileWebServiceClientAdapterBase;

public class DayProfileWebServiceClientAdapter extends DayProfileWebServiceClientAdapterBase {

    public DayProfileWebServiceClientAdapter(Context context) {
        super(context);
    }

    public DayProfileWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public DayProfileWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    /**
     * The fourth and fifth arguments go to the base by position, so they mean whatever the base
     * constructor makes of them.
     */
    public DayProfileWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit) {
        super(context, uid, subscriptions, unit);
    }

    public DayProfileWebServiceClientAdapter(Context context, String uid, Integer subscriptions, String unit, String dataSource) {
        super(context, uid, subscriptions, unit, dataSource);
    }
}
