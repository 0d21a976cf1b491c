/*
 * Serves the pages of a ViewPager from a list the host builds. getItem and getCount read that list
 * directly, and getItemId ties each page's id to the fragment object itself.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of fragments built by the host. It keeps the legacy user-visible-hint
 * behaviour, which the home pages rely on to know when they are shown.
 */
public class ActivityFragmentsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held as given and not copied. Positions are indexes into it, so List.get throws for a
     * position outside it.
     */
    private final List<Fragment> fragments;

    @SuppressWarnings("deprecation")
    public ActivityFragmentsPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment with this position's getItemId is
        // already in the manager.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * The id follows the fragment, not its position, so a fragment swapped into the list at the
     * same position is added instead of the old one being re-attached.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }
}
