/*
 * Shows a swipeable sequence of tutorial pages chosen by the TutorialType in the launching intent,
 * then records the tutorial as seen and either opens the home screen or just closes. onCreate
 * reads the type, initializePages fills the shared pages list, and the pager adapter serves
 * fragments by index straight from that list. Back on the first page and pageNext on the last page
 * both end in quitTutorial, which reads the back-press strategy extra. displayConfimQuitDialog
 * asks for confirmation before taking that same quit path.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends HarmonyFragmentActivity {

    public static final String EXTRA_TUTORIAL_TYPE_TO_DISPLAY = "TUTORIAL_TYPE_TO_DISPLAY";

    /**
     * Decides what quitTutorial does: EXTRA_BACKPRESS_START_HOME opens HomeActivity and finishes,
     * EXTRA_BACKPRESS_QUIT only finishes; with any other value neither branch runs.
     */
    public static final String EXTRA_BACKPRESS = "EXTRA_BACKPRESS";
    public static final int EXTRA_BACKPRESS_START_HOME = 0;
    public static final int EXTRA_BACKPRESS_QUIT = 1;

    /**
     * Ids passed to CommonTutorialFragment.newInstance; page order comes from the order of the add
     * calls in initGeneralTutorial, not from these numbers (for example 3 is added before 2).
     */
    public static final int TUTO_WELCOME_ID = 0;
    public static final int TUTO_CONSUMPTION_SCREEN_ID = 1;
    public static final int TUTO_CONSUMPTION_PERIOD_ID = 3;
    public static final int TUTO_CONSUMPTION_HISTORY_ID = 2;
    public static final int TUTO_CONSUMPTION_YUM_ID = 4;
    public static final int TUTO_POWER_SCREEN_ID = 5;
    public static final int TUTO_POWER_HISTORY_ID = 6;
    public static final int TUTO_POWER_SUBSCRIBED_ID = 7;
    public static final int TUTO_PRICE_PERIOD_DETAIL_ID = 8;
    public static final int TUTO_PRICE_CALENDAR_ID = 9;

    /**
     * Filled once by initializePages during onCreate and never cleared, so calling an init method
     * again would append duplicate pages after the existing ones.
     */
    private List<Fragment> pages = new ArrayList<Fragment>();

    private ViewPager pager;

    private TutorialType tutorialType;

    /**
     * Each value selects a page set in initializePages and a seen flag in
     * TutorialUtils.markTutorialAsShown.
     */
    public enum TutorialType {
        GENERAL, GENERAL_WITH_EXPERT_MODE, FULL_ENV_IMPACT, CONSO_CO2, HOME_COMPARATOR, EXPERT_MODE
    }

    public TutorialActivity() {
    }

    /**
     * The enum goes in as a Serializable extra and is read back with getSerializableExtra in
     * onCreate.
     */
    public static Intent newIntent(Context context, TutorialType type, int backpressStrategy) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(EXTRA_TUTORIAL_TYPE_TO_DISPLAY, type);
        intent.putExtra(EXTRA_BACKPRESS, backpressStrategy);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GENERAL is the fallback when the extra is absent; an extra that is present but null is
        // caught later in initializePages.
        tutorialType = TutorialType.GENERAL;
        if (getIntent().hasExtra(EXTRA_TUTORIAL_TYPE_TO_DISPLAY)) {
            tutorialType = (TutorialType) getIntent().getSerializableExtra(EXTRA_TUTORIAL_TYPE_TO_DISPLAY);
        }

        // Must run before setAdapter, because the adapter's getCount reads pages.size() and an
        // empty list would show no pages.
        initializePages();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the system back key never closes the activity
        // directly; on the first page quitTutorial decides what happens next.
        if (pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, quit the tutorial.
            quitTutorial();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(getPreviousPage());
        }
    }

    public void pageNext() {
        // With three pages (indices 0 to 2), index 1 moves to 2, while index 2 fails the check and
        // quits.
        if (pager.getCurrentItem() < pages.size() - 1) {
            pager.setCurrentItem(getNextPage());
        } else {
            quitTutorial();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_empty_with_pager;
    }

    private int getNextPage() {
        return pager.getCurrentItem() + 1;
    }

    /**
     * Only called when the current item is above 0, so the result is never negative.
     */
    private int getPreviousPage() {
        return pager.getCurrentItem() - 1;
    }

    /**
     * The fragments are built ahead of time in pages, so getItem returns the stored instance for
     * an index instead of creating a new one.
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    private void initializePages() {

        if (tutorialType == null) {
            tutorialType = TutorialType.GENERAL;
        }


        // GENERAL is the only enum value without its own case, so it takes the default branch.
        switch (tutorialType) {
            case FULL_ENV_IMPACT:
                initEnvImpactTutorial();
                break;
            case CONSO_CO2:
                initConsoCO2Tutorial();
                break;
            case GENERAL_WITH_EXPERT_MODE:
                initGeneralTutorial(true);
                break;
            case HOME_COMPARATOR:
                initHomeComparatorTutorial();
                break;
            case EXPERT_MODE:
                initExpertModeTutorial();
                break;
            default:
                initGeneralTutorial(false);
        }
    }

    /**
     * Builds 10 common pages, plus the single expert-mode page when the flag is set, giving 11
     * pages. When the user has CO2 access it also sets the conso CO2 seen flag, even though no CO2
     * pages are added here.
     */
    private void initGeneralTutorial(boolean initExpertModeTutoPages) {

        if (PreferencesUtils.getInstance().hasUserAccessToCO2(this)) {
            PreferencesUtils.getInstance().setHasShownConsoCo2Tuto(this, true);
        }

        pages.add(CommonTutorialFragment.newInstance(TUTO_WELCOME_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_CONSUMPTION_SCREEN_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_CONSUMPTION_PERIOD_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_CONSUMPTION_HISTORY_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_CONSUMPTION_YUM_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_POWER_SCREEN_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_POWER_HISTORY_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_POWER_SUBSCRIBED_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_PRICE_PERIOD_DETAIL_ID));
        pages.add(CommonTutorialFragment.newInstance(TUTO_PRICE_CALENDAR_ID));

        // The expert-mode flag is set while the pages are built, not at quit, because quitTutorial
        // passes GENERAL_WITH_EXPERT_MODE to markTutorialAsShown, which only sets the general
        // flag.
        if (initExpertModeTutoPages) {
            PreferencesUtils.getInstance().setHasShownExpertModeTuto(this, true);
            initExpertModeTutorial();
        }
    }

    /**
     * Five environmental impact pages followed by the three pages from initConsoCO2Tutorial,
     * giving eight pages in total.
     */
    private void initEnvImpactTutorial() {
        pages.add(GenericTutorialFragment.newInstance(Gravity.BOTTOM,
                R.string.environmental_impact_tab_title, R.string.environmental_impact_tutorial_p1_message,
                R.drawable.bg_tuto_env_p1));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER,
                R.string.environmental_impact_tab_title, R.string.environmental_impact_tutorial_p2_message,
                R.drawable.bg_tuto_env_p2));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER,
                R.string.environmental_impact_tab_title, R.string.environmental_impact_tutorial_p3_message,
                R.drawable.bg_tuto_env_p3));
        pages.add(GenericTutorialFragment.newInstance(Gravity.BOTTOM,
                R.string.environmental_impact_tab_title, R.string.environmental_impact_tutorial_p4_message, R.drawable.bg_tuto_env_p4));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER, R.string.environmental_impact_tab_title, R.string.environmental_impact_tutorial_p5_message, R.drawable.bg_tuto_env_p5));

        initConsoCO2Tutorial();
    }

    /**
     * Three pages; also reused as the tail of the full environmental impact tutorial.
     */
    private void initConsoCO2Tutorial() {

        pages.add(GenericTutorialFragment.newInstance(Gravity.BOTTOM,
                R.string.budget_intake, R.string.environmental_impact_tutorial_p6_message, R.drawable.bg_tuto_env_p6));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER, R.string.budget_intake,
                R.string.environmental_impact_tutorial_p7_message, R.drawable.bg_tuto_env_p7));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER, R.string.budget_intake,
                R.string.environmental_impact_tutorial_p8_message, R.drawable.bg_tuto_env_p8));
    }

    private void initHomeComparatorTutorial() {
        pages.add(GenericTutorialFragment.newInstance(Gravity.BOTTOM,
                R.string.home_comparator_text, R.string.home_comparator_tutorial_p1_message, R.drawable.bg_tuto_home_comparator_p1));
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER,
                R.string.home_comparator_text, R.string.home_comparator_tutorial_p2_message, R.drawable.bg_tuto_home_comparator_p2));
        pages.add(GenericTutorialFragment.newInstance(Gravity.BOTTOM,
                R.string.home_comparator_text, R.string.home_comparator_tutorial_p3_message, R.drawable.bg_tuto_home_comparator_p3));
    }

    /**
     * A single page, so pageNext and back both quit straight away. This newInstance overload takes
     * an extra string for an action button.
     */
    private void initExpertModeTutorial() {
        pages.add(GenericTutorialFragment.newInstance(Gravity.CENTER, R.string.menu_expert_mode_tutorial_title,
                R.string.menu_expert_mode_tutorial_message, R.string.menu_expert_mode_tutorial_action_button_message, R.drawable.bg_tuto_expert_model_p1));
    }

    /**
     * Runs from back on the first page, pageNext on the last page, or the confirm dialog's yes
     * button; each call sets the seen flag again.
     */
    public void quitTutorial() {
        // Make sure to mark the tutorial as shown (even if it was already marked...)
        TutorialUtils.markTutorialAsShown(getApplicationContext(), tutorialType);

        // Falls back to EXTRA_BACKPRESS_START_HOME when the intent has no strategy extra.
        int backpressStategy = getIntent().getIntExtra(EXTRA_BACKPRESS, EXTRA_BACKPRESS_START_HOME);
        if (backpressStategy == EXTRA_BACKPRESS_START_HOME) {
            // Start home activity
            startActivity(new Intent(this, HomeActivity.class));
            // Finishing after starting HomeActivity removes the tutorial from the back stack, so
            // back from home does not return to it.
            finish();
        } else if (backpressStategy == EXTRA_BACKPRESS_QUIT) {
            finish();
        }
    }

    /**
     * Not cancelable, so the dialog closes only through its two buttons; only yes leads to
     * quitTutorial.
     */
    public void displayConfimQuitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tutoriel_quit_confirm));
        builder.setPositiveButton(getString(R.string.button_yes), (dialog, which) -> {
            dialog.dismiss();
            quitTutorial();
        });
        builder.setNegativeButton(getString(R.string.button_no), (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}
