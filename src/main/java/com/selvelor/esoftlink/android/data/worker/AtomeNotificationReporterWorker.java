/*
 * Queues a background job that reports an Atome notification code to the subscription web service.
 * sendAtomeNotification puts the notification's code into the request's input data, builds a
 * network-constrained request through WorkerFactory and enqueues it via the EslWorkManager
 * singleton, which must already be initialized. When WorkManager runs the job, performWork reads
 * the code back and sends it through the adapter, and EslWorker.doWork turns the returned status
 * into a WorkManager result.
 */
package com.selvelor.esoftlink.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;

/**
 * Changement de statut Atome
 * @see SubscriptionWebServiceClientAdapter
 * @see EslWorker
 * @see WorkerFactory
 */
public class AtomeNotificationReporterWorker extends EslWorker {

    /**
     * Key shared by the request builder and performWork, so both sides read and write the same
     * input-data entry.
     */
    private static final String INPUT_DATA_ATOME_NOTIFICATION_CODE = "INPUT_DATA_ATOME_NOTIFICATION_CODE";
    private final SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter;

    /**
     * Uses addWorkToQueue rather than unique work, so each call queues its own separate report.
     */
    public static void sendAtomeNotification(Constants.AtomeNotification atomeNotification) {
        final OneTimeWorkRequest eligibilityPhaseWorker = createAtomeNotificationReporter(atomeNotification);
        EslWorkManager.getInstance()
                .addWorkToQueue(eligibilityPhaseWorker);
    }

    private static OneTimeWorkRequest createAtomeNotificationReporter(Constants.AtomeNotification atomeNotification) {
        final Data build = new Data.Builder()
                .putInt(INPUT_DATA_ATOME_NOTIFICATION_CODE, atomeNotification.getNotificationCode())
                .build();
        return WorkerFactory.newWorker(build, AtomeNotificationReporterWorker.class);
    }

    public AtomeNotificationReporterWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(appContext);
    }

    @NonNull
    @Override
    protected ELS_WORKER_STATUS performWork() {
        // -1 is the fallback for an absent key; a missing code, or no connection, ends the job as
        // FAILED with no retry.
        final int inputData = getInputData().getInt(INPUT_DATA_ATOME_NOTIFICATION_CODE, -1);
        if (!subscriptionWebServiceClientAdapter.isOnline() || inputData == -1) {
            return ELS_WORKER_STATUS.FAILED;
        }
        final boolean requestSucceeded = subscriptionWebServiceClientAdapter.sendNotificationStatus(inputData);
        // A false result maps to CAN_RETRY, so EslWorker asks WorkManager for another attempt
        // until its attempt limit.
        return requestSucceeded ? ELS_WORKER_STATUS.SUCCEEDED : ELS_WORKER_STATUS.CAN_RETRY;
    }
}
