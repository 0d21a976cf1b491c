/*
 * Fetches the housing comparator summary and per-cluster details from the web service and
 * publishes them through two LiveData objects, caching successful cluster details by id. Every
 * fetch is posted to one Handler, either at once or after a retry delay, so a new request replaces
 * a pending one as the handler comment describes. getOrLoadClusterDetail returns a cached detail,
 * or null after posting a fetch whose result arrives later through clusterDetailLiveData.
 * onCleared drops all pending posts.
 */
package com.selvelor.esoftlink.android.view.housing_comparator;

import android.app.Application;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.housing_comparator.ClusterDetail;
import com.selvelor.esoftlink.android.data.housing_comparator.HousingComparatorWebserviceClientAdapter;
import com.selvelor.esoftlink.android.data.housing_comparator.UserConsumptionByCluster;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Class in charge to retrieve and cache Housing Comparator information
 */
public class HcConsumptionService extends AndroidViewModel {

    /**
     * 3 * 1000 = 3000 ms wait before a retry fetch runs.
     */
    private static final int DELAY_FOR_RETRY_IN_MS = 3 * 1000;
    /**
     * first is the success flag, second is the consumption data.
     */
    private final MutableLiveData<Pair<Boolean, UserConsumptionByCluster>> hcLiveData = new MutableLiveData<>();
    private final MutableLiveData<Pair<String, ClusterDetail>> clusterDetailLiveData = new MutableLiveData<>();
    /**
     * One handler is shared by both fetch kinds. A new summary fetch cancels whatever is still
     * pending; a new cluster-detail fetch cancels only a pending cluster-detail fetch.
     */
    private final Handler refreshHandler = new Handler();
    /**
     * Holds only successful results, and no entry is ever removed, so a cached detail lasts for
     * the model's lifetime.
     */
    private final Map<String, ClusterDetail> clusterDetailCache = new HashMap<>();
    /**
     * The last posted cluster runnable, kept so the next cluster request can cancel it without
     * touching a pending summary fetch.
     */
    private Runnable pendingClusterFetch;

    public HcConsumptionService(@NonNull Application application) {
        super(application);
    }

    void fetchHcData(boolean withDelay) {
        HousingComparatorWebserviceClientAdapter wsAdapter = new HousingComparatorWebserviceClientAdapter(this.getApplication().getBaseContext());
        refreshHandler.removeCallbacksAndMessages(null);
        // The result of getConsumptions is delivered into hcLiveData through EslWebServiceTask.
        refreshHandler.postDelayed(() -> EslWebServiceTask.executeTask(hcLiveData, wsAdapter::getConsumptions),
                withDelay ? DELAY_FOR_RETRY_IN_MS : 0);
    }

    void fetchHcClusterDetail(String clusterId, boolean withDelay) {
        HousingComparatorWebserviceClientAdapter wsAdapter = new HousingComparatorWebserviceClientAdapter(this.getApplication().getBaseContext());
        if (pendingClusterFetch != null) {
            // Has no effect if that runnable has already run.
            refreshHandler.removeCallbacks(pendingClusterFetch);
        }
        pendingClusterFetch = () -> EslWebServiceTask.executeTask(clusterDetailLiveData, () -> {
                    Pair<Boolean, ClusterDetail> clusterDetail = wsAdapter.getClusterDetail(clusterId);
                    // Caches only when the flag is true and the detail is non-null. For example, a
                    // response of (false, detail) is published but not cached, and a null response
                    // publishes (clusterId, null), which onClusterDetailLoaded treats as a failure
                    // to retry.
                    if (clusterDetail != null && clusterDetail.first != null && clusterDetail.first && clusterDetail.second != null) {
                        if (clusterDetailCache != null) {
                            clusterDetailCache.put(clusterId, clusterDetail.second);
                        }
                        return Pair.create(clusterId, clusterDetail.second);
                    }
                    // The cluster id is always kept so the observer can retry the same cluster.
                    return Pair.create(clusterId, clusterDetail != null ? clusterDetail.second : null);
                });
        refreshHandler.postDelayed(pendingClusterFetch,
                withDelay ? DELAY_FOR_RETRY_IN_MS : 0);
    }

    ClusterDetail getOrLoadClusterDetail(String clusterId) {
        ClusterDetail savedClusterDetail = clusterDetailCache.get(clusterId);
        // On a miss, returns null and posts an immediate fetch, which also cancels a pending retry
        // for any cluster.
        if (savedClusterDetail == null) {
            fetchHcClusterDetail(clusterId, false);
        }
        return savedClusterDetail;
    }

    @Override
    protected void onCleared() {
        // Also cancels a pending cluster fetch, so no post runs after the model is cleared.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onCleared();
    }

    /**
     * Used by activity in charge to display Housing Comparator information
     *
     * @return bool/HousingComparator Object
     */
    MutableLiveData<Pair<Boolean, UserConsumptionByCluster>> observeHousingComparatorData() {
        return hcLiveData;
    }


    /**
     * Used by activity in charge to display Housing Comparator Cluster detail information
     *
     * @return clusterId/ClusterDetail Object
     */
    MutableLiveData<Pair<String, ClusterDetail>> observeClusterDetailLoading() {
        // first is the requested cluster id, and second is null when the fetch failed.
        return clusterDetailLiveData;
    }
}
