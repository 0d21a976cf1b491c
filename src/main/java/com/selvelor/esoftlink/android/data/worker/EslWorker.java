/*
 * Lets subclasses report a three-way status from performWork, which doWork maps onto WorkManager
 * results: FAILED becomes failure, CAN_RETRY becomes retry or failure, and SUCCEEDED becomes
 * success.
 */
package com.selvelor.esoftlink.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class EslWorker extends Worker {
    public enum ELS_WORKER_STATUS {
        SUCCEEDED, // Task done successfully
        CAN_RETRY, // Can do again the task
        FAILED // Can't do task anymore
    }

    public EslWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final ELS_WORKER_STATUS elsWorkerStatus = performWork();

        switch (elsWorkerStatus) {
            case FAILED:
                return Result.failure();

            case CAN_RETRY:
                // Retry until 5 attempts have run, then fail
                if (getRunAttemptCount() >= 5) {
                    return Result.failure();
                }
                return Result.retry();

            default:
                return Result.success();
        }
    }

    @NonNull
    protected abstract ELS_WORKER_STATUS performWork();
}
