package com.selvelor.esoftlink.android.view.alert;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class AlertService extends AndroidViewModel {

    private MutableLiveData<Integer> unreadNotificationLiveData = new MutableLiveData<>();

    private final Observer<Integer> unreadNotificationObserver = integer -> {
        int unread = integer == null ? 0 : integer;
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getApplication())
                && !PreferencesUtils.getInstance().hasReadNewNotifEnvImpact(getApplication())) {
            unread += 1;
        }
        if (!PreferencesUtils.getInstance().hasReadHomeComparatorNotif(getApplication())) {
            unread += 1;
        }
        if (!PreferencesUtils.getInstance().hasReadExpertModeNotif(getApplication())) {
            unread += 1;
        }
        if (!PreferencesUtils.getInstance().hasReadNewNotifDecomposition(getApplication())) {
            unread += 1;
        }

        unreadNotificationLiveData.postValue(unread);
    };

    public AlertService(@NonNull Application application) {
        super(application);
        final EslPeriodicCallRepository eslRepository = EslPeriodicCallRepository.getInstance(application);
        eslRepository.getUnreadNotificationLiveData().observeForever(unreadNotificationObserver);
    }

    @Override
    protected void onCleared() {
        final EslPeriodicCallRepository eslRepository = EslPeriodicCallRepository.getInstance(getApplication());
        eslRepository.getUnreadNotificationLiveData().removeObserver(unreadNotificationObserver);
        super.onCleared();
    }

    public LiveData<Integer> observeUnreadNotificationLiveData() {
        return unreadNotificationLiveData;
    }

    public void updateUnreadRefCounter(int counter) {
        unreadNotificationLiveData.postValue(counter);
    }
}
