/*
 * Tab layout that registers itself as a listener with the base TabLayout and passes each tab event
 * on to its own listener list, which holds no duplicates. Selecting a tab sets its title to the
 * bold custom font, and unselecting sets the other custom font, in both cases before listeners are
 * called. Reselection is only forwarded.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Custom TabLayout that dispatches tab selection events to its own list of listeners
 * and updates the tab title font on selection.
 */
@SuppressWarnings("all")
public class EslTabLayout extends TabLayout implements TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {

    /**
     * Listeners added through addOnTabSelectedListener; each event reaches them in the order they
     * were added.
     */
    private final ArrayList<BaseOnTabSelectedListener<Tab>> selectedListeners = new ArrayList<>();

    public EslTabLayout(Context context) {
        this(context, null);
    }

    public EslTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EslTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls the base method directly, since the overridden method would only put this view
        // into its own list.
        super.addOnTabSelectedListener(this);
    }

    @Override
    public void addOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        // A listener already present is not added again, so it gets each event once.
        if (!selectedListeners.contains(listener)) {
            selectedListeners.add(listener);
        }
    }

    @Override
    public void removeOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        selectedListeners.remove(listener);
    }

    @Override
    public void onTabSelected(Tab tab) {
        updateTitleStyle(tab, Typeface.BOLD);
        for (BaseOnTabSelectedListener<Tab> listener : selectedListeners) {
            listener.onTabSelected(tab);
        }
    }

    @Override
    public void onTabUnselected(Tab tab) {
        updateTitleStyle(tab, Typeface.NORMAL);
        for (BaseOnTabSelectedListener<Tab> listener : selectedListeners) {
            listener.onTabUnselected(tab);
        }
    }

    @Override
    public void onTabReselected(Tab tab) {
        for (BaseOnTabSelectedListener<Tab> listener : selectedListeners) {
            listener.onTabReselected(tab);
        }
    }

    private void updateTitleStyle(Tab tab, int style) {
        try {
            // Assumes the first child is a LinearLayout holding one LinearLayout per tab, with the
            // title TextView at index 1; any other structure throws, and the exception is logged
            // instead of propagating.
            final LinearLayout vg = (LinearLayout) getChildAt(0);

            LinearLayout vgTab = (LinearLayout) vg.getChildAt(tab.getPosition());
            TextView view = (TextView) vgTab.getChildAt(1);
            if (view != null) {
                if (style == Typeface.BOLD) {
                    view.setTypeface(FontUtils.getInstance().getMuseoSansRoundedSevenHundred());
                } else {
                    view.setTypeface(FontUtils.getInstance().getMuseoSansRoundedThreeHundred());
                }
                // Typeface.create applies the bold or normal style on top of the custom font
                // chosen above.
                view.setTypeface(Typeface.create(view.getTypeface(), style));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
