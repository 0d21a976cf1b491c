/*
 * Holds the contract list for ContractsActivity in a LiveData that outlives the activity.
 * loadSubscriptions hands that LiveData and a list-building lambda to EslWebServiceTask. The
 * lambda returns an empty list when offline or when five attempts return nothing, and the activity
 * treats an empty list as an error. showErrorLoadingContractsWithAction shows the matching
 * retry-or-leave dialog.
 */
package com.selvelor.esoftlink.android.view.contracts;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.Router;

import java.util.ArrayList;
import java.util.List;

public class ContractsViewModel extends ViewModel {

    /**
     * Only this class can set values; observers get it read-only through observeSubscriptions.
     */
    private final MutableLiveData<List<Subscription>> subscriptionsLiveData = new MutableLiveData<>();

    public void loadSubscriptions(Context context) {
        // The lambda builds the web-service adapter with the given context and returns the list;
        // the activity observes subscriptionsLiveData for the outcome.
        EslWebServiceTask.executeTask(subscriptionsLiveData, () -> {
            SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(context);

            List<Subscription> subscriptions = new ArrayList<>();

            if (subscriptionWebServiceClientAdapter.isOnline()) {
                // Retry several times while no subscription is returned
                int retry = 0;
                // Up to five attempts are made. getAll fills the list in place, and the loop stops
                // at the first non-empty result. For example, if two calls return nothing and the
                // third returns contracts, the loop runs three times and sleeps three times,
                // including once after the successful call.
                while (subscriptions.isEmpty() && retry < 5) {
                    subscriptionWebServiceClientAdapter.getAll(subscriptions);
                    ++retry;
                    // Pause between attempts
                    EslWebServiceTask.sleep();
                }
            }

            // If the client is offline, the list returned here is always empty.
            return subscriptions;
        });
    }

    public void showErrorLoadingContractsWithAction(Activity activity, Runnable action) {
        // The retry button runs the caller's action; the leave button sends the user to login.
        DialogUtils.showDialog(
                activity,
                activity.getString(R.string.contracts_loading_error_title),
                activity.getString(R.string.contracts_loading_error_message),
                activity.getString(R.string.contracts_loading_error_retry), action,
                activity.getString(R.string.contracts_loading_error_leave), () -> Router.gotoLogin(activity, true));
    }

    public LiveData<List<Subscription>> observeSubscriptions() {
        return subscriptionsLiveData;
    }
}
