/*
 * Reads housing comparison data for the stored user and subscription. One call returns the user's
 * consumption set against their cluster's over several periods, and the other returns the details
 * of a given cluster. Each call sends a GET under getUri and checks the reply with isValidResponse
 * and isValidRequest. It returns a Pair whose first value says whether that check passed and whose
 * second value is the parsed object or null. Each parse builds its own Gson, with only the
 * adapters that reply needs.
 */
package com.selvelor.esoftlink.android.data.housing_comparator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.utils.EslWebserviceClient;
import com.selvelor.esoftlink.android.utils.EnumTypeAdapter;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class HousingComparatorWebserviceClientAdapter extends EslWebserviceClient {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final Gson gson = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create();

    public HousingComparatorWebserviceClientAdapter(@NonNull Context context) {
        this(context, null);
    }

    public HousingComparatorWebserviceClientAdapter(@NonNull Context context, Integer mockPort) {
        this(context, null, mockPort);
    }

    public HousingComparatorWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort) {
        this(context, mockHost, mockPort, null);
    }

    public HousingComparatorWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi) {
        this(context, mockHost, mockPort, mockApi, null);
    }

    public HousingComparatorWebserviceClientAdapter(@NonNull Context context, String mockHost, Integer mockPort, String mockApi, String token) {
        super(context, mockHost, mockPort, mockApi, token);
    }

    public Pair<Boolean, UserConsumptionByCluster> getConsumptions() {
        // For example, user 7 and subscription 42 give probe/7/42/housing/comparator.
        final String strResponse = invokeRequest(RestClient.Verb.GET,
                String.format(getUri() + "%s/%s/housing/comparator",
                        PreferencesUtils.getInstance().getUserId(context),
                        PreferencesUtils.getInstance().getSubscriptionId(context)),
                null);

        if (isValidResponse(strResponse) && isValidRequest()) {
            // With the deserializer registered for PeriodConsumption, each of the four period
            // fields goes through it. A period that arrives as an array becomes an error text
            // instead of making the parse fail.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(UserConsumptionByCluster.PeriodConsumption.class,
                    UserConsumptionByCluster.PeriodConsumptionDeserializer);

            UserConsumptionByCluster userConsumptionByCluster = gsonBuilder.create().fromJson(strResponse, UserConsumptionByCluster.class);

            // A parse error from fromJson is not caught here and reaches the caller.
            return Pair.create(true, userConsumptionByCluster);
        }

        // On a rejected reply the second value is null, so callers check the first value before
        // reading the second.
        return Pair.create(false, null);
    }

    public Pair<Boolean, ClusterDetail> getClusterDetail(String clusterId) {
        // This path adds a v2 segment and puts the cluster id last, for example
        // probe/7/42/v2/housing/comparator/cluster/abc. If clusterId is null, String.format writes
        // the text null into the path.
        final String strResponse = invokeRequest(RestClient.Verb.GET, String.format(getUri() + "%s/%s/v2/housing/comparator/cluster/%s",
                PreferencesUtils.getInstance().getUserId(context),
                PreferencesUtils.getInstance().getSubscriptionId(context),
                clusterId), null);

        if (isValidResponse(strResponse) && isValidRequest()) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Both cluster enums are read through EnumTypeAdapter instead of Gson's default name
            // matching.
            gsonBuilder.registerTypeAdapter(ClusterDetail.HouseType.class, new EnumTypeAdapter<>(ClusterDetail.HouseType.class));
            gsonBuilder.registerTypeAdapter(ClusterDetail.HeaterType.class, new EnumTypeAdapter<>(ClusterDetail.HeaterType.class));

            ClusterDetail clusterDetail = gsonBuilder.create().fromJson(strResponse, ClusterDetail.class);
            return Pair.create(true, clusterDetail);
        }

        return Pair.create(false, null);
    }

    public static String getUri() {
        return "probe/";
    }
}
