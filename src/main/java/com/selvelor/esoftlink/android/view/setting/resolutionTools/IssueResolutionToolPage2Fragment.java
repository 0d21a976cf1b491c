/*
 * Page of the resolution tool with two actions: back hands the press to the host
 * IssueResolutionToolActivity, and btnEnd asks it to close the resolution tool; initView otherwise
 * only applies fonts.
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

public class IssueResolutionToolPage2Fragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View result = pInflater.inflate(R.layout.fragment_home_issue_resolution_tool_page2, pContainer, false);
        initView(result);
        return result;
    }

    private void initView(View pRoot) {
        TextView title = pRoot.findViewById(R.id.title);
        title.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        TextView message = pRoot.findViewById(R.id.message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        pRoot.findViewById(R.id.back).setOnClickListener(this);
        pRoot.findViewById(R.id.btnEnd).setOnClickListener(this);
    }

    /* ************************************************************************ */
    /* ****************************** EVENTS ************************************ */
    /* ************************************************************************ */
    @Override
    public void onClick(View pView) {

        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // Both actions are skipped once the activity is finishing or destroyed, so neither
        // onBackPressed nor closeResolutionTool runs on it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            // Clicks on any other view fall through with no effect.
            switch (pView.getId()) {
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.btnEnd:
                    activity.closeResolutionTool();
                    break;
            }
        }
    }
}
