/*
 * Plain holder of a subscription number, a mobile identifier string and an expert-mode flag, with
 * a getter and setter for each and no logic of its own.
 */
package com.selvelor.esoftlink.android.entity;

public class NtfUserPreferences {
    /**
     * Defaults to 0, and expert_mode to false; mobile_id stays null until it is set.
     */
    private int subscription_id;
    private String mobile_id;
    private boolean expert_mode;


    public int getSubscription_id() {
        return subscription_id;
    }

    public void setSubscription_id(int subscription_id) {
        this.subscription_id = subscription_id;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public boolean isExpert_mode() {
        return expert_mode;
    }

    public void setExpert_mode(boolean expert_mode) {
        this.expert_mode = expert_mode;
    }

}
