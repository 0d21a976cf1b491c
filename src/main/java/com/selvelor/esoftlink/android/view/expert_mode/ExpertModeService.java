/*
 * Holds the expert-mode switch state for one activity's home screen and opens the expert graphs
 * screen. The live data is handed out mutable, so the switch and the observers share one instance.
 * Nothing is stored at construction, so observers get no callback until the first post.
 */
package com.selvelor.esoftlink.android.view.expert_mode;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * Activity-scoped expert-mode state of the home screen. The expert-mode switch of the menu posts
 * the new status into the live data, and HomeActivity swaps its home page on each value. No value
 * is set at start: the home page is first chosen from the stored preference.
 */
public class ExpertModeService extends AndroidViewModel {

    private final MutableLiveData<Boolean> expertModeStatusMutableLiveData = new MutableLiveData<>();

    public ExpertModeService(@NonNull Application application) {
        super(application);
    }

    /**
     * The live data itself, so that the expert-mode switch can post into it.
     */
    public MutableLiveData<Boolean> observeExpertModeStatusMutableLiveData() {
        return expertModeStatusMutableLiveData;
    }

    /**
     * Opens the expert graphs screen on the given graph, with its default period tab.
     */
    public void navigateToGraph(ExpertModeActivity.GraphType graphType) {
        Intent intent = ExpertModeActivity.newIntent(getApplication(), graphType);
        // started from the application context, outside of an activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws
        // an AndroidRuntimeException, hence the flag added above.
        getApplication().startActivity(intent);
    }
}
