/*
 * Singleton Comparator that orders Notification objects by handing both arguments to
 * AlertListFragment._lambda$fillAlertList$2.
 */
package com.selvelor.esoftlink.android.view.alert.list;

import com.selvelor.esoftlink.android.entity.Notification;

import java.util.Comparator;

public final class _$$Lambda$AlertListFragment$kH6y1N1rdlzhJlw0HogT6IF0l_E
implements Comparator {
    public static final _$$Lambda$AlertListFragment$kH6y1N1rdlzhJlw0HogT6IF0l_E INSTANCE;

    private _$$Lambda$AlertListFragment$kH6y1N1rdlzhJlw0HogT6IF0l_E() {
    }

    static {
        INSTANCE = new _$$Lambda$AlertListFragment$kH6y1N1rdlzhJlw0HogT6IF0l_E();
    }

    @Override
    public final int compare(Object first, Object second) {
        // Passing anything other than a Notification makes this cast throw ClassCastException.
        return AlertListFragment._lambda$fillAlertList$2((Notification)first, (Notification)second);
    }
}
