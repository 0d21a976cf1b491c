/*
 * Resolution tool page for an Atome that is off the Wi-Fi. Clicks first check the host activity;
 * then back and end go to the activity, while reconfigure opens a confirmation dialog. Confirming
 * calls ApplicationUtils.reconfigureAtome with this fragment as the listener. When the result
 * comes back through hasResetedConfiguration, two preference flags are set, the installation steps
 * screen opens at step 3 and the tool closes. Declining changes nothing.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;

/**
 * LED white fixed or blue flashing: the Atome is not connected to the Wi-Fi. The user can
 * reconfigure its Wi-Fi (as from the FAQ) or end the tool.
 */
public class IssueResolutionToolPage8Fragment extends Fragment implements View.OnClickListener, ApplicationUtils.ResetAndReconfigureAtomeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page8, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ((TextView) view.findViewById(R.id.title)).setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        ((TextView) view.findViewById(R.id.message)).setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btnReconfigure).setOnClickListener(this);
        view.findViewById(R.id.btnEnd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Assumes an IssueResolutionToolActivity host, as the other pages do.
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
            case R.id.btnReconfigure:
                // Nothing is reset on the tap itself; the dialog must be confirmed first.
                reconfigureAlertDialog(activity);
                break;
            case R.id.btnEnd:
                activity.closeResolutionTool();
                break;
        }
    }

    private void reconfigureAlertDialog(IssueResolutionToolActivity activity) {
        // Built on the activity passed in, which was checked as alive just before.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(getString(R.string.reconfiguration_dialog_title));
        alertDialog.setMessage(R.string.reconfiguration_dialog_message);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setPositiveButton(getString(R.string.reconfiguration_dialog_yes), (dialog, which) -> {
            // The fragment itself is the listener, so the reset result comes back to
            // hasResetedConfiguration below. The dialog closes right after the call is made, not
            // when the result arrives.
            ApplicationUtils.reconfigureAtome(activity, this);
            dialog.dismiss();
        });
        // The negative button only closes the dialog; the page stays as it was.
        alertDialog.setNegativeButton(getString(R.string.reconfiguration_dialog_no), (dialog, which) -> dialog.dismiss());
        alertDialog.create().show();
    }

    /**
     * Same way on as the reconfiguration from the FAQ: the installation steps, at the Wi-Fi step.
     */
    @Override
    public void hasResetedConfiguration() {
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // The reset can report back after the fragment has left its activity; in that case no flag
        // is written and no screen opens.
        if (activity == null) {
            return;
        }
        // Both flags are written before the installation screen starts, so they are already stored
        // when that screen is created.
        PreferencesUtils.getInstance().setHasResettedConnection(activity, true);
        PreferencesUtils.getInstance().setIsReconfigurationProcess(activity.getApplicationContext(), true);
        Intent goToConfigure = new Intent(activity, InstallationStepsInfoActivity.class);
        goToConfigure.putExtra("EXTRA_STEP", 3);
        startActivity(goToConfigure);
        // Closed after startActivity, so the installation screen has already been requested when
        // the tool goes away.
        activity.closeResolutionTool();
    }
}
