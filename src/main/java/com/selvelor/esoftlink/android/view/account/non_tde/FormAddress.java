/*
 * Holds the four address fields and compares them field by field.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.text.TextUtils;

public class FormAddress {

    // Constructors
    public FormAddress(String address1, String address2, String zipCode, String city) {
        this.address1 = address1;
        this.address2 = address2;
        this.zipCode = zipCode;
        this.city = city;
    }

    public String address1;
    public String address2;
    public String zipCode;
    public String city;

    // Methods
    public boolean isEquals(FormAddress formAddress) {
        // This side must have a non-empty address1 and city. For example, two addresses that both
        // have an empty city compare false. A null address2 or zipCode on both sides counts as
        // equal.
        return (formAddress != null && !TextUtils.isEmpty(address1) && !TextUtils.isEmpty(city)) &&
                equalsString(address1, formAddress.address1) &&
                equalsString(address2, formAddress.address2) &&
                equalsString(city, formAddress.city) &&
                equalsString(zipCode, formAddress.zipCode);
    }

    // Static methods
    private static boolean equalsString(String a, String b) {
        // Null-safe equality: null equals only null, and "" is not equal to null.
        return (a == null && b == null) || (a != null && a.equals(b));
    }

}
