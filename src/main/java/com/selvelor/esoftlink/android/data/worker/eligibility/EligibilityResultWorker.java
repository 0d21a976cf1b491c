/*
 * Sends the cached eligibility result to the server. The result comes from the PreferencesUtils
 * cache when the job runs, not from input data. EligibilityUtils.sendAnswer performs the request
 * with this worker's adapter and the application context.
 */
package com.selvelor.esoftlink.android.data.worker.eligibility;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

/**
 * Send eligibility result to server
 * @see EligibilityResultWebServiceClientAdapter
 * @see EslWorker
 */
public class EligibilityResultWorker extends EslWorker {

    private final EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter;

    public EligibilityResultWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(appContext);
    }

    @NonNull
    @Override
    protected ELS_WORKER_STATUS performWork() {
        final EligibilityResult eligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();
        final int sendAnswerStatus = EligibilityUtils.sendAnswer(eligibilityResultWebServiceClientAdapter, eligibilityResult, getApplicationContext(), true);
        // A status of 0 maps to SUCCEEDED and any other value to CAN_RETRY, so this worker never
        // gives up on its own and relies on EslWorker's attempt limit.
        return (sendAnswerStatus == 0) ? ELS_WORKER_STATUS.SUCCEEDED : ELS_WORKER_STATUS.CAN_RETRY;
    }
}
