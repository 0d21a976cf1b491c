/*
 * Hosts the home-seller Wi‑Fi eligibility flow in a single container. It starts on the Wi‑Fi
 * selection page and switches pages in response to the activity-scoped
 * HomeSellerEligibilityViewModel that its fragments also use. A successful Wi‑Fi connection result
 * pushes the RSSI page, and page requests from the view model are mapped to new fragment
 * instances. Back and up navigation pop the fragment back stack first and leave the activity only
 * when there is nothing left to pop.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class HomeSellerUserEligibilityActivity extends ESoftLinkActivity
{
    private HomeSellerEligibilityViewModel homeSellerEligibilityViewModel;

    //region --------------------- Intent ---------------------

    public static Intent newIntent(Context context)
    {
        return new Intent(context, HomeSellerUserEligibilityActivity.class);
    }

    //endregion

    //region --------------------- LifeCycle ---------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_seller_wifi_eligibility);

        final ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        // Fetched with the class name as key, the same key the fragments use with
        // requireActivity(), so all of them share this instance.
        homeSellerEligibilityViewModel = new ViewModelProvider(this).get(HomeSellerEligibilityViewModel.class.getName(), HomeSellerEligibilityViewModel.class);

        homeSellerEligibilityViewModel.observeWifiConnection().observe(this, success -> {
            // On success the RSSI page is pushed onto the back stack, so Back returns to the page
            // that was showing.
            if (success)
            {
                showFragment(HomeSellerComputeWifiRssiFragment.newInstance(), true);
            }
        });

        homeSellerEligibilityViewModel.observePageToDisplay().observe(this, pageWrapper -> {
            // Both parts of the pair are required, because the second value decides how the page
            // is added; incomplete pairs are ignored.
            if (pageWrapper == null || pageWrapper.first == null || pageWrapper.second == null)
            {
                return;
            }

            final Fragment fragmentToDisplay = fragmentFromPage(pageWrapper.first);
            if (fragmentToDisplay != null)
            {
                // A true second value makes the page a root that clears the back stack, and false
                // pushes it so Back can return.
                showFragment(fragmentToDisplay, !pageWrapper.second);
            }
        });

        // The first page is shown as a root with no back stack entry, so Back from it finishes the
        // activity.
        showFragment(HomeSellerWifiSelectionFragment.newInstance(), false);
    }

    //endregion

    //region --------------------- Back Navigation ---------------------

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // popBackStackImmediate returns true when it popped an entry; the default behavior, which
        // closes the activity, runs only when the stack was empty.
        if (!getSupportFragmentManager().popBackStackImmediate())
        {
            super.onBackPressed();
        }
    }

    //endregion

    //region --------------------- Fragment management ---------------------

    private void showFragment(Fragment fragment, boolean addToBackStack)
    {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (addToBackStack)
        {
            transaction.replace(R.id.container, fragment);
            // The fragment's toString() is used as the back stack entry name.
            transaction.addToBackStack(fragment.toString());
        }
        else
        {
            // Clears the whole back stack before showing a root page in place of the current one.
            // popBackStack is asynchronous, so the pops run after this transaction is queued.
            final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackEntryCount; ++i)
            {
                getSupportFragmentManager().popBackStack();
            }
            transaction.replace(R.id.container, fragment);
        }

        // Allowing state loss lets transactions started from LiveData callbacks run even after the
        // state has been saved, but such a change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    //endregion

    //region --------------------- Helpers ---------------------

    private Fragment fragmentFromPage(HomeSellerEligibilityViewModel.Page page)
    {
        switch (page)
        {
            case WIFI_SELECTION:
                {
                    return HomeSellerWifiSelectionFragment.newInstance();
                }

            case WIFI_PASSWORD:
                {
                    // The SSID is read from the view model when the page is built and is passed to
                    // the fragment through its arguments.
                    return HomeSellerPasswordFragment.newInstance(homeSellerEligibilityViewModel.getSsid());
                }

            case WIFI_DISABLED:
                {
                    return HomeSellerWifiDisabledFragment.newInstance();

                }
            case WIFI_RSSI:
                {
                    return HomeSellerComputeWifiRssiFragment.newInstance();
                }
        }

        // Returned for any page not listed above; the observer then shows nothing new.
        return null;
    }

    //endregion
}
