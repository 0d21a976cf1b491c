/*
 * Maps PricePeriod entities to and from JSON and runs their REST calls against the "priceperiod"
 * resource, using the request plumbing inherited from WebServiceClientAdapter. Each REST method
 * builds its URI from getUri, the entity id where needed, and REST_FORMAT, then sends it through
 * invokeRequest. The reply is parsed only when both isValidResponse and isValidRequest pass;
 * otherwise the method returns -1. Parsing goes through extract, which fills an existing
 * PricePeriod in place and hands the nested pricing and dayProfile objects to their own adapters;
 * extractItems applies extract to each element of a JSON array. Outgoing bodies come from
 * itemToJson, which sends related entities only as id objects.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;
import android.util.Log;

import com.selvelor.esoftlink.android.data.DayProfileWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PricePeriodWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.PricingWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.DayProfile;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PricePeriodWebServiceClientAdapterBase extends WebServiceClientAdapter<PricePeriod> {
    /**
     * Log tag for the errors recorded below; most failures here are logged and turned into -1 or
     * false, except in extractItems, which lets JSONException propagate.
     */
    protected static final String TAG = "PricePeriodWSClientAdapter";

    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Each shorter constructor fills the missing trailing arguments with null and delegates, so
     * every path reaches the five-argument constructor and the superclass.
     */
    public PricePeriodWebServiceClientAdapterBase(final Context context){
        this(context, null);
    }

    public PricePeriodWebServiceClientAdapterBase(final Context context, final Integer port){
        this(context, null, port);
    }

    public PricePeriodWebServiceClientAdapterBase(final Context context, final String host, final Integer port){
        this(context, host, port, null);
    }
    public PricePeriodWebServiceClientAdapterBase(final Context context, final String host, final Integer port, final String scheme){
    	this(context, host, port, scheme, null);
    }


    public PricePeriodWebServiceClientAdapterBase(final Context context, final String host, final Integer port, final String scheme, final String prefix){
        super(context, host, port, scheme, prefix);
    }


    protected static String JSON_OBJECT_PRICEPERIOD = "PricePeriod";
    /**
     * isValidJSON requires this key to be present, and itemIdToJson writes only this key.
     */
    protected static String JSON_ID = "id";
    protected static String JSON_START = "start";
    protected static String JSON_END = "end";
    protected static String JSON_CONTACT1 = "contact1";
	protected static String JSON_CONTACT2 = "contact2";
	protected static String JSON_CONTACT3 = "contact3";
	protected static String JSON_CONTACT4 = "contact4";
	protected static String JSON_CONTACT5 = "contact5";
	protected static String JSON_CONTACT6 = "contact6";
	protected static String JSON_CONTACT7 = "contact7";
	protected static String JSON_CONTACT8 = "contact8";
    /**
     * Keys of the nested objects that extract hands to the Pricing and DayProfile adapters, and
     * under which itemToJson sends only their id.
     */
    protected static String JSON_PRICING = "pricing";
    protected static String JSON_DAYPROFILE = "dayProfile";

    /**
     * Resource path segment; the methods below append "/", the id and REST_FORMAT, or just
     * REST_FORMAT for the collection.
     */
    public static String getUri(){
        return "priceperiod";
    }

    /**
     * Get a stored list of PricePeriod from the WebService API
     * @param pricePeriods the list to put into
     * @return the count of total of available pricePeriods if all entities were retrieved, or -1 if operation failed
     */
    public int getAll(List<PricePeriod> pricePeriods){
        // The collection request carries no id and no body; the reply is expected to hold the
        // entities under "PricePeriods" and the total in a "Meta" object.
        final String json = this.invokeRequest(
            RestClient.Verb.GET,
            String.format(getUri() + "%s", REST_FORMAT),
            null
        );
        // Both checks must pass before parsing. A parse error part way through can leave earlier
        // items already added to pricePeriods even though -1 is returned.
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                return this.extractItems(new JSONObject(json), "PricePeriods", pricePeriods);
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Get a stored PricePeriod from the WebService API
     * @param pricePeriod the PricePeriod data read from the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int get(PricePeriod pricePeriod){
        // The passed object supplies the id for the URI and also receives the reply, so its id
        // must be set beforehand.
        final String json = this.invokeRequest(
            RestClient.Verb.GET,
            String.format(getUri() + "/%s%s", pricePeriod.getId(), REST_FORMAT),
            null
        );
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                // Success depends on extract: a reply without an "id" key gives -1 and leaves
                // pricePeriod untouched.
                return (this.extract(new JSONObject(json), pricePeriod))?0:-1;
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Update a PricePeriod to the WebService API
     * @param pricePeriod the PricePeriod data to send to the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int update(PricePeriod pricePeriod){
        // The whole entity is serialised by itemToJson as the PUT body.
        final String json = this.invokeRequest(
            RestClient.Verb.PUT,
            String.format(getUri() + "/%s%s", pricePeriod.getId(), REST_FORMAT),
            this.itemToJson(pricePeriod)
        );
        if(this.isValidResponse(json) && this.isValidRequest()){
            try{
                // The reply is merged back into pricePeriod, but extract's validity flag is not
                // checked, so any reply that parses as a JSON object returns 0.
                this.extract(new JSONObject(json), pricePeriod);
                return 0;
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Delete a PricePeriod to the WebService API
     * @param pricePeriod the PricePeriod data to send to the API
     * @return the status of operation : 0 if success, -1 if fail
     */
    public int delete(PricePeriod pricePeriod){
        final String json = this.invokeRequest(
            RestClient.Verb.DELETE,
            String.format(getUri() + "/%s%s", pricePeriod.getId(), REST_FORMAT),
            null
        );
        // The reply body is never parsed; passing both validity checks is enough to return 0, and
        // the local object is not changed.
        if(this.isValidResponse(json) && this.isValidRequest()){
            return 0;
        }
        return -1;
    }

    /**
     * Only the presence of the key is checked, so an object with "id": null is still valid;
     * extract then skips the id but reads the other fields.
     */
    public boolean isValidJSON(JSONObject json){
        return json.has(PricePeriodWebServiceClientAdapter.JSON_ID);
    }

    /**
     * Copies each field that is present and not null into pricePeriod, leaving the rest at their
     * current values, and returns whether the object was valid. The result is fixed before
     * parsing, so a JSONException from a wrongly typed value stops the remaining fields from being
     * read but true is still returned.
     */
    public boolean extract(JSONObject json, PricePeriod pricePeriod){
        final boolean isValid = this.isValidJSON(json);
        if(isValid){
            try{
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_ID) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_ID)){
                    pricePeriod.setId(json.getInt(PricePeriodWebServiceClientAdapter.JSON_ID));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_START) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_START)){
                    // The pattern needs a numeric offset such as +0100 after the seconds, and
                    // withOffsetParsed keeps that offset as the zone of the result instead of
                    // converting to the default zone. A string that doesn't fit is logged, start
                    // is left unchanged, and the later fields are still read.
                    final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                    	pricePeriod.setStart(formatter.withOffsetParsed().parseDateTime( json.getString(PricePeriodWebServiceClientAdapter.JSON_START) ));
                    }
                    catch(IllegalArgumentException iae) {
                    	Log.e(TAG, iae.getMessage());
                    }
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_END) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_END)){
                    final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                    	pricePeriod.setEnd(formatter.withOffsetParsed().parseDateTime( json.getString(PricePeriodWebServiceClientAdapter.JSON_END) ));
                    }
                    catch(IllegalArgumentException iae) {
                    	Log.e(TAG, iae.getMessage());
                    }
                }
                // getBoolean accepts a JSON boolean or the strings "true"/"false" in any case; any
                // other value throws JSONException and ends the extraction at this flag.
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT1) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT1)){
                    pricePeriod.setContact1(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT1));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT2) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT2)){
                    pricePeriod.setContact2(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT2));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT3) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT3)){
                    pricePeriod.setContact3(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT3));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT4) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT4)){
                    pricePeriod.setContact4(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT4));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT5) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT5)){
                    pricePeriod.setContact5(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT5));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT6) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT6)){
                    pricePeriod.setContact6(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT6));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT7) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT7)){
                    pricePeriod.setContact7(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT7));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_CONTACT8) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_CONTACT8)){
                    pricePeriod.setContact8(json.getBoolean(PricePeriodWebServiceClientAdapter.JSON_CONTACT8));
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_PRICING) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_PRICING)){
                	try {
	                    // A fresh adapter is built from the context alone for each nested object.
	                    // The pricing is attached only when that adapter's extract accepts it,
	                    // that is when it carries an id. Any exception on the way is logged and
	                    // leaves the current pricing in place.
	                    final PricingWebServiceClientAdapter pricingAdapter = new PricingWebServiceClientAdapter(context);
	                   Pricing Pricing = new Pricing();
	                    // Pricing extraction in turn parses any pricePeriods array it finds with
	                    // this class, so the depth of recursion follows the nesting of the JSON.
	                    if( pricingAdapter.extract(json.optJSONObject(PricePeriodWebServiceClientAdapter.JSON_PRICING), Pricing) ) {
	                        pricePeriod.setPricing(Pricing);
	                    }
                	}
                	catch(Exception je)	{
                		Log.e(TAG, "Json doesn't contains Pricing data");
                	}
                }
                if(json.has(PricePeriodWebServiceClientAdapter.JSON_DAYPROFILE) && !json.isNull(PricePeriodWebServiceClientAdapter.JSON_DAYPROFILE)){
                	try {
		                // Same pattern as pricing: the day profile is attached only when its
		                // adapter accepts the nested object, and any exception is logged.
		                final DayProfileWebServiceClientAdapter dayProfileAdapter = new DayProfileWebServiceClientAdapter(context);
		                DayProfile DayProfile = new DayProfile();
		                if( dayProfileAdapter.extract(json.optJSONObject(PricePeriodWebServiceClientAdapter.JSON_DAYPROFILE), DayProfile) ) {
	                        pricePeriod.setDayProfile(DayProfile);
	                    }
                	}
                	catch(Exception je)	{
                		Log.e(TAG, "Json doesn't contains DayProfile data");
                	}
                }
            }catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
        }
        return isValid;
    }

    /**
     * Builds the full PUT body. id and the eight contact flags are always written. start and end
     * are omitted when null and otherwise use the pattern extract parses, so a value written here
     * reads back with the same offset.
     */
    public JSONObject itemToJson(PricePeriod pricePeriod){
        final JSONObject json = new JSONObject();
        try{
            json.put(PricePeriodWebServiceClientAdapter.JSON_ID, pricePeriod.getId());
            if(pricePeriod.getStart() != null){
                json.put(PricePeriodWebServiceClientAdapter.JSON_START, pricePeriod.getStart().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
            }
            if(pricePeriod.getEnd() != null){
                json.put(PricePeriodWebServiceClientAdapter.JSON_END, pricePeriod.getEnd().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
            }
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT1, pricePeriod.isContact1());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT2, pricePeriod.isContact2());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT3, pricePeriod.isContact3());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT4, pricePeriod.isContact4());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT5, pricePeriod.isContact5());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT6, pricePeriod.isContact6());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT7, pricePeriod.isContact7());
            json.put(PricePeriodWebServiceClientAdapter.JSON_CONTACT8, pricePeriod.isContact8());
            // Related entities go out as id-only objects, for example {"id": 4}, whereas extract
            // reads them as full nested objects.
            if(pricePeriod.getPricing() != null){
                final PricingWebServiceClientAdapter pricingAdapter = new PricingWebServiceClientAdapter(context);
                json.put(PricePeriodWebServiceClientAdapter.JSON_PRICING, pricingAdapter.itemIdToJson(pricePeriod.getPricing()));
            }
            if(pricePeriod.getDayProfile() != null){
                final DayProfileWebServiceClientAdapter dayProfileAdapter = new DayProfileWebServiceClientAdapter(context);
                json.put(PricePeriodWebServiceClientAdapter.JSON_DAYPROFILE, dayProfileAdapter.itemIdToJson(pricePeriod.getDayProfile()));
            }
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    /**
     * Reference form used when another entity's JSON points to a period; only the id is written.
     */
    public JSONObject itemIdToJson(PricePeriod pricePeriod){
        final JSONObject json = new JSONObject();
        try{
            json.put(PricePeriodWebServiceClientAdapter.JSON_ID, pricePeriod.getId());
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    /**
     * Appends one PricePeriod per array element to items and returns the total taken from "Meta".
     */
    public int extractItems(JSONObject json, String field, List<PricePeriod> items, int count) throws JSONException{
        // A missing field, or one that is not an array, adds nothing, but the Meta lookup below
        // still runs.
        JSONArray itemsArray = json.optJSONArray(field);
        if(itemsArray != null){
            int length = itemsArray.length();
            // count caps how many leading elements are read; 0 or a negative count means all of
            // them. With 10 elements and count 3, only indices 0 to 2 are parsed.
            if(count > 0 && length > count){
                length = count;
            }
            for(int itemsCount = 0; itemsCount < length; itemsCount++){
                // An element that is not an object throws JSONException out of this method,
                // leaving the items already added in the list.
                JSONObject item = itemsArray.getJSONObject(itemsCount);
                PricePeriod pricePeriod = new PricePeriod();
                // The result of extract is not checked, so elements without an id are still added,
                // unfilled.
                this.extract(item, pricePeriod);
                // Only the add is guarded by the list's monitor. Threads that lock the same list
                // see whole insertions, while parsing runs unlocked.
                synchronized(items){
                    items.add(pricePeriod);
                }
            }
        }
        // isNull is true both for a missing key and for a JSON null, and either gives -1;
        // otherwise the "nbt" value of Meta is returned, or 0 when Meta has none.
        return (!json.isNull("Meta"))?json.optJSONObject("Meta").optInt("nbt", 0):-1;
    }

    /**
     * Convenience form with count 0, so every element is read.
     */
    public int extractItems(JSONObject json, String field, List<PricePeriod> items) throws JSONException{
        return this.extractItems(json, field, items, 0);
    }


}
