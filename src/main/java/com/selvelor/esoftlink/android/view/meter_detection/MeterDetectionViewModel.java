/*
 * Polls the probe's ERL state and publishes it through erlStateLiveData. refreshErlState starts a
 * chain on the main-thread handler. Each run fetches the state through EslWebServiceTask and, once
 * the fetch ends, schedules the next run 1200 ms later while refreshing is allowed. A generation
 * counter, read as each run starts, lets a restart cut off a fetch already in flight, so only one
 * chain continues. stopRefreshingErlState ends the chain by clearing the flag and the pending
 * posts.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;

import java.util.function.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MeterDetectionViewModel extends AndroidViewModel {

    private static int REFRESH_DELAY_IN_MS = 1200;

    private final MutableLiveData<ErlState> erlStateLiveData = new MutableLiveData<>();
    private final ProbeWebServiceClientAdapter probeWebServiceClientAdapter;
    private final AtomicBoolean isAllowToPerformRefresh = new AtomicBoolean(false);
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    private final Handler refreshHandler;
    private final Runnable refreshRunnable;

    public MeterDetectionViewModel(Application application) {
        super(application);
        this.probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(application);
        this.refreshHandler = new Handler(Looper.getMainLooper());
        this.refreshRunnable = () -> EslWebServiceTask.executeTask(erlStateLiveData, new Supplier<ErlState>() {
            // Captured when the runnable runs, so a restart during this fetch makes the two counts
            // differ and stops the repost.
            private final int generation = refreshGeneration.get();

            @Override
            public ErlState get() {
                ErlState result = getErlState();
                // Holding the lock makes the flag/generation check and the repost atomic with
                // refreshErlState, so a restart cannot slip between them and leave two chains
                // running.
                synchronized (isAllowToPerformRefresh) {
                    if (isAllowToPerformRefresh.get() && generation == refreshGeneration.get()) {
                        refreshHandler.postDelayed(refreshRunnable, REFRESH_DELAY_IN_MS);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Stops any current chain and bumps the generation so fetches still running won't repost. It
     * then posts a run with no delay, all under the same lock the runs check.
     */
    public void refreshErlState() {
        synchronized (isAllowToPerformRefresh) {
            stopRefreshingErlState();
            refreshGeneration.incrementAndGet();
            isAllowToPerformRefresh.set(true);
            refreshHandler.post(refreshRunnable);
        }
    }

    public void stopRefreshingErlState() {
        isAllowToPerformRefresh.set(false);
        refreshHandler.removeCallbacks(refreshRunnable);
        // Passing null clears every pending callback and message on this handler, not only
        // refreshRunnable.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    public LiveData<ErlState> observeErlState() {
        return erlStateLiveData;
    }

    private ErlState getErlState() {
        ErlState result = ErlState.UNKNOWN;

        // The probe must be online before retrieving the ERL state
        if (probeWebServiceClientAdapter.isOnline()) {
            int currentErlState = probeWebServiceClientAdapter.getErlState();

            // An offline probe, or any code other than 0, 1 and 2, leaves UNKNOWN.
            switch (currentErlState) {
                case 0 : result = ErlState.DISCONNECTED; break;
                case 1 : result = ErlState.RECONNECTED; break;
                case 2 : result = ErlState.CONNECTED; break;
            }
        }

        return result;
    }

    public enum ErlState {
        UNKNOWN,
        CONNECTED,
        RECONNECTED,
        DISCONNECTED
    }
}
