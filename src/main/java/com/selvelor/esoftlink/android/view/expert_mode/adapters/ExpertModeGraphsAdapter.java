/*
 * Serves a fixed list of title and fragment pairs to a view pager. The position indexes the list
 * directly, both for the page and for its title.
 */
package com.selvelor.esoftlink.android.view.expert_mode.adapters;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the expert mode: each entry holds the tab title shown by the tab strip and its graph
 * fragment.
 */
public class ExpertModeGraphsAdapter extends FragmentPagerAdapter {

    private final List<Pair<String, Fragment>> graphFragments;

    @SuppressWarnings("deprecation")
    public ExpertModeGraphsAdapter(FragmentManager fragmentManager, List<Pair<String, Fragment>> graphFragments) {
        // The one-argument constructor keeps the legacy behaviour: nearby pages are resumed, and
        // setUserVisibleHint marks the visible one.
        super(fragmentManager);
        this.graphFragments = graphFragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return graphFragments.get(position).second;
    }

    @Override
    public int getCount() {
        return graphFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return graphFragments.get(position).first;
    }
}
