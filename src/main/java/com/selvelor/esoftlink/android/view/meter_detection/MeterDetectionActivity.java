/*
 * Runs the meter detection flow by swapping one fragment at a time into the fragment container:
 * the device list, the test for one device, or a waiting screen driven by the ERL state.
 * MeterDetectionViewModel polls the ERL state only while the activity is resumed, and each state
 * it reports decides between the list and the waiting screen. The activity-scoped
 * MeterDetectionTestViewModel is shared with the fragments, which fetch it through
 * requireActivity() under the same key, so a device prepared here is the one the test screen runs.
 * currentScreenTypeDisplayed records the fragment on screen and steers both back navigation and
 * ERL handling.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;
import com.github.ybq.android.spinkit.style.Circle;

public class MeterDetectionActivity extends ESoftLinkActivity implements
        MeterDetectionDeviceListFragment.OnListFragmentInteractionListener {

    /**
     * Which fragment showFragment last placed, or which one a back pop restored; NONE holds only
     * before the first showFragment call.
     */
    public enum ScreenType {
        ERLSTATE_WAITING,
        DEVICE_LIST,
        TESTING,
        NONE
    }

    /**
     * The same instance the fragments obtain, because it is keyed by class name on this activity;
     * it carries the chosen device into the test fragment.
     */
    @Nullable private MeterDetectionTestViewModel meterDetectionTestViewModel;
    private MeterDetectionViewModel meterDetectionViewModel;

    /**
     * Changed only by showFragment and by onBackPressed when it pops the test screen.
     */
    @NonNull private ScreenType currentScreenTypeDisplayed = ScreenType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_detection);

        // Toolbar
        ESoftLinkToolbar toolbar = (ESoftLinkToolbar) findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        if (PreferencesUtils.getInstance().isHomeSeller(this)) {
            HomeSellerUtils.setUserBypassAuthTokenIfPossible(this);
        }

        // The loader gets a spinner drawable, but showFragment hides the loader at the end of
        // onCreate.
        Circle circle = new Circle();
        ProgressBar progressBar = findViewById(R.id.loader);
        progressBar.setIndeterminateDrawable(circle);

        // The key must equal the one the fragments use, or they would get a separate instance and
        // see no prepared device.
        meterDetectionTestViewModel = new ViewModelProvider(this).get(
                MeterDetectionTestViewModel.class.getName(),
                MeterDetectionTestViewModel.class);


        meterDetectionViewModel = new ViewModelProvider(this).get(
                MeterDetectionViewModel.class.getName(),
                MeterDetectionViewModel.class);
        meterDetectionViewModel.observeErlState().observe(this, this::onErlStateReceived);

        // The list is the root screen and is not on the back stack; a later CONNECTED state leaves
        // it in place because the screen is already DEVICE_LIST.
        showFragment(MeterDetectionDeviceListFragment.newInstance(), ScreenType.DEVICE_LIST, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts here and stops in onPause, so ERL updates arrive only while the activity
        // is in the foreground.
        meterDetectionViewModel.refreshErlState();
    }

    @Override
    protected void onPause() {
        meterDetectionViewModel.stopRefreshingErlState();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow follows the same rules as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the test screen is pushed on the back stack, so popping it returns to the device
        // list; the state is set by hand because showFragment is not called.
        if (currentScreenTypeDisplayed == ScreenType.TESTING) {
            currentScreenTypeDisplayed = ScreenType.DEVICE_LIST;
            getSupportFragmentManager().popBackStack();
        } else {
            // From any other screen, back leaves the flow: home sellers go to their menu and this
            // activity finishes, everyone else is routed to login.
            if (PreferencesUtils.getInstance().isHomeSeller(this)) {
                Router.gotoHomeSellerMenu(this);
                finish();
            } else {
                Router.gotoLogin(this, true);
            }
        }
    }

    @Override
    public void onListFragmentInteraction(MeterDetectionParameters.Device device) {
        if (device != null) {
            // The tests are prepared before the fragment exists, so its observers see the new
            // device from their first update.
            meterDetectionTestViewModel.prepareNewTests(device);
            showFragment(MeterDetectionTestFragment.newInstance(), ScreenType.TESTING, true);
        }
    }

    private void showFragment(Fragment newFragment, ScreenType currentScreenTypeDisplayed,
            boolean addToBackStack) {
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        findViewById(R.id.loader).setVisibility(View.GONE);
        this.currentScreenTypeDisplayed = currentScreenTypeDisplayed;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        if (addToBackStack) {
            // Only the test screen passes true here, which is what lets onBackPressed pop back to
            // the list.
            transaction.addToBackStack(null);
        }
        // This commit still runs after the state has been saved, for example when an ERL update
        // arrives late, but the change can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    private void onErlStateReceived(MeterDetectionViewModel.ErlState erlState) {
        if (erlState != null) {
            switch (erlState) {
                case CONNECTED:
                    // CONNECTED only replaces the waiting screen or the initial empty state, so a
                    // list or a running test is left alone.
                    if (currentScreenTypeDisplayed == ScreenType.ERLSTATE_WAITING
                            || currentScreenTypeDisplayed == ScreenType.NONE) {
                        showFragment(MeterDetectionDeviceListFragment.newInstance(), ScreenType.DEVICE_LIST, false);
                    }
                    break;
                case RECONNECTED:
                    // RECONNECTED replaces any other screen, the test included, with the waiting
                    // screen; the check stops a repeated state from recreating that fragment.
                    if (currentScreenTypeDisplayed != ScreenType.ERLSTATE_WAITING) {
                        showFragment(MeterDetectionErlStateWaitingFragment.newInstance(),
                                ScreenType.ERLSTATE_WAITING, false);
                    }
                    break;
            }
        }
    }
}
