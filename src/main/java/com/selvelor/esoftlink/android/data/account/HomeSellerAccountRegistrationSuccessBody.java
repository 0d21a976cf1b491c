/*
 * Success payload with reference, code and user id, but no address list.
 */
package com.selvelor.esoftlink.android.data.account;

public class HomeSellerAccountRegistrationSuccessBody {
    public String reference;
    public int code; // digimeter code
    public int user_id;
}
