/*
 * Runs a multi-page questionnaire about the user's housing and stores each answer as an extra on
 * the activity's own launch Intent. Fragments call the protected setters and pageNext, and
 * getNextPage and getPreviousPage read the stored housing type to skip the building page for
 * apartments and the level page for houses. The origin, read once in onCreate, decides which
 * closing page is built, what back does at either end, and whether pageNext sends the answers.
 * Sending runs in wizardUpdater, which reads the same extras and the adapter field that
 * sendAnswers sets just before starting it.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.NotSwippablePager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends HarmonyFragmentActivity {

    //region Constants

    public static final String BUILDING_TYPE_STANDING = "Standing";
    public static final String BUILDING_TYPE_BUILDING = "Building";
    public static final String BUILDING_TYPE_HOUSE = "House";
    public static final String BUILDING_TYPE_TWOFLOORSHOUSE = "TwoFloorsHouse";

    public static final String LEVEL_GROUND = "0";
    public static final String LEVEL_TOP = "999";
    public static final String LEVEL_OTHER = "998";

    public static final String HOUSING_TYPE_APARTMENT = "Apartment";
    public static final String HOUSING_TYPE_HOUSE = "House";

    public static final String HEATER_TYPE_ELECTRIC = "Electric";
    public static final String HEATER_TYPE_HEAT_PUMP = "Heat Pump";
    public static final String HEATER_TYPE_AIR_CONDITIONER = "Air Conditioner";
    public static final String HEATER_TYPE_OTHER = "Other";
    public static final String HEATER_TYPE_COLLECTIVE = "Collective";

    /**
     * These keys name the extras that hold the answers on this activity's own Intent;
     * doInBackground reads them back under the same keys.
     */
    public static final String EXTRA_WATER_TYPE_ELEC = "EXTRA_WATER_TYPE_ELEC";
    public static final String EXTRA_SUBSCRIPTION_PEOPLE_QUANTITY = "EXTRA_SUBSCRIPTION_PEOPLE_QUANTITY";
    public static final String EXTRA_SUBSCRIPTION_HEATER_TYPE = "EXTRA_SUBSCRIPTION_HEATER_TYPE";
    public static final String EXTRA_PROBE_AREA = "EXTRA_PROBE_AREA";
    public static final String EXTRA_PROBE_BUILDING_TYPE = "EXTRA_PROBE_BUILDING_TYPE";
    public static final String EXTRA_PROBE_LEVEL = "EXTRA_PROBE_LEVEL";
    public static final String EXTRA_PROBE_HOUSING_TYPE = "EXTRA_PROBE_HOUSING_TYPE";
    /**
     * Package-private so WizardFragment can read the origin from the host activity's Intent under
     * the same key.
     */
    static final String EXTRA_WIZARD_ORIGIN = "EXTRA_WIZARD_ORIGIN";

    //endregion

    public enum WizardOrigin {
        INSTALLATION,
        HOUSING_COMPARATOR,
        NON_TDE_INSTALLATION
    }

    /**
     * The index arithmetic in getNextPage, getPreviousPage, onBackPressed and pageNext assumes the
     * order built in initializePages; the adapter also overwrites entries with the fragments it
     * shows.
     */
    private NotSwippablePager pager;
    private List<Fragment> pages = new ArrayList<>();
    /**
     * Created anew by each sendAnswers call and read later by the background task, so it stays
     * null until answers are first sent.
     */
    private SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter;

    private WizardOrigin wizardOrigin;

    public static Intent newIntent(Context context, WizardOrigin origin) {
        Intent intent = new Intent(context, WizardActivity.class);
        intent.putExtra(EXTRA_WIZARD_ORIGIN, origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable origin = (getIntent() != null) ? getIntent().getSerializableExtra(EXTRA_WIZARD_ORIGIN) : null;
        // A missing extra falls back to INSTALLATION, and the origin must be set before
        // initializePages, which builds a different closing page per origin.
        wizardOrigin = origin == null ? WizardOrigin.INSTALLATION : (WizardOrigin) origin;

        initializePages();

        pager = findViewById(R.id.pager);
        pager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager()));
        // With swiping off, pages move only through pageNext and back, which apply the skip rules.
        pager.disableScroll(true);
    }

    @Override
    public void onBackPressed() {
        // On the first page back leaves the wizard: comparator runs finish, non-TDE runs go to
        // login, and installation runs return to installation step 2.
        if(pager.getCurrentItem() == 0) {
            if (wizardOrigin == WizardOrigin.HOUSING_COMPARATOR) {
                finish();
            } else if(wizardOrigin == WizardOrigin.NON_TDE_INSTALLATION){
                Router.gotoLogin(this, true);
            } else {
                Router.gotoInstallationProcessSteps(2, this);
            }
        }else if((wizardOrigin == WizardOrigin.HOUSING_COMPARATOR || wizardOrigin == WizardOrigin.NON_TDE_INSTALLATION) && pager.getCurrentItem() == pages.size()-1){
            // On the closing page of a comparator or non-TDE run the answers are already sent, so
            // back finishes instead of returning into the questions.
            finish();
        } else {
            // Otherwise step back, skipping the page that the housing type hides.
            pager.setCurrentItem(getPreviousPage());
        }
    }

    public void pageNext() {
        // With eight pages this is index 6, the heater question: instead of moving on, the answers
        // are sent, and the page advances only after the send succeeds.
        if((wizardOrigin == WizardOrigin.HOUSING_COMPARATOR || wizardOrigin == WizardOrigin.NON_TDE_INSTALLATION) && pager.getCurrentItem() == pages.size() - 2) {
            sendAnswers();
        } else if (pager.getCurrentItem() < pages.size()) {
            // pageNext never sends for installation runs; it only moves forward.
            pager.setCurrentItem(getNextPage());
        }
    }

    private int getNextPage() {
        int index = pager.getCurrentItem();
        String housingType = getIntent().getStringExtra(EXTRA_PROBE_HOUSING_TYPE);
        // Pages run 0 housing, 1 building, 2 level, 3 area. With the step constants at 1 and 2, an
        // apartment on page 0 jumps to 2 and a house on page 1 jumps to 3. Any other housing
        // value, including none yet, moves by one.
        if ((HOUSING_TYPE_APARTMENT.equals(housingType) && index == HousingTypeFragment.WIZARD_PROGRESS_STEP_PAGE1 - 1) ||
                (HOUSING_TYPE_HOUSE.equals(housingType) && index == HousingTypeFragment.WIZARD_PROGRESS_STEP_PAGE2 - 1)) {
            ++index;
        }
        return (++index);
    }

    private int getPreviousPage() {
        int index = pager.getCurrentItem();
        String housingType = getIntent().getStringExtra(EXTRA_PROBE_HOUSING_TYPE);
        // This mirrors getNextPage: an apartment on page 2 returns to 0, and a house on page 3
        // returns to 1.
        if ((HOUSING_TYPE_APARTMENT.equals(housingType) && index == HousingTypeFragment.WIZARD_PROGRESS_STEP_PAGE2) ||
                (HOUSING_TYPE_HOUSE.equals(housingType) && index == HousingTypeFragment.WIZARD_PROGRESS_STEP_PAGE3)) {
            --index;
        }
        return (--index);
    }

    /**
     * Each setter writes to getIntent(), so the answers are shared with the skip logic and with
     * the sending task.
     */
    protected void setWaterType(boolean isElec) {
        getIntent().putExtra(EXTRA_WATER_TYPE_ELEC, isElec);
    }

    protected void setHeaterType(String type) {
        getIntent().putExtra(EXTRA_SUBSCRIPTION_HEATER_TYPE, type);
    }

    protected void setHousingType(String type) {
        getIntent().putExtra(EXTRA_PROBE_HOUSING_TYPE, type);
    }

    protected void setBuildingType(String type) {
        getIntent().putExtra(EXTRA_PROBE_BUILDING_TYPE, type);
    }

    protected void setLevel(String level) {
        getIntent().putExtra(EXTRA_PROBE_LEVEL, level);
    }

    protected void setPeopleCount(int number) {
        getIntent().putExtra(EXTRA_SUBSCRIPTION_PEOPLE_QUANTITY, number);
    }

    protected void setArea(String area) {
        // Input that does not parse as an int, such as null or "12a", is stored as 0, the same
        // default doInBackground uses when the extra is absent.
        int areaInt = 0;
        try {
            areaInt = Integer.parseInt(area);
        } catch (Exception e) {}
        getIntent().putExtra(EXTRA_PROBE_AREA, areaInt);
    }

    protected void sendAnswers() {
        subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(this);

        // When offline nothing is sent, and if the current page is the thank-you page its button
        // is enabled again.
        if (!subscriptionWebServiceClientAdapter.isOnline()) {
            displayPopupMessage(this, R.string.no_network_error);

            Fragment currentPage = pages.get(pager.getCurrentItem());
            if (currentPage instanceof ThankYouFragment) {
                ((ThankYouFragment) currentPage).enabledButton(true);
            }
        } else {
            // The task reaches the adapter assigned just above through the activity, so that field
            // must be set before execute.
            wizardUpdater task = new wizardUpdater(this, wizardOrigin);
            task.execute();
        }
    }

    private void displayPopupMessage(Context context, int message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    //region View initialisation

    private void initializePages() {
        // Fixed order: 0 housing, 1 building, 2 level, 3 area, 4 people, 5 water, 6 heater, then a
        // single closing page at 7, so every origin ends with eight pages.
        pages.add(new HousingTypeFragment());
        pages.add(new BuildingTypeFragment());
        pages.add(new LevelFloorFragment());
        pages.add(new AreaValueFragment());
        pages.add(new PeopleCountFragment());
        pages.add(new WaterTypeFragment());
        pages.add(new HeaterTypeFragment());
        // Exactly one of these two branches runs: the updated-info page for comparator and non-TDE
        // runs, the thank-you page for installation runs.
        if(wizardOrigin == WizardOrigin.HOUSING_COMPARATOR || wizardOrigin == WizardOrigin.NON_TDE_INSTALLATION) {
            pages.add(WizardUpdatedInfoFragment.newInstance(wizardOrigin));
        }
        if(wizardOrigin != WizardOrigin.HOUSING_COMPARATOR && wizardOrigin != WizardOrigin.NON_TDE_INSTALLATION) {
            pages.add(new ThankYouFragment());
        }
    }

    //endregion

    @Override
    protected int getContentView() {
        return R.layout.activity_empty_with_pager;
    }

    /**
     * Sends the answers off the main thread. It holds the activity only weakly and checks at each
     * stage that it is still present, not finishing and not destroyed, so a closed wizard is
     * neither kept in memory nor touched.
     */
    private static class wizardUpdater extends AsyncTask<Void, Void, Integer> {

        WeakReference<WizardActivity> fragmentReference;
        WizardOrigin wizardOrigin;
        private ProgressDialog progress;

        wizardUpdater(WizardActivity fragment, WizardOrigin wizardOrigin) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.wizardOrigin = wizardOrigin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentReference.get() != null && fragmentReference.get() != null && !fragmentReference.get().isFinishing() && !fragmentReference.get().isDestroyed()) {
                progress = ProgressDialog.show(fragmentReference.get(), fragmentReference.get().getString(R.string.wizard_progress_title), fragmentReference.get().getString(R.string.webservice_send_progress_message));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (fragmentReference.get() != null && fragmentReference.get() != null && !fragmentReference.get().isFinishing() && !fragmentReference.get().isDestroyed()) {
                // Reads the answers stored by the setters; missing extras fall back to area 0, one
                // person and electric water heating.
                Intent intent = fragmentReference.get().getIntent();
                Subscription subscription = new Subscription();
                Probe probe = new Probe();
                int userId = PreferencesUtils.getInstance().getUserId(fragmentReference.get());
                String clientId = PreferencesUtils.getInstance().getSubscriptionId(fragmentReference.get());

                subscription.setProbe(probe);

                probe.setHousing(intent.getStringExtra(EXTRA_PROBE_HOUSING_TYPE));

                // Houses send the building type and every other value sends the level, matching
                // the page getNextPage lets the user see.
                if(HOUSING_TYPE_HOUSE.equals(probe.getHousing())) {
                    probe.setBuilding(intent.getStringExtra(EXTRA_PROBE_BUILDING_TYPE));
                } else {
                    probe.setLevel(intent.getStringExtra(EXTRA_PROBE_LEVEL));
                }

                probe.setArea(intent.getIntExtra(EXTRA_PROBE_AREA, 0));

                subscription.setQuantityPeople(intent.getIntExtra(EXTRA_SUBSCRIPTION_PEOPLE_QUANTITY, 1));
                subscription.setHeater(intent.getStringExtra(EXTRA_SUBSCRIPTION_HEATER_TYPE));
                subscription.setWaterHeatingElec(intent.getBooleanExtra(EXTRA_WATER_TYPE_ELEC, true));

                // The returned code goes to onPostExecute, which treats 0 as success.
                return fragmentReference.get().subscriptionWebServiceClientAdapter.sendWWizardAnswers(subscription, userId, clientId);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (fragmentReference.get() != null && fragmentReference.get() != null && !fragmentReference.get().isFinishing() && !fragmentReference.get().isDestroyed()) {
                progress.dismiss();

                // After the dialog is dismissed, a null result stops here because no request was
                // made.
                if (result == null) {
                    return;
                }

                // On success the quiz is marked as shown. Comparator and non-TDE runs report
                // RESULT_OK and move from the heater page to the closing page, while installation
                // runs go on to installation step 3.
                if (result == 0) {
                    PreferencesUtils.getInstance().setHasShowQuiz(fragmentReference.get().getApplicationContext(), true);
                    if(wizardOrigin == WizardOrigin.HOUSING_COMPARATOR || wizardOrigin == WizardOrigin.NON_TDE_INSTALLATION) {
                        fragmentReference.get().setResult(RESULT_OK);
                        fragmentReference.get().pager.setCurrentItem(fragmentReference.get().getNextPage());
                    } else {
                        Router.gotoInstallationProcessSteps(3, fragmentReference.get());
                    }
                } else {
                    // On any other code the thank-you page's button is enabled again so the send
                    // can be retried; other pages are left as they are.
                    Fragment currentPage = fragmentReference.get().pages.get(fragmentReference.get().pager.getCurrentItem());
                    if (currentPage instanceof ThankYouFragment) {
                        ((ThankYouFragment) currentPage).enabledButton(true);
                    }
                }
            }
        }
    }

    /**
     * Non-static so it can use the activity's pages list as its data source.
     */
    private class WizardPagerAdapter extends FragmentStatePagerAdapter {

        WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Replacing the list entry with the instance this returns keeps pages pointing at the
            // fragment in use, which sendAnswers and onPostExecute inspect.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
