/*
 * Asks whether the problem is solved. Back passes the press to the host activity, and btnEnd
 * finishes that activity. When a connection is available, btnYes requests the state from the
 * web-service adapter, then routes by the state value held in preferences, either to the home
 * screen or to another page of the tool.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;

public class IssueResolutionToolPage15Fragment extends Fragment implements View.OnClickListener {

    /* ************************************************************************ */
    //_________________________________ LIFE ________________________________ //
    /* ************************************************************************ */

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View result = pInflater.inflate(R.layout.fragment_home_issue_resolution_tool_page15, pContainer, false);
        initView(result);
        return result;
    }

    private void initView(View pRoot) {
        TextView title = pRoot.findViewById(R.id.title);
        title.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        TextView message = pRoot.findViewById(R.id.message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        pRoot.findViewById(R.id.back).setOnClickListener(this);
        pRoot.findViewById(R.id.btnYes).setOnClickListener(this);
        pRoot.findViewById(R.id.btnEnd).setOnClickListener(this);
    }

    /* ************************************************************************ */
    //________________________________ EVENTS ________________________________ //
    /* ************************************************************************ */
    @Override
    public void onClick(View pView) {

        // Clicks after the activity starts finishing or is destroyed are ignored, so gotoPage and
        // finish never run on it.
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            switch (pView.getId()) {
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.btnYes:
                    // A new adapter is built on each click from the current activity.
                    ProbeWebServiceClientAdapter wsAdapter = new ProbeWebServiceClientAdapter(getActivity());
                    // When offline, the click does nothing: no message is shown and the page
                    // stays.
                    if (wsAdapter.isOnline()) {
                        wsAdapter.getErlState();
                        // The stored state, read back through PreferencesUtils, decides the route:
                        // value 2 opens home through Router, and any other value sends the tool to
                        // page 5.
                        if (PreferencesUtils.getInstance().getErlState(getActivity()).intValue() == 2) {
                            Router.gotoHome(getActivity());
                        } else {
                            activity.gotoPage(5);
                        }

                    }
                    break;
                case R.id.btnEnd:
                    // Finishes the whole host activity instead of going back one page.
                    activity.finish();
                    break;
            }
        }
    }
}
