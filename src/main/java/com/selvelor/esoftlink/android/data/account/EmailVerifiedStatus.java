/*
 * Response pairing an integer code with a boolean status flag.
 */
package com.selvelor.esoftlink.android.data.account;

public class EmailVerifiedStatus {
    public int code;
    public boolean status;
}
