/*
 * Mutable holder of one alert, filled field by field after the no-argument constructor and read
 * through getters, with no checks of its own. Every reference field may be null until set. type is
 * kept boxed, so getType returns null for an alert whose type was never set, even though setType
 * takes a primitive int.
 */
package com.selvelor.esoftlink.android.entity;

import org.joda.time.DateTime;

/**
 * An alert of the user's alert list, as the server sends it or as the app adds it to announce a
 * new feature.
 */
public class Notification {

    /**
     * Server batch id, null for the alerts the app adds itself.
     */
    private String id;

    private String title;

    private String body;

    /**
     * Alert type code (e.g. BLE OTA, end of signal price, new feature), see AlertListFragment.
     */
    private Integer type;

    /**
     * False by default, so an alert built without setIsRead shows as unread.
     */
    private boolean isRead;

    /**
     * Keeps whatever zone or offset the DateTime was built with.
     */
    private DateTime creationDate;

    /**
     * Id of the special pricing the alert is about, null for the other alerts.
     */
    private String specialPricingId;

    public Notification() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public String getSpecialPricingId() {
        return specialPricingId;
    }

    public void setSpecialPricingId(String specialPricingId) {
        this.specialPricingId = specialPricingId;
    }
}
