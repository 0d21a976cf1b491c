/*
 * Final page of the flow: back is passed to the activity's back handling, and the yes button
 * finishes IssueResolutionToolActivity.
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

public class IssueResolutionToolPage7Fragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page7, container,
                false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        TextView mTitle = view.findViewById(R.id.title);
        mTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        TextView mMessage = view.findViewById(R.id.message);
        mMessage.setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        // Only back and btnYes get listeners in this fragment.
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btnYes).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // Clicks are dropped while the host activity is absent, finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.btnYes:
                    // Finishing closes the whole resolution activity instead of moving to another
                    // page.
                    activity.finish();
                    break;
            }
        }
    }
}
