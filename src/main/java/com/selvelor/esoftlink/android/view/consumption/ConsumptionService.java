/*
 * Polls the budget web service for a chosen period on its own background thread and publishes each
 * outcome as a ConsumptionResult through LiveData. It also relays the repository's full-day
 * consumption stream. queryForPeriod clears pending work and starts a loop that runs 200 ms later
 * and then every 5000 ms. stopQuerying clears the flag and the queue to end the loop. onCleared
 * ends the thread and removes the forever observer that the constructor added.
 */
package com.selvelor.esoftlink.android.view.consumption;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.entity.UserConsumption;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsumptionService extends AndroidViewModel {
    //delay in milliseconds
    private final int rateDelayValue = 5000;

    // Handler for auto update.
    private final Handler autoUpdatePeriod;

    private final MutableLiveData<ConsumptionResult> userConsumptionLiveData;

    /**
     * Holds the runnable for the latest period; each run reposts this field rather than itself, so
     * the loop follows whichever runnable queryForPeriod installed last.
     */
    private Runnable runnableConsumptionPeriod;

    /**
     * Atomic because the loop reads it on the handler thread, while queryForPeriod and
     * stopQuerying may set it from the caller's thread.
     */
    private final AtomicBoolean canContinueAutoUpdate = new AtomicBoolean(true);

    private HandlerThread threadPeriod;

    private final MutableLiveData<ConsumptionResult> userConsumptionFullDayLiveData = new MutableLiveData<>();

    private final SubscriptionWebServiceClientAdapter adapter;

    /**
     * Forwards each repository value with postValue, which may be called from any thread; it is
     * kept in a field so onCleared can remove this same instance.
     */
    private final Observer<ConsumptionResult> consumptionFullDayModeObserver = userConsumptionFullDayLiveData::postValue;

    /**
     * Default constructor.
     */
    public ConsumptionService(@NonNull Application application) {
        super(application);
        adapter = new SubscriptionWebServiceClientAdapter(application.getBaseContext());

        threadPeriod = new HandlerThread("ConsumptionUpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
        threadPeriod.start();
        autoUpdatePeriod = new Handler(threadPeriod.getLooper());
        userConsumptionLiveData = new MutableLiveData<>();

        // observeForever has no lifecycle owner, so this observer stays attached until onCleared
        // removes it.
        EslPeriodicCallRepository.getInstance(application).getUserConsumptionFullDayLiveData().observeForever(consumptionFullDayModeObserver);
    }

    void queryForPeriod(@NonNull String period) {
        if (threadPeriod != null && autoUpdatePeriod != null) {
            canContinueAutoUpdate.set(true);

            // Dropping queued runs first keeps a single loop alive; switching periods during the
            // wait cancels the old period's next run.
            autoUpdatePeriod.removeCallbacksAndMessages(null);

            runnableConsumptionPeriod = createRunnable(period);

            autoUpdatePeriod.postDelayed(runnableConsumptionPeriod, 200);
        }
    }

    void stopQuerying() {
        canContinueAutoUpdate.set(false);
        if (autoUpdatePeriod != null) {
            autoUpdatePeriod.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCleared() {
        if (threadPeriod != null) {
            threadPeriod.quitSafely();
        }
        threadPeriod = null;

        EslPeriodicCallRepository.getInstance(getApplication()).getUserConsumptionFullDayLiveData().removeObserver(consumptionFullDayModeObserver);

        super.onCleared();
    }

    /**
     * Create the runnable to execute. A new runnable is created for each period.
     */
    private Runnable createRunnable(@NonNull String period) {
        return () -> {
            // Clears the queue before the blocking update so no queued duplicate runs as well.
            autoUpdatePeriod.removeCallbacksAndMessages(null);

            updateConsumptionValues(userConsumptionLiveData, period);

            // If stopQuerying or onCleared ran during the update, the loop ends here; otherwise
            // the next run fires 5000 ms later.
            if (threadPeriod != null && canContinueAutoUpdate.get()) {
                autoUpdatePeriod.postDelayed(runnableConsumptionPeriod, rateDelayValue);
            }
        };
    }


    LiveData<ConsumptionResult> observeUserConsumptionLiveData() {
        return userConsumptionLiveData;
    }

    public LiveData<ConsumptionResult> observeFullDayConsumptionLiveData() {
        return userConsumptionFullDayLiveData;
    }

    /**
     * Query the budget data for the period and post the result to the given live data.
     */
    private void updateConsumptionValues(@NonNull MutableLiveData<ConsumptionResult> _in, @NonNull String period) {
        // When offline, the service is not called and hasInternet is false; when online,
        // getBudgetData fills the given UserConsumption, a return of 0 means success, and any
        // other value posts the adapter's error instead.
        if (adapter.isOnline()) {
            UserConsumption userConsumption = new UserConsumption();
            boolean hasCallServiceSucceeded = adapter.getBudgetData(period, userConsumption) == 0;

            if (hasCallServiceSucceeded) {
                _in.postValue(new ConsumptionResult(true, period, userConsumption));
            } else {
                _in.postValue(new ConsumptionResult(false, period, adapter.getError()));
            }
        } else {
            _in.postValue(new ConsumptionResult(false, period));
        }
    }

    public static class ConsumptionResult {
        public boolean hasInternet;
        public boolean hasQuerySucceeded;
        public String error;
        public String currentPeriod;
        public UserConsumption userConsumption;

        /**
         * Here the first argument is hasInternet, while in the other two public constructors it is
         * hasQuerySucceeded, and those two always set hasInternet to true.
         */
        public ConsumptionResult(boolean hasInternet, String currentPeriod) {
            this(hasInternet, false, currentPeriod, null, null);
        }

        public ConsumptionResult(boolean hasQuerySucceeded, String currentPeriod, UserConsumption userConsumption) {
            this(true, hasQuerySucceeded, currentPeriod, userConsumption, null);
        }

        public ConsumptionResult(boolean hasQuerySucceeded, String currentPeriod, String error) {
            this(true, hasQuerySucceeded, currentPeriod, null, error);
        }

        ConsumptionResult(boolean hasInternet, boolean hasQuerySucceeded, String currentPeriod, UserConsumption userConsumption, String error) {
            this.hasInternet = hasInternet;
            this.hasQuerySucceeded = hasQuerySucceeded;
            this.currentPeriod = currentPeriod;
            this.userConsumption = userConsumption;
            this.error = error;
        }

        @Override
        public String toString() {
            return "ConsumptionResult{" +
                    "hasInternet=" + hasInternet +
                    ", error='" + error + '\'' +
                    ", hasQuerySucceeded=" + hasQuerySucceeded +
                    ", currentPeriod='" + currentPeriod + '\'' +
                    ", userConsumption=" + userConsumption +
                    '}';
        }
    }
}
