/*
 * Subclasses supply the CRUD calls, which report through int codes, and the conversions between T
 * and JSON. This class adds only two defaults: creation refused with -1, and a list form of the id
 * references built on the per-item conversion. The address arguments go to EslWebserviceClient
 * unchanged, and that class fills in the API's values for nulls.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;

import com.selvelor.esoftlink.android.data.utils.EslWebserviceClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the REST adapters of one entity type T: the requests, errors and connectivity come from
 * {@link EslWebserviceClient}; each adapter maps T to and from its JSON and gives its CRUD calls.
 * Results follow the adapters' convention: 0 (or a count) on success, -1 on failure.
 *
 * @param <T> entity handled by the adapter
 */
public abstract class WebServiceClientAdapterBase<T> extends EslWebserviceClient {

    /**
     * @param context Context of application
     * @param host    server host, null for the API's host
     * @param port    server port, null for the API's port
     * @param scheme  scheme (http, https), null for the API's scheme
     * @param prefix  path prepended to each request, null for the API's path
     */
    public WebServiceClientAdapterBase(Context context, String host, Integer port, String scheme, String prefix) {
        // Every argument is forwarded as is.
        super(context, host, port, scheme, prefix);
    }

    /**
     * Reads every item of the resource.
     *
     * @param items list that receives the items
     * @return result code
     */
    public abstract int getAll(List<T> items);

    /**
     * Reads one item, identified by the item given, and fills it.
     *
     * @param item item to fill
     * @return result code
     */
    public abstract int get(T item);

    /**
     * Creates an item on the server. Only the adapters whose resource can be created override
     * it; the others answer -1.
     *
     * @param item item to create
     * @return result code
     */
    public int insert(T item) {
        // -1 is the failure code, so calling insert on an adapter that does not override it reads
        // as a plain failure, and no request is sent.
        return -1;
    }

    /**
     * Deletes one item.
     *
     * @param item item to delete
     * @return result code
     */
    public abstract int delete(T item);

    /**
     * Fills an item from its JSON.
     *
     * @return true if the JSON holds an item
     */
    public abstract boolean extract(JSONObject json, T item);

    /**
     * Reads the array under a key of a JSON object, at most itemsLimit items (0: no limit).
     *
     * @return result code or count, as each adapter defines it
     */
    public abstract int extractItems(JSONObject json, String key, List<T> items, int itemsLimit) throws JSONException;

    /**
     * Reads the whole array under a key of a JSON object.
     *
     * @return result code or count, as each adapter defines it
     */
    public abstract int extractItems(JSONObject json, String key, List<T> items) throws JSONException;

    /**
     * @return the JSON sent to the server for an item
     */
    public abstract JSONObject itemToJson(T item);

    /**
     * @return the JSON that references an item by its id
     */
    public abstract JSONObject itemIdToJson(T item);

    /**
     * @return the array of the id references of the items, in their order
     */
    public JSONArray itemsIdToJson(List<T> items) {
        // Gives an empty array, never null, for a null or empty list.
        JSONArray jsonArray = new JSONArray();
        if (items != null) {
            for (T item : items) {
                // Each element is whatever the adapter's itemIdToJson returns, so the array
                // follows the list's order and size.
                jsonArray.put(itemIdToJson(item));
            }
        }
        return jsonArray;
    }
}
