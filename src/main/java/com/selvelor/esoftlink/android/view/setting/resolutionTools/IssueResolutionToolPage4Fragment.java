/*
 * Lets the user pick the meter type, single-phase or three-phase, on one page of the resolution
 * flow hosted by IssueResolutionToolActivity. A tap on either the image or the label of an option
 * stores 1 or 2 in meterType and reports that code through EligibilityUtils. It then asks the
 * activity for page 4. Back is passed to the activity's own back handling, and getMeterType
 * exposes the last choice.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;

public class IssueResolutionToolPage4Fragment extends Fragment implements View.OnClickListener {

    /**
     * Last choice: 0 until an option is tapped, 1 after a single-phase tap and 2 after a
     * three-phase tap.
     */
    private int meterType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page4, container,
                false);
        initView(view);
        return view;
    }

    /**
     * Sets typefaces from FontUtils and sends taps on back and on both views of each option to
     * onClick; every looked-up id must exist in the layout, because each result is used without a
     * null check.
     */
    private void initView(View view) {
        TextView mTitle = view.findViewById(R.id.title);
        mTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        TextView mQuestion = view.findViewById(R.id.question);
        mQuestion.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.monophase_meter_iv).setOnClickListener(this);
        view.findViewById(R.id.monophase_meter_tv).setOnClickListener(this);
        view.findViewById(R.id.triphase_meter_iv).setOnClickListener(this);
        view.findViewById(R.id.triphase_meter_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the host is IssueResolutionToolActivity; clicks that arrive while it is
        // absent, finishing or destroyed are dropped, so no navigation runs on a dying activity.
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.monophase_meter_iv:
                case R.id.monophase_meter_tv:
                    // The image and the label share a case so both give the same result; the
                    // choice is stored before the page changes.
                    meterType = 1;
                    EligibilityUtils.sendEligibilityMeterType(1);
                    activity.gotoPage(4);
                    break;
                case R.id.triphase_meter_iv:
                case R.id.triphase_meter_tv:
                    meterType = 2;
                    EligibilityUtils.sendEligibilityMeterType(2);
                    activity.gotoPage(4);
                    break;
            }
        }
    }

    /**
     * Returns 0 if no option has been tapped since this instance was created.
     */
    public int getMeterType() {
        return meterType;
    }

}
