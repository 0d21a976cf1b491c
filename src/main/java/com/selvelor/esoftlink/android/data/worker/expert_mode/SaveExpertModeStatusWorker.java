/*
 * Background job that reads the stored expert-mode flag from preferences and sends it through the
 * expert-mode adapter, returning SUCCEEDED or CAN_RETRY.
 */
package com.selvelor.esoftlink.android.data.worker.expert_mode;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.expert_mode.ExpertModeWebserviceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.data.worker.WorkerFactory;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class SaveExpertModeStatusWorker extends EslWorker {

    private final ExpertModeWebserviceClientAdapter expertModeWebserviceClientAdapter;

    /**
     * Returns a one-time request for this worker built by WorkerFactory; this method does not
     * enqueue it.
     */
    public static OneTimeWorkRequest newWorker() {
        return WorkerFactory.newWorker(null, SaveExpertModeStatusWorker.class);
    }

    public SaveExpertModeStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        expertModeWebserviceClientAdapter = new ExpertModeWebserviceClientAdapter(context);
    }

    @Override
    protected ELS_WORKER_STATUS performWork() {
        // The flag is read when the work runs, not when it is queued, so the value sent is the
        // latest one stored.
        boolean isExpertModeOn = PreferencesUtils.getInstance().isUserExpertModeOn(getApplicationContext());

        if (expertModeWebserviceClientAdapter.saveExpertModeStatus(isExpertModeOn)) {
            return ELS_WORKER_STATUS.SUCCEEDED;
        }

        // A false result from the adapter maps to CAN_RETRY rather than to a failure status.
        return ELS_WORKER_STATUS.CAN_RETRY;
    }
}
