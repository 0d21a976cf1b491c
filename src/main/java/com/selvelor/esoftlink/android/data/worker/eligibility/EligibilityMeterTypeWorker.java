/*
 * Sends a meter type to the eligibility web service. The type arrives as an int in the request's
 * input data under INPUT_DATA_METER_TYPE, written by EligibilityWorkerFactory. The user id and
 * subscription id are read from PreferencesUtils when the job runs.
 */
package com.selvelor.esoftlink.android.data.worker.eligibility;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

/**
 * Send meter type of existing meter to server
 * @see EligibilityResultWebServiceClientAdapter
 * @see EslWorker
 * @see EligibilityWorkerFactory
 */
public class EligibilityMeterTypeWorker extends EslWorker {

    private final EligibilityResultWebServiceClientAdapter adapter;
    /**
     * Package-private so EligibilityWorkerFactory can write the value under the same key.
     */
    static final String INPUT_DATA_METER_TYPE = "input_data_meter_type";

    public EligibilityMeterTypeWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        adapter = new EligibilityResultWebServiceClientAdapter(appContext);
    }

    @NonNull
    @Override
    protected ELS_WORKER_STATUS performWork() {
        final int inputData = getInputData().getInt(INPUT_DATA_METER_TYPE, -1);
        // -1 marks an absent key and ends the job as FAILED; a non-zero status from
        // updateMeterType returns CAN_RETRY.
        if (inputData != -1) {
            final String subId = PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());
            final int userId = PreferencesUtils.getInstance().getUserId(getApplicationContext());
            final int meterTypeStatus = adapter.updateMeterType(inputData, userId, subId);
            return (meterTypeStatus == 0) ? ELS_WORKER_STATUS.SUCCEEDED : ELS_WORKER_STATUS.CAN_RETRY;
        }
        return ELS_WORKER_STATUS.FAILED;
    }
}
