/*
 * Gives the pricing web service client a concrete type. Each constructor passes its arguments
 * unchanged to PricingWebServiceClientAdapterBase, and nothing is overridden, so its behavior is
 * the base's.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.PricingWebServiceClientAdapterBase;

public class PricingWebServiceClientAdapter extends PricingWebServiceClientAdapterBase {

    public PricingWebServiceClientAdapter(Context context) {
        super(context);
    }

    public PricingWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public PricingWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public PricingWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    /**
     * The widest constructor takes a uid, subscription id, locale and data source in the base's
     * order.
     */
    public PricingWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }
}
