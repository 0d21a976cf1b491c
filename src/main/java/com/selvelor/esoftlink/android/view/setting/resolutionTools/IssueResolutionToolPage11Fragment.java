/*
 * First of two resolution tool pages that share one view structure and one click handler. The view
 * is inflated from getLayout, so page 12 only swaps the layout, and initView then sets fonts and
 * listeners by id. Each click is checked against the host activity's state, then back, unplug and
 * end are passed to the activity, which owns page changes and closing.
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
 * LED blue or purple fixed: the Atome is connecting. The user waits a few minutes; if the colour
 * stays, the tool goes on with unplugging and plugging the key back in.
 */
public class IssueResolutionToolPage11Fragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any layout returned by getLayout must hold title, message, back, btnUnplug and btnEnd,
        // or initView throws a NullPointerException.
        View view = inflater.inflate(getLayout(), container, false);
        initView(view);
        return view;
    }

    /** The page's layout; page 12 shows other texts with the same buttons. */
    protected int getLayout() {
        return R.layout.fragment_home_issue_resolution_tool_page11;
    }

    private void initView(View view) {
        ((TextView) view.findViewById(R.id.title)).setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        ((TextView) view.findViewById(R.id.message)).setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btnUnplug).setOnClickListener(this);
        view.findViewById(R.id.btnEnd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Assumes the host is an IssueResolutionToolActivity; any other host makes this cast
        // throw.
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
            case R.id.btnUnplug:
                // Pages 11 and 12 both continue to page 13 here.
                activity.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_13);
                break;
            case R.id.btnEnd:
                activity.closeResolutionTool();
                break;
        }
    }
}
