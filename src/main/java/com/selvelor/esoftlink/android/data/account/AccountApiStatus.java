package com.selvelor.esoftlink.android.data.account;

import com.selvelor.esoftlink.android.entity.base.Code;

import java.util.List;

/**
 * Generic class to represent the registration response from the server.
 * <br>
 * When the server responds, a code "apiStatusCode" is specify by the server.
 * Depending on this code, the successful or error body is extracted.
 */
public class AccountApiStatus<T> {
    public Code apiStatusCode;
    /**
     * Holds a list of errors, unlike SimpleApiStatus and ApiStatus which carry a single
     * ErrorStatus.
     */
    public List<ErrorStatus> errorBody;
    public T successBody;
}
