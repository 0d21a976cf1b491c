/*
 * Background job that tells the subscription web service adapter that installation has started,
 * using the user id and subscription id held in preferences. The static helper builds the request
 * and queues it. performWork later runs on the worker and turns the adapter's integer result into
 * a status.
 */
package com.selvelor.esoftlink.android.data.worker.webservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.data.worker.WorkerFactory;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class InstallationStartProcessWorker extends EslWorker {

    private final SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter;

    /**
     * Builds the one-time request and hands it straight to EslWorkManager's queue, so callers
     * never handle a request object.
     */
    public static void sendStartInstallationProcessNotification() {
        EslWorkManager.getInstance().addWorkToQueue(
                WorkerFactory.newWorker(null, InstallationStartProcessWorker.class)
        );
    }

    public InstallationStartProcessWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(context);
    }

    @Override
    protected ELS_WORKER_STATUS performWork() {

        String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());
        int userId = PreferencesUtils.getInstance().getUserId(getApplicationContext());

        // Both ids are read from preferences at run time, so the values sent are the ones stored
        // when the work executes.
        int request = subscriptionWebServiceClientAdapter.sendInstallationStartProcess(userId, subscriptionId);

        // Only a result of exactly 0 counts as success; any other value, such as 1 or -1, yields
        // CAN_RETRY.
        if (request == 0) {
            return ELS_WORKER_STATUS.SUCCEEDED;
        }

        return ELS_WORKER_STATUS.CAN_RETRY;
    }
}
