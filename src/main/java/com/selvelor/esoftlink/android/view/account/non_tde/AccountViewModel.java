/*
 * View model that owns one UserWebServiceClientAdapter and one LiveData of AccountApiStatus.
 * performWsCall takes a function that picks an adapter call and hands it to EslWebServiceTask
 * together with the LiveData that receives the result. Every call publishes to the same LiveData,
 * so one observer sees the results of all calls in turn.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;

public class AccountViewModel extends AndroidViewModel {

    private final UserWebServiceClientAdapter userWebServiceClientAdapter;
    private final MutableLiveData<AccountApiStatus> accountApiStatusLiveData = new MutableLiveData<>();

    public AccountViewModel(Application application) {
        super(application);
        userWebServiceClientAdapter = new UserWebServiceClientAdapter(application);
    }

    public MutableLiveData<AccountApiStatus> observeAccountApiStatus() {
        return accountApiStatusLiveData;
    }

    public void performWsCall(Function<UserWebServiceClientAdapter, AccountApiStatus> userWebServiceClientAdapterFunction){
        // The function is wrapped in a supplier, so the adapter call runs only when the task
        // invokes it.
        EslWebServiceTask.executeTask(
                accountApiStatusLiveData,
                () -> userWebServiceClientAdapterFunction.apply(userWebServiceClientAdapter)
        );
    }
}
