/*
 * Relays the repository's power measures into a LiveData owned by this ViewModel, which the power
 * screen observes; the relay stays registered for the ViewModel's whole lifetime.
 */
package com.selvelor.esoftlink.android.view.power;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.data.repository.PowerMeasure;

public class PowerService extends AndroidViewModel {
    private MutableLiveData<PowerMeasure> measureLiveData = new MutableLiveData<>();
    /**
     * postValue lets the repository emit from any thread; values posted close together are merged
     * into the latest one.
     */
    private final Observer<PowerMeasure> measureObserver = measureLiveData::postValue;

    public PowerService(@NonNull Application application) {
        super(application);

        EslPeriodicCallRepository.getInstance(application).getMeasureLiveData().observeForever(measureObserver);
    }

    @Override
    protected void onCleared() {
        // Unregisters the forever observer, otherwise the repository would keep this ViewModel
        // referenced after it is cleared.
        EslPeriodicCallRepository.getInstance(getApplication()).getMeasureLiveData().removeObserver(measureObserver);
        super.onCleared();
    }

    public LiveData<PowerMeasure> getMeasureLiveData() {
        return measureLiveData;
    }
}
