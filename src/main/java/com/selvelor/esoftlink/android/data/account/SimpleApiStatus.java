/*
 * Status with a code and a single error body, but no success body.
 */
package com.selvelor.esoftlink.android.data.account;

import com.selvelor.esoftlink.android.entity.base.Code;

public class SimpleApiStatus {
    public Code apiStatusCode;
    public ErrorStatus errorBody;
}
