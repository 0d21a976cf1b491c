/*
 * Shows the user's contracts in a list, backed by ContractsViewModel. onCreate sets up the toolbar
 * and logout link from intent extras, shows a spinner and subscribes to the view model's list.
 * Every onResume reloads: the list is hidden and the spinner shown until the observer receives a
 * value. A non-empty list gets a new adapter, while a null or empty one opens an error dialog
 * whose retry reloads. Tapping a row disables the list and requests that contract's details. Back
 * either closes the screen or goes to login, depending on EXTRA_BACKPRESS.
 */
package com.selvelor.esoftlink.android.view.contracts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.List;

public class ContractsActivity extends ESoftLinkActivity implements AdapterView.OnItemClickListener {

    /**
     * Both extras are read as booleans from the launching intent and default to false when absent.
     */
    public static final String EXTRA_SHOW_LOGOUT = "EXTRA_SHOW_LOGOUT";
    public static final String EXTRA_BACKPRESS ="EXTRA_BACKPRESS";

    private ListView contractList;
    private ProgressBar progressBar;
    private ContractsViewModel contractsViewModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contracts);

        // Records in preferences that the user is not in the main part of the app while this
        // screen is open.
        PreferencesUtils.getInstance().setConnectedToMainPartOfApp(this, false);

        contractList = findViewById(R.id.contract_list);

        // The toolbar is configured only when back navigation is allowed, which matches the
        // finish() branch in onBackPressed.
        if (getIntent().getBooleanExtra(EXTRA_BACKPRESS, false)) {
            ESoftLinkToolbar toolbar = findViewById(R.id.topbar);
            configureToolbar(toolbar);
        }

        configureLogoutButton(getIntent().getBooleanExtra(EXTRA_SHOW_LOGOUT, false));

        progressBar = findViewById(R.id.endless_spinner);
        Circle lSprite = new Circle();
        progressBar.setIndeterminateDrawable(lSprite);
        progressBar.setVisibility(View.VISIBLE);

        // The provider is scoped to this activity, so the same view model instance and its
        // LiveData survive configuration changes.
        contractsViewModel = new ViewModelProvider(this).get(ContractsViewModel.class.getName(), ContractsViewModel.class);

        // The observer is tied to this activity's lifecycle and fires for every value the view
        // model publishes, including values from later reloads.
        contractsViewModel.observeSubscriptions().observe(this, (list) -> initContractList(list));
    }

    private void initContractList(List<Subscription> list) {
        // An empty list is handled exactly like a failed load.
        if (list != null && !list.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            contractList.setVisibility(View.VISIBLE);

            // A new adapter is built for every delivered list and replaces the previous one.
            ContractListAdapter contractAdapter = new ContractListAdapter(this, R.layout.contract_list_item, list);
            contractList.setAdapter(contractAdapter);
            contractList.setOnItemClickListener(this);
            // Undoes the setEnabled(false) done in onItemClick, so the list only becomes clickable
            // again after new data arrives.
            contractList.setEnabled(true);
        } else {
            // Retry calls reloadContracts; the leave option is defined in the view model.
            contractsViewModel.showErrorLoadingContractsWithAction(this, this::reloadContracts);
        }
    }

    private void configureLogoutButton(boolean show) {
        TextView disconnect = findViewById(R.id.disconnect_tv);
        disconnect.setVisibility(show ? View.VISIBLE : View.GONE);
        disconnect.setOnClickListener((v) -> new ApplicationUtils.LogOutAsyncTask(this).execute());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first load also happens here, because onResume follows onCreate; returning to this
        // screen later loads the list again.
        reloadContracts();
    }

    @Override
    public void onBackPressed() {
        if (this.getIntent().getBooleanExtra(EXTRA_BACKPRESS, false)) {
            this.finish();
        } else {
            Router.gotoLogin(getApplicationContext(), true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Disabling the list before the lookup blocks further taps while details are being
        // fetched.
        contractList.setEnabled(false);

        // Get the clicked contract
        Subscription subscription = (Subscription) contractList.getAdapter().getItem(i);
        if (subscription == null) {
            return;
        }

        // The details request also carries the customer id stored in preferences.
        ApplicationUtils.getSubscriptionDetails(this, subscription, PreferencesUtils.getInstance().getCID(getApplicationContext()));
    }

    private void reloadContracts() {
        // Shows the spinner and hides the list until the observer receives the result of this
        // load.
        progressBar.setVisibility(View.VISIBLE);
        contractList.setVisibility(View.GONE);

        contractsViewModel.loadSubscriptions(this);
    }
}
