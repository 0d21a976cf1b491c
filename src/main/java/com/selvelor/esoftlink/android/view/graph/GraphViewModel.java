/*
 * Holds a delayed re-authentication for the graph screens. refreshAuth schedules a credential
 * check on a main-looper handler. That check's task is handed the LiveData that
 * observeAuthCallback exposes. The token and credentials are read from PreferencesUtils when the
 * posted task runs, not when refreshAuth is called.
 */
package com.selvelor.esoftlink.android.view.graph;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class GraphViewModel extends AndroidViewModel {

    private static final int REFRESH_DELAY_MS = 500;

    private final UserWebServiceClientAdapter userWebServiceClientAdapter;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    private final MutableLiveData<Boolean> authCallLiveDate = new MutableLiveData<>();

    public GraphViewModel(Application application) {
        super(application);
        this.userWebServiceClientAdapter = new UserWebServiceClientAdapter(application);
    }

    public void refreshAuth() {
        // Dropping pending posts first means calls made within 500 ms of each other collapse into
        // one check. That check runs 500 ms after the last call.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.postDelayed(() -> EslWebServiceTask.executeTask(authCallLiveDate, () -> {
            // The logout marker token means the user signed out; no re-login is attempted. Otherwise
            // the server refused the page, so the session is gone whatever the stored cookie says.
            if ("LOGOUT_USER_TOKEN".equalsIgnoreCase(PreferencesUtils.getInstance().getAuthToken(getApplication()))) {
                return false;
            } else {
                User user = new User();
                user.setEmail(PreferencesUtils.getInstance().getUserEmail(getApplication()));
                user.setPassword(PreferencesUtils.getInstance().getUserPassword(getApplication()));
                // Only a return code of 0 from authenticate counts as success. Any other code
                // gives false.
                return userWebServiceClientAdapter.authenticate(user) == 0;
            }
        }), REFRESH_DELAY_MS);
    }

    public LiveData<Boolean> observeAuthCallback() {
        return authCallLiveDate;
    }

}
