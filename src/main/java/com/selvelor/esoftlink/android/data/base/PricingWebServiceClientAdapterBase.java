/*
 * Maps Pricing entities to and from JSON and runs their REST calls against the "pricing" resource,
 * using the request plumbing inherited from WebServiceClientAdapter. Each REST method builds its
 * URI from getUri, an id where needed, and REST_FORMAT, and parses the reply only when
 * isValidResponse and isValidRequest both pass, returning -1 otherwise. Replies are read by
 * extract, which fills a Pricing in place and uses the PricePeriod adapter to parse a nested
 * pricePeriods array. extractItems repeats extract over a collection. itemToJson builds the PUT
 * bodies, in which the periods are sent through the period adapter.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.PricePeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PricingWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PricingWebServiceClientAdapterBase extends WebServiceClientAdapter<Pricing> {
    /**
     * Log tag for the errors below; failures are logged and reported as -1 or false, except in
     * extractItems, which lets JSONException propagate.
     */
    protected static final String TAG = "PricingWSClientAdapter";

    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Shorter constructors pass null for each missing trailing argument and delegate, so every
     * path ends in the five-argument constructor and the superclass.
     */
    public PricingWebServiceClientAdapterBase(final Context context){
        this(context, null);
    }

    public PricingWebServiceClientAdapterBase(final Context context, final Integer port){
        this(context, null, port);
    }

    public PricingWebServiceClientAdapterBase(final Context context, final String host, final Integer port){
        this(context, host, port, null);
    }
    public PricingWebServiceClientAdapterBase(final Context context, final String host, final Integer port, final String scheme){
    	this(context, host, port, scheme, null);
    }


    public PricingWebServiceClientAdapterBase(final Context context, final String host, final Integer port, final String scheme, final String prefix){
        super(context, host, port, scheme, prefix);
    }


    protected static String JSON_OBJECT_PRICING = "Pricing";
    /**
     * isValidJSON requires this key to be present; itemIdToJson writes nothing else.
     */
    protected static String JSON_ID = "id";    
    protected static String JSON_NAME = "name";
	protected static String JSON_COST = "cost";
	/**
	 * costTTC, startAt and endAt are read by extract, but itemToJson does not write them.
	 */
	protected static String JSON_COSTTTC = "costTTC";
    protected static String JSON_START_AT = "startAt";
    protected static String JSON_END_AT = "endAt";
    protected static String JSON_INDEX = "index";
    protected static String JSON_COLOR = "color";
    protected static String JSON_CODE = "code";
    /**
     * Key of the nested period array; extract passes the whole object together with this key to
     * the PricePeriod adapter's extractItems.
     */
    protected static String JSON_PRICEPERIODS = "pricePeriods";

    public static String getUri(){
        return "pricing";
    }

    /**
     * Get a stored list of Pricing from the WebService API
     * @param pricings the list to put into
     * @return the count of total of available pricings if all entities were retrieved, or -1 if operation failed
     */
    public int getAll(List<Pricing> pricings){
        // Collection request with no body; the reply is expected to hold the entities under
        // "Pricings" and the total in "Meta".
        final String json = this.invokeRequest(
            RestClient.Verb.GET,
            String.format(getUri() + "%s", REST_FORMAT),
            null
        );
        // On a failed check or unparseable JSON the result is -1. An error part way through the
        // array can still leave earlier pricings added to the list.
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                return this.extractItems(new JSONObject(json), "Pricings", pricings);
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Get a stored Pricing from the WebService API
     * @param pricing the Pricing data read from the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int get(Pricing pricing){
        // The passed pricing supplies the id for the URI and receives the reply, so its id must be
        // set first.
        final String json = this.invokeRequest(
            RestClient.Verb.GET,
            String.format(getUri() + "/%s%s", pricing.getId(), REST_FORMAT),
            null
        );
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                // Returns -1 when the reply lacks an "id" key, in which case pricing is not
                // modified.
                return (this.extract(new JSONObject(json), pricing))?0:-1;
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Update a Pricing to the WebService API
     * @param pricing the Pricing data to send to the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int update(Pricing pricing){
        // The PUT body is produced by itemToJson.
        final String json = this.invokeRequest(
            RestClient.Verb.PUT,
            String.format(getUri() + "/%s%s", pricing.getId(), REST_FORMAT),
            this.itemToJson(pricing)
        );
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                // The reply is merged into pricing without checking extract's flag, so any JSON
                // object reply gives 0.
                this.extract(new JSONObject(json), pricing);
                return 0;
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Delete a Pricing to the WebService API
     * @param pricing the Pricing data to send to the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int delete(Pricing pricing){
        final String json = this.invokeRequest(
            RestClient.Verb.DELETE,
            String.format(getUri() + "/%s%s", pricing.getId(), REST_FORMAT),
            null
        );
        // The reply is not parsed; the two validity checks alone decide the status, and pricing is
        // unchanged.
        if(this.isValidResponse(json) && this.isValidRequest()){
            return 0;
        }
        return -1;
    }

    /**
     * Presence alone counts, so "id": null passes and extract simply skips the id.
     */
    public boolean isValidJSON(JSONObject json){
        return json.has(PricingWebServiceClientAdapter.JSON_ID);
    }

    /**
     * Fills pricing from each key that is present and not null, keeping current values for the
     * rest, and returns the validity decided before parsing. A wrongly typed value throws
     * JSONException, which skips every later field, yet true is still returned.
     */
    public boolean extract(JSONObject json, Pricing pricing){
        final boolean isValid = this.isValidJSON(json);
        if(isValid){
            try{
            	// The pattern needs a numeric offset after the seconds, and withOffsetParsed keeps
            	// that offset as the result's zone. An unparseable date is logged and leaves its
            	// field unchanged without stopping the later fields.
            	final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            	if(json.has(PricingWebServiceClientAdapter.JSON_ID) && !json.isNull(PricingWebServiceClientAdapter.JSON_ID)){
                    pricing.setId(json.getInt(PricingWebServiceClientAdapter.JSON_ID));
            	}                
                if(json.has(PricingWebServiceClientAdapter.JSON_NAME) && !json.isNull(PricingWebServiceClientAdapter.JSON_NAME)){
                    pricing.setName(json.getString(PricingWebServiceClientAdapter.JSON_NAME));
                }
                if(json.has(this.JSON_START_AT) && !json.isNull(this.JSON_START_AT)){
                    try {
                    	pricing.setStartAt(formatter.withOffsetParsed().parseDateTime( json.getString(this.JSON_START_AT) ));
                    }
                    catch(IllegalArgumentException iae) {
                    	Log.e(TAG, iae.getMessage());
                    }
                }
                if(json.has(this.JSON_END_AT) && !json.isNull(this.JSON_END_AT)){
                    final DateTimeFormatter pformatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                    	pricing.setEndAt(pformatter.withOffsetParsed().parseDateTime( json.getString(this.JSON_END_AT) ));
                    }
                    catch(IllegalArgumentException iae) {
                    	Log.e(TAG, iae.getMessage());
                    }
                }
                // getDouble also accepts numeric strings; any other value throws JSONException and
                // ends the extraction here.
                if(json.has(PricingWebServiceClientAdapter.JSON_COST) && !json.isNull(PricingWebServiceClientAdapter.JSON_COST)){
                    pricing.setCost(json.getDouble(PricingWebServiceClientAdapter.JSON_COST));
                }
                if(json.has(PricingWebServiceClientAdapter.JSON_COSTTTC) && !json.isNull(PricingWebServiceClientAdapter.JSON_COSTTTC)){
                    pricing.setCostTTC(json.getDouble(PricingWebServiceClientAdapter.JSON_COSTTTC));
                }
                if(json.has(PricingWebServiceClientAdapter.JSON_INDEX) && !json.isNull(PricingWebServiceClientAdapter.JSON_INDEX)){
                    pricing.setIndex(json.getInt(PricingWebServiceClientAdapter.JSON_INDEX));
                }
                if(json.has(PricingWebServiceClientAdapter.JSON_COLOR) && !json.isNull(PricingWebServiceClientAdapter.JSON_COLOR)){
                    pricing.setColor(json.getString(PricingWebServiceClientAdapter.JSON_COLOR));
                }
                if(json.has(PricingWebServiceClientAdapter.JSON_CODE) && !json.isNull(PricingWebServiceClientAdapter.JSON_CODE)){
                    pricing.setCode(json.getString(PricingWebServiceClientAdapter.JSON_CODE));
                }
                // Periods are gathered into a fresh list, which replaces the old one only if
                // extractItems finishes; on a parse error the previous list is kept. Periods
                // without an id are still included, and the "Meta" total extractItems returns is
                // discarded.
                if(json.has(PricingWebServiceClientAdapter.JSON_PRICEPERIODS) && !json.isNull(PricingWebServiceClientAdapter.JSON_PRICEPERIODS)){
                    ArrayList<PricePeriod> list = new ArrayList<PricePeriod>();
                    final PricePeriodWebServiceClientAdapter pricePeriodAdapter = new PricePeriodWebServiceClientAdapter(context);
                    try{
                        pricePeriodAdapter.extractItems(json, PricingWebServiceClientAdapter.JSON_PRICEPERIODS, list);
                        pricing.setPricePeriods(list);
                    }catch(JSONException e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return isValid;
    }

    /**
     * Builds the PUT body from id, name, cost, index, color and code. JSONObject.put with a null
     * value removes the key, so a null name, color or code is simply left out.
     */
    public JSONObject itemToJson(Pricing pricing){
        final JSONObject json = new JSONObject();
        try{
            json.put(PricingWebServiceClientAdapter.JSON_ID, pricing.getId());
            json.put(PricingWebServiceClientAdapter.JSON_NAME, pricing.getName());
            json.put(PricingWebServiceClientAdapter.JSON_COST, pricing.getCost());
            json.put(PricingWebServiceClientAdapter.JSON_INDEX, pricing.getIndex());
            json.put(PricingWebServiceClientAdapter.JSON_COLOR, pricing.getColor());
            json.put(PricingWebServiceClientAdapter.JSON_CODE, pricing.getCode());
            // The period list is not embedded in full; it goes out through the period adapter's
            // itemsIdToJson.
            if(pricing.getPricePeriods() != null){
                final PricePeriodWebServiceClientAdapter pricePeriodAdapter = new PricePeriodWebServiceClientAdapter(context);
                json.put(PricingWebServiceClientAdapter.JSON_PRICEPERIODS, pricePeriodAdapter.itemsIdToJson(pricing.getPricePeriods()));
            }
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    /**
     * Id-only reference form; the PricePeriod adapter uses it to send a period's pricing.
     */
    public JSONObject itemIdToJson(Pricing pricing){
        final JSONObject json = new JSONObject();
        try{
            json.put(PricingWebServiceClientAdapter.JSON_ID, pricing.getId());
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    /**
     * Appends one Pricing per element of the named array to items and returns the total from
     * "Meta".
     */
    public int extractItems(JSONObject json, String field, List<Pricing> items, int count) throws JSONException{
        // A missing field, or one that is not an array, adds nothing, and the Meta lookup still
        // runs.
        JSONArray itemsArray = json.optJSONArray(field);
        if(itemsArray != null){
            int length = itemsArray.length();
            // A positive count caps the number of leading elements read: with 5 elements and count
            // 2, only indices 0 and 1 are parsed. A count of 0 or less reads all of them.
            if(count > 0 && length > count){
                length = count;
            }
            for(int itemsCount = 0; itemsCount < length; itemsCount++){
                // An element that is not an object throws JSONException out of the loop, and the
                // pricings added so far stay in items.
                JSONObject item = itemsArray.getJSONObject(itemsCount);
                Pricing pricing = new Pricing();
                // extract's result is not checked, so elements lacking an id are still appended,
                // unfilled.
                this.extract(item, pricing);
                // Only the insertion holds the list's monitor, so threads locking the same list
                // never see a half-done add, while parsing itself runs unlocked.
                synchronized(items){
                    items.add(pricing);
                }
            }
        }
        // A missing or null "Meta" gives -1; otherwise its "nbt" value is returned, or 0 when Meta
        // has none.
        return (!json.isNull("Meta"))?json.optJSONObject("Meta").optInt("nbt", 0):-1;
    }

    /**
     * Reads every element by passing count 0.
     */
    public int extractItems(JSONObject json, String field, List<Pricing> items) throws JSONException{
        return this.extractItems(json, field, items, 0);
    }


}
