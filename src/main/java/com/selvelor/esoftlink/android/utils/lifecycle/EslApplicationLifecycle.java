/*
 * Lifecycle observer that starts periodic fetching in EslPeriodicCallRepository on ON_START and
 * releases that repository's schedule executor on ON_STOP. Both handlers obtain the repository
 * through getInstance with the held Application.
 */
package com.selvelor.esoftlink.android.utils.lifecycle;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;

public class EslApplicationLifecycle implements LifecycleObserver {

    private final Application application;

    // Anytime you need the Application Context, you will need to hold a reference to the Application Object.
    public EslApplicationLifecycle(Application application) {
        this.application = application;
    }

    /**
     * The annotations are what make these handlers run, so they may stay private, but they fire
     * only once the observer is registered with a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onEnterForeground() {
        EslPeriodicCallRepository.getInstance(application).startFetching();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onEnterBackground() {
        EslPeriodicCallRepository.getInstance(application).releaseScheduleExecutor();
    }
}
