/*
 * Page 12 of the resolution tool: it reuses page 11's views, its click handling and its step to
 * page 13, and only returns its own layout.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import com.selvelor.esoftlink.android.R;

/**
 * LED off: the Atome gets no power from the meter. The tool goes on with checking how the key is
 * plugged on the meter (unplug, then plug it back in), as page 11 does.
 */
public class IssueResolutionToolPage12Fragment extends IssueResolutionToolPage11Fragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_home_issue_resolution_tool_page12;
    }
}
