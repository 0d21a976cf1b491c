/*
 * Holds the account sign-up request, with one public field per value. Callers build it through one
 * of two static factories, which differ only in whether prm or userType is filled. Both factories
 * go through one private constructor, which copies each argument and strips whitespace from the
 * phone number.
 */
package com.selvelor.esoftlink.android.data.account;

public class AccountRegistration {
    public String prm;
    public String lastname;
    public String firstname;
    public String phone;      // have to send without white Space
    public String email;
    public String address1;
    public String address2;
    public String zipcode;
    public String city;
    public String password1;
    public String password2;
    public boolean addressIsNotFound;
    public String userType;

    /**
     * Use this when the registration carries a prm. userType is left null, so this factory never
     * fills both fields of that pair.
     */
    public static AccountRegistration fromPrm(String lastname, String firstname, String phone, String email,
                                              String address1, String address2, String zipCode,
                                              String city, String password1, String password2,
                                              String prm, boolean addressIsNotFound) {
        return new AccountRegistration(lastname, firstname, phone, email, address1, address2, zipCode,
                city, password1, password2, prm, null, addressIsNotFound);
    }

    /**
     * Mirrors fromPrm with the roles swapped: userType is set and prm is null. The arguments keep
     * the same order, so only the eleventh value changes meaning.
     */
    public static AccountRegistration fromUserType(String lastname, String firstname, String phone, String email,
                                                   String address1, String address2, String zipcode,
                                                   String city, String password1, String password2,
                                                   String userType, boolean addressIsNotFound) {
        return new AccountRegistration(lastname, firstname, phone, email, address1, address2, zipcode,
                city, password1, password2, null, userType, addressIsNotFound);
    }

    /**
     * Private, so every instance comes from a factory. Apart from phone, each value is stored
     * exactly as passed, nulls included.
     */
    private AccountRegistration(String lastname, String firstname, String phone, String email,
                                String address1, String address2, String zipcode, String city,
                                String password1, String password2,
                                String prm, String userType, boolean addressIsNotFound) {
        this.lastname = lastname;
        this.firstname = firstname;
        // A null phone becomes an empty string rather than null. The regex removes every
        // whitespace character, not just spaces, so "06 12\t34" becomes "061234".
        this.phone = (phone != null ? phone.replaceAll("\\s", "") : "");
        this.email = email;
        this.address1 = address1;
        this.address2 = address2;
        this.zipcode = zipcode;
        this.city = city;
        this.password1 = password1;
        this.password2 = password2;
        this.prm = prm;
        this.userType = userType;
        this.addressIsNotFound = addressIsNotFound;
    }

    @Override
    public String toString() {
        return "AccountRegistration{" +
                "lastname='" + lastname + '\'' +
                ", firstname='" + firstname + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", city='" + city + '\'' +
                ", password1='" + password1 + '\'' +
                ", password2='" + password2 + '\'' +
                ", prm='" + prm + '\'' +
                ", addressIsNotFound='" + addressIsNotFound + '\''+
                '}';
    }
}
