/*
 * Holds the latest environmental impact for the CO2 screen in a LiveData and fetches it on request
 * through a web service adapter. Each fetch is posted to the main looper, either at once or after
 * a three-second retry delay. Scheduling a fetch first drops every callback still pending on the
 * handler, so a burst of calls collapses into the last one.
 */
package com.selvelor.esoftlink.android.view.environmental_impact;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.environmental_impact.EnvironmentalImpact;
import com.selvelor.esoftlink.android.data.environmental_impact.EnvironmentalImpactWebserviceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;

public class CO2ImpactService extends AndroidViewModel {

    private static final int DELAY_FOR_RETRY_IN_MS = 3 * 1000;

    private final MutableLiveData<EnvironmentalImpact> environmentalImpactMutableLiveData = new MutableLiveData<>();
    private final Handler refreshHandler;

    public CO2ImpactService(@NonNull Application application) {
        super(application);
        this.refreshHandler = new Handler(Looper.getMainLooper());
    }

    void fetchProductionData(final boolean delayRetry) {

        final EnvironmentalImpactWebserviceClientAdapter adapter = new EnvironmentalImpactWebserviceClientAdapter(getApplication().getBaseContext());
        refreshHandler.removeCallbacksAndMessages(null);
        // Example: a retry call queues a fetch at 3000 ms; an immediate call made meanwhile
        // cancels that one and runs with no delay.
        refreshHandler.postDelayed(() -> EslWebServiceTask.executeTask(environmentalImpactMutableLiveData, adapter::getEnvironmentalImpact), delayRetry ? DELAY_FOR_RETRY_IN_MS : 0);

    }

    @Override
    protected void onCleared() {
        // Pending fetches are removed so none runs after the view model has been cleared.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onCleared();
    }

    MutableLiveData<EnvironmentalImpact> observeEnvironmentalImpactData() {
        return environmentalImpactMutableLiveData;
    }
}
