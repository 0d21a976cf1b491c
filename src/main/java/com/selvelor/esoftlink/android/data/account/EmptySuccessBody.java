/*
 * Fieldless type used as a success body that carries no data.
 */
package com.selvelor.esoftlink.android.data.account;

public class EmptySuccessBody {
}
