/*
 * Passes only the context to EslWebserviceClient's single-argument constructor; subclasses add the
 * calls themselves.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;

import com.selvelor.esoftlink.android.data.utils.EslWebserviceClient;

/**
 * Base of the adapters that read application resources (version, settings) from the API: plain
 * requests on the API's address, errors read from the "Err" object of the reply.
 */
public abstract class ResourceWebServiceClientAdapterBase extends EslWebserviceClient {

    /**
     * @param context Context of application
     */
    public ResourceWebServiceClientAdapterBase(Context context) {
        super(context);
    }
}
