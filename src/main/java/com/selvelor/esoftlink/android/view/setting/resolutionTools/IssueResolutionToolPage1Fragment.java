/*
 * Entry page of the resolution tool. Its click handler drops clicks when the host is missing or
 * closing. Otherwise it lets the host activity handle back, or switch to page 3 for start or page
 * 2 for solved. The fragment keeps no state and never changes pages on its own.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;

/**
 * Entry page of the resolution tool (Atome disconnected): the Wi-Fi of the home is checked first,
 * unless the Atome is connected again, which ends on the "solved" page. Back leaves the tool.
 */
public class IssueResolutionToolPage1Fragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold title, message, back, btnStart and btnSolved; a missing id makes
        // initView throw a NullPointerException.
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page1, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ((TextView) view.findViewById(R.id.title)).setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        ((TextView) view.findViewById(R.id.message)).setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btnStart).setOnClickListener(this);
        view.findViewById(R.id.btnSolved).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Assumes an IssueResolutionToolActivity host; a different host throws ClassCastException
        // here.
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // Clicks can arrive while the host is detached or shutting down; they are dropped then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
                // Routed through the activity so its page-specific back rules apply.
                activity.onBackPressed();
                break;
            case R.id.btnStart:
                // Start goes to page 3 and solved goes to page 2; both page numbers are constants
                // of the host activity.
                activity.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_3);
                break;
            case R.id.btnSolved:
                activity.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_2);
                break;
        }
    }
}
