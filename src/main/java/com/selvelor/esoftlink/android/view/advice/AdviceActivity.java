package com.selvelor.esoftlink.android.view.advice;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.ActivityFragmentsPagerAdapter;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AdviceActivity extends ESoftLinkActivity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_PAGE_INDEX = "PAGE_INDEX";

    private ViewPager viewPager;
    private ESoftLinkToolbar eSoftLinkToolbar;
    private ActivityFragmentsPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        eSoftLinkToolbar = findViewById(R.id.esl_toolbar);
        configureToolbar(eSoftLinkToolbar);

        viewPager = findViewById(R.id.pager);
        initializeViewPager();

        final TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(viewPager, true);

        final int initialPage = getIntent().getIntExtra(EXTRA_PAGE_INDEX, 0);
        viewPager.setCurrentItem(initialPage);
    }

    private void initializeViewPager() {
        final List<Fragment> adviceFragments = new ArrayList<>();
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice1_title, R.drawable.adviceone, R.string.adviceone_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice2_title, R.drawable.advicetwo, R.string.advicetwo_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice3_title, R.drawable.advicethree, R.string.advicethree_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice4_title, R.drawable.advicefour, R.string.advicefour_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice5_title, R.drawable.advicefive, R.string.advicefive_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice6_title, R.drawable.advicesix, R.string.advicesix_text));
        adviceFragments.add(AdviceFragment.newInstance(R.string.advice7_title, R.drawable.adviceseven, R.string.adviceseven_text));
        viewPagerAdapter = new ActivityFragmentsPagerAdapter(getSupportFragmentManager(), adviceFragments);
        viewPager.setAdapter(viewPagerAdapter);
        // Keep every page in memory
        viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        eSoftLinkToolbar.setTitle(getTitleForPosition(position));
    }

    private String getTitleForPosition(final int position){
        return getString(R.string.advice_title, position + 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
