/*
 * Request carrying an email, a prm and an rssi value, each stored by the constructor as given.
 * toString prints all three, with rssi unquoted.
 */
package com.selvelor.esoftlink.android.data.account;

public class HomeSellerUserAccountRegistration {
    public String email;
    public String prm;
    public int rssi;

    public HomeSellerUserAccountRegistration(String email, String prm, int rssi) {
        this.email = email;
        this.prm = prm;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "HomeSellerUserAccountRegistration{" +
                "email='" + email + '\'' +
                ", prm='" + prm + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
