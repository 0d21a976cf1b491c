/*
 * Uploads a stored meter picture for the current user and subscription. performWork reads the
 * picture path, user id and subscription id from PreferencesUtils instead of input data. Those
 * preferences must be saved before the job runs, and they are read when it runs, not when it is
 * enqueued.
 */
package com.selvelor.esoftlink.android.data.worker.eligibility;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.io.File;

/**
 * Send meter picture to server
 * @see EligibilityResultWebServiceClientAdapter
 * @see EslWorker
 * @see EligibilityWorkerFactory
 */
public class EligibilityLinkyPictureWorker extends EslWorker {

    private final EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter;

    public EligibilityLinkyPictureWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(appContext);
    }

    @NonNull
    @Override
    protected ELS_WORKER_STATUS performWork() {
        final String filePath = PreferencesUtils.getInstance().getEligibilityPathOfPicture(getApplicationContext());
        // Without a saved path the job returns FAILED and is not retried; a non-zero upload status
        // returns CAN_RETRY so EslWorker can schedule another attempt.
        if(filePath != null) {
            final File picture = new File(filePath);
            final int userId = PreferencesUtils.getInstance().getUserId(getApplicationContext());
            final String subId = PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());
            final int sendMeterPictureStatus = eligibilityResultWebServiceClientAdapter.uploadMeterPicture(picture, userId, subId);
            return (sendMeterPictureStatus == 0) ? ELS_WORKER_STATUS.SUCCEEDED : ELS_WORKER_STATUS.CAN_RETRY;
        }
        return ELS_WORKER_STATUS.FAILED;
    }
}
