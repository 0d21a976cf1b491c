package com.selvelor.esoftlink.android.support;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost (and its TabSpec) run their own code: Robolectric's ShadowTabHost keeps tabs in a list of its own, so the
 * TabWidget that the home screen reads its tab views from stays empty.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs too: ShadowTabSpec keeps the indicator away from TabHost's own code. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
