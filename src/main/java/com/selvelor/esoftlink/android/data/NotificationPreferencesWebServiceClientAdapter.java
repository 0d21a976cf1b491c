package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.NotificationPreferencesWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;

import org.json.JSONObject;

/**
 * Notification-preferences client that disables two base operations. Fetching a single item always
 * fails, and every JSON object passes validation. The constructors only forward to
 * NotificationPreferencesWebServiceClientAdapterBase.
 */
public class NotificationPreferencesWebServiceClientAdapter extends NotificationPreferencesWebServiceClientAdapterBase {

    public NotificationPreferencesWebServiceClientAdapter(Context context) {
        super(context);
    }

    public NotificationPreferencesWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public NotificationPreferencesWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public NotificationPreferencesWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    public NotificationPreferencesWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }

    /**
     * Always returns -1 without making a request, so the item is never filled.
     */
    @Override
    public int get(NotificationPreferences item) {
        return -1;
    }

    /**
     * Accepts any object, so base code that checks isValidJSON never rejects preferences JSON.
     */
    @Override
    public boolean isValidJSON(JSONObject json) {
        return true;
    }
}
