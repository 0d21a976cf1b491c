/*
 * Callback receiving an integer rating result through onGetRateTaskCallBack.
 */
package com.selvelor.esoftlink.android.utils.interfaces;

public interface RatingTaskCallBack {
    void onGetRateTaskCallBack(int rateRes);
}
