/*
 * One error entry: an integer code with status text.
 */
package com.selvelor.esoftlink.android.data.account;

public class ErrorStatus {
    public int code;
    public String status;
}
