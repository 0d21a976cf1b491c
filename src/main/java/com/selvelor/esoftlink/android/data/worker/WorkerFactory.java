/*
 * Builds one-time WorkManager requests for EslWorker subclasses, each constrained to run only
 * while a network connection is available, with optional input data.
 */
package com.selvelor.esoftlink.android.data.worker;

import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

/**
 * This class is used to create workers and add constraints.
 *
 * @see EslWorker
 */
public class WorkerFactory {
    public static <T extends EslWorker> OneTimeWorkRequest newWorker(@Nullable Data inputData, Class<T> worker) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest
                .Builder(worker)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build());

        // With null input the request keeps WorkManager's empty default data, so the worker's
        // getters return their fallback values.
        if(inputData != null) {
            builder.setInputData(inputData);
        }


        return builder.build();
    }
}
