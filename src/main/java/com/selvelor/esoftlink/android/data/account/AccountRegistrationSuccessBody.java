/*
 * Success payload of an account registration, read into public fields, including a list of address
 * entries held by the inner class.
 */
package com.selvelor.esoftlink.android.data.account;

import java.util.List;

public class AccountRegistrationSuccessBody {
    public String reference;
    public int code; // digimeter code
    public int user_id;
    public List<GeoCodeAddress> addresses;

    public class GeoCodeAddress {
        public String label;
        public String city;
        public String address;
        public String zipcode;
        public String address2;
    }
}
