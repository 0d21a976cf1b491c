/*
 * Like AccountApiStatus, but with one ErrorStatus rather than a list, plus a success body of type
 * T.
 */
package com.selvelor.esoftlink.android.data.api;

import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.entity.base.Code;

public class ApiStatus<T> {
    public Code apiStatusCode;
    public ErrorStatus errorBody;
    public T successBody;
}
