/*
 * Notification-list client that turns off fetching. Both read methods report success without any
 * request, and every JSON object passes validation. The constructors only forward to
 * NotificationsWebServiceClientAdapterBase.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.NotificationsWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.Notification;

import java.util.List;

import org.json.JSONObject;

public class NotificationsWebServiceClientAdapter extends NotificationsWebServiceClientAdapterBase {

    public NotificationsWebServiceClientAdapter(Context context) {
        super(context);
    }

    public NotificationsWebServiceClientAdapter(Context context, Integer subscriptionId) {
        super(context, subscriptionId);
    }

    public NotificationsWebServiceClientAdapter(Context context, String uid, Integer subscriptionId) {
        super(context, uid, subscriptionId);
    }

    public NotificationsWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale) {
        super(context, uid, subscriptionId, locale);
    }

    public NotificationsWebServiceClientAdapter(Context context, String uid, Integer subscriptionId, String locale, String dataSource) {
        super(context, uid, subscriptionId, locale, dataSource);
    }

    /**
     * Returns 0 immediately and leaves the item untouched, so callers see success with no data
     * loaded.
     */
    @Override
    public int get(Notification item) {
        return 0;
    }

    /**
     * Returns 0 immediately. The caller's list is neither cleared nor filled.
     */
    @Override
    public int getAll(List<Notification> items) {
        return 0;
    }

    @Override
    public boolean isValidJSON(JSONObject json) {
        return true;
    }
}
