/*
 * Static helpers that build network-constrained requests for each eligibility worker through
 * WorkerFactory.newWorker; callers still have to enqueue the returned request themselves.
 */
package com.selvelor.esoftlink.android.data.worker.eligibility;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import com.selvelor.esoftlink.android.data.worker.WorkerFactory;

public class EligibilityWorkerFactory extends WorkerFactory {
    public static OneTimeWorkRequest createEligibilityPhaseWorker(final EligibilityPhaseWorker.ELIGIBILITY_PHASE eligibilityPhase) {
        final Data build = new Data.Builder()
                .putString(EligibilityPhaseWorker.INPUT_DATA_PHASE, eligibilityPhase.name())
                .build();

        return newWorker(build, EligibilityPhaseWorker.class);
    }

    public static OneTimeWorkRequest createEligibilityMeterTypeWorker(final int meterType) {
        final Data build = new Data.Builder()
                .putInt(EligibilityMeterTypeWorker.INPUT_DATA_METER_TYPE, meterType)
                .build();
        return newWorker(build, EligibilityMeterTypeWorker.class);
    }

    /**
     * This request and the picture request carry no input data, because their workers read
     * everything they need from preferences.
     */
    public static OneTimeWorkRequest createEligibilityResultWorker() {
        return newWorker(null, EligibilityResultWorker.class);
    }

    public static OneTimeWorkRequest createEligibilityLinkyPictureWorker() {
        return newWorker(null, EligibilityLinkyPictureWorker.class);
    }
}
