/*
 * Hosts a fixed fifteen-step troubleshooting wizard in a ViewPager, one fragment per step. The
 * page fragments drive navigation by calling back into gotoPage, pageNext, onBackPressed and
 * updateMeterType. The activity relays the meter type chosen on RESOLUTION_TOOL_PAGE_4 to pages 5,
 * 13 and 14. A headless PermissionHelperFragmentUtils fragment checks fine location permission on
 * every resume and opens PermissionsDeniedActivity if the permission is denied. The pages list is
 * shared state: it must be filled before the adapter is set, and it is kept in step with the
 * fragments the pager actually shows.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;

import java.util.ArrayList;
import java.util.List;

public class IssueResolutionToolActivity extends AppCompatActivity implements PermissionHelperFragmentUtils.PermissionCallback {

    /**
     * These are zero-based pager positions, so RESOLUTION_TOOL_PAGE_1 is position 0 and
     * RESOLUTION_TOOL_PAGE_15 is position 14. They double as indexes into pages and must stay
     * aligned with the order in initializePages.
     */
    public static final int RESOLUTION_TOOL_PAGE_1 = 0;
    public static final int RESOLUTION_TOOL_PAGE_2 = 1;
    public static final int RESOLUTION_TOOL_PAGE_3 = 2;
    public static final int RESOLUTION_TOOL_PAGE_4 = 3;
    public static final int RESOLUTION_TOOL_PAGE_5 = 4;
    public static final int RESOLUTION_TOOL_PAGE_6 = 5;
    public static final int RESOLUTION_TOOL_PAGE_7 = 6;
    public static final int RESOLUTION_TOOL_PAGE_8 = 7;
    public static final int RESOLUTION_TOOL_PAGE_9 = 8;
    public static final int RESOLUTION_TOOL_PAGE_10 = 9;
    public static final int RESOLUTION_TOOL_PAGE_11 = 10;
    public static final int RESOLUTION_TOOL_PAGE_12 = 11;
    public static final int RESOLUTION_TOOL_PAGE_13 = 12;
    public static final int RESOLUTION_TOOL_PAGE_14 = 13;
    public static final int RESOLUTION_TOOL_PAGE_15 = 14;

    private ViewPager pager;

    /**
     * Holds the fragments by position. The adapter both reads this list and overwrites its entries
     * in instantiateItem, so the casts elsewhere assume each slot still holds the fragment type
     * added for it.
     */
    private List<Fragment> pages = new ArrayList<>();

    private PermissionHelperFragmentUtils mPermissionHelperFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_with_pager);

        // The pages must exist before the adapter is attached, because getCount reads
        // pages.size().
        initializePages();
        FragmentManager fragmentManager = getSupportFragmentManager();
        pager = (ViewPager) findViewById(R.id.pager);
        ResolutionToolPagerAdapter adapter = new ResolutionToolPagerAdapter(fragmentManager);
        pager.setAdapter(adapter);
        // After a recreation, the helper fragment is found again by its tag so a second one is not
        // added; a new one is added only on first creation.
        mPermissionHelperFrag = (PermissionHelperFragmentUtils) fragmentManager.findFragmentByTag("CheckPermissionFragment");
        if (mPermissionHelperFrag == null) {
            mPermissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
            fragmentManager.beginTransaction().add(mPermissionHelperFrag, "CheckPermissionFragment").commit();
        }
    }

    private void initializePages() {
        pages.add(RESOLUTION_TOOL_PAGE_1, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage1Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_2, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage2Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_3, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage3Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_4, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage4Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_5, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage5Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_6, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage6Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_7, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage7Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_8, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage8Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_9, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage9Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_10, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage10Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_11, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage11Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_12, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage12Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_13, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage13Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_14, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage14Fragment());
        pages.add(RESOLUTION_TOOL_PAGE_15, new com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolPage15Fragment());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from PermissionsDeniedActivity or elsewhere checks
        // the permission again.
        mPermissionHelperFrag.checkPermission("android.permission.ACCESS_FINE_LOCATION", true);
    }

    @Override
    public void onBackPressed() {
        // Back on the first position closes the wizard; on other pages the target depends on which
        // page is showing.
        if (pager.getCurrentItem() == RESOLUTION_TOOL_PAGE_1) {
            finish();
        } else {
        	switch (pager.getCurrentItem()){
		        // Pages 3, 5, 13 and 14 move only when their own onBackPressed returns true; page
		        // 13, for example, uses this to leave video full screen first. Page 3 jumps
		        // straight to page 1, and page 5 steps back one position.
		        case RESOLUTION_TOOL_PAGE_3:
			        if (((IssueResolutionToolPage3Fragment) pages.get(RESOLUTION_TOOL_PAGE_3)).onBackPressed()) {
				        gotoPage(RESOLUTION_TOOL_PAGE_1);
			        }
			        break;
		        case RESOLUTION_TOOL_PAGE_5:
			        if (((IssueResolutionToolPage5Fragment) pages.get(RESOLUTION_TOOL_PAGE_5)).onBackPressed()) {
				        gotoPage(getPreviousPage());
			        }
			        break;
		        // Pages 7 to 12 all go back to page 6 rather than to the position just before
		        // them.
		        case RESOLUTION_TOOL_PAGE_7:
		        case RESOLUTION_TOOL_PAGE_8:
		        case RESOLUTION_TOOL_PAGE_9:
		        case RESOLUTION_TOOL_PAGE_10:
		        case RESOLUTION_TOOL_PAGE_11:
		        case RESOLUTION_TOOL_PAGE_12:
			        gotoPage(RESOLUTION_TOOL_PAGE_6);
			        break;
		        case RESOLUTION_TOOL_PAGE_13:
					if(((IssueResolutionToolPage13Fragment)pages.get(RESOLUTION_TOOL_PAGE_13)).onBackPressed()) {
						gotoPage(RESOLUTION_TOOL_PAGE_6);
					}
			        break;
		        // Page 14 returns to page 13 when its handler allows it, and every page not listed
		        // steps back one position.
		        case RESOLUTION_TOOL_PAGE_14:
					if(((IssueResolutionToolPage14Fragment)pages.get(RESOLUTION_TOOL_PAGE_14)).onBackPressed()) {
						gotoPage(RESOLUTION_TOOL_PAGE_13);
					}
			        break;
		        default:
			        gotoPage(getPreviousPage());
			        break;
	        }
        }
    }

    public void pageNext() {
        if (pager.getCurrentItem() < pages.size()) {
            // Moves forward with the pager's default slide animation, unlike gotoPage, which jumps
            // without it.
            pager.setCurrentItem(getNextPage());
        }
    }

    private int getNextPage() {
        return pager.getCurrentItem() + 1;
    }

    private int getPreviousPage() {
        return pager.getCurrentItem() - 1;
    }

    public void gotoPage(int page) {
        // Targets outside 0 to pages.size()-1 are ignored; for example, gotoPage(-1) does nothing.
        if (page >= RESOLUTION_TOOL_PAGE_1 && page < pages.size()) {
            //when leaving the meter type selection page, update meter type values
            if (pager.getCurrentItem() == RESOLUTION_TOOL_PAGE_4) {
                IssueResolutionToolPage4Fragment page4 = (IssueResolutionToolPage4Fragment) pages.get(pager.getCurrentItem());
                updateMeterType(page4.getMeterType());
            }
            // The meter type is pushed before the move, so the target page already holds it when
            // it becomes current; the false argument turns off the slide animation.
            pager.setCurrentItem(page, false);
        }
    }

    public void updateMeterType(boolean isMonoPhase) {
        // Maps the boolean to an integer code, with true giving 1 and false giving 2, and then
        // shares that code with the dependent pages.
        int meterType = (isMonoPhase ? 1 : 2);
        updateMeterType(meterType);
    }

    /**
     * Writes the same code to the three pages that depend on the meter type, found by their fixed
     * positions; the casts rely on those slots still holding those fragment types.
     */
    private void updateMeterType(int meterType) {
        IssueResolutionToolPage5Fragment page5 = (IssueResolutionToolPage5Fragment)pages.get(RESOLUTION_TOOL_PAGE_5);
        page5.setMeterType(meterType);
        IssueResolutionToolPage13Fragment page13 = (IssueResolutionToolPage13Fragment)pages.get(RESOLUTION_TOOL_PAGE_13);
        page13.setMeterType(meterType);
        IssueResolutionToolPage14Fragment page14 = (IssueResolutionToolPage14Fragment) pages.get(RESOLUTION_TOOL_PAGE_14);
        page14.setMeterType(meterType);
    }

    public void closeResolutionTool() {
        finish();
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen fragments and keep only their saved state.
     * getItem supplies instances from pages, and instantiateItem records whichever instance the
     * manager actually returns.
     */
    private class ResolutionToolPagerAdapter extends FragmentStatePagerAdapter {

        ResolutionToolPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating a new one, so a fragment handed to
            // the pager once is the same one handed back again.
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keep the list pointing at the instance the pager actually shows, including restored ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * No action is needed when the permission is granted; the wizard simply stays where it is.
     */
    @Override
    public void onPermissionGranted() {
    }

    @Override
    public void onPermissionDenied() {
        // Starts the denied-permission screen on top without finishing this activity, so the next
        // onResume checks the permission again.
        Intent intent = new Intent(this, PermissionsDeniedActivity.class);
        startActivity(intent);
    }
}
