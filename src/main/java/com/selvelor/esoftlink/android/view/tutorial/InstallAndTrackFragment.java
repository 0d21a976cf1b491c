/*
 * Shows the welcome screen with buttons for the next steps: start the installation, follow an
 * order, log out or change contract. initView styles the views and uses two stored flags to pick
 * which options and message appear. In onClick, the install case launches its own target; the wait
 * and change-contract cases leave an Intent in a local variable for one shared launch at the end.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.webservice.InstallationStartProcessWorker;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.eligibility.EligibilityCguActivity;

public class InstallAndTrackFragment extends HarmonyFragment implements View.OnClickListener {

    public InstallAndTrackFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installation_installandtrack, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Can run more than once on the same view, since it only sets fonts, flags, listeners and
     * visibility.
     */
    private void initView(View view){
        TextView welcome = view.findViewById(R.id.installandtrack_welcome);
        TextView message = view.findViewById(R.id.installandtrack_message);
        TextView messageInstall =view.findViewById(R.id.installandtrack_messageinstall);
        Button install = view.findViewById(R.id.installandtrack_install);
        TextView messageWait = view.findViewById(R.id.installandtrack_messagewait);
        Button wait = view.findViewById(R.id.installandtrack_wait);
        TextView logout = view.findViewById(R.id.installandtrack_logout);
        TextView changeContract = view.findViewById(R.id.installandtrack_changecontract);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        changeContract.setPaintFlags(changeContract.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        welcome.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        messageInstall.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        install.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        messageWait.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        wait.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        logout.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        changeContract.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());

        install.setOnClickListener(this);
        wait.setOnClickListener(this);
        logout.setOnClickListener(this);

        // The change-contract link is shown and clickable only when several subscriptions are
        // stored; while hidden it gets no listener.
        boolean hasMultipleSubs = PreferencesUtils.getInstance().getHasMultiSubscription(getContext());
        if(hasMultipleSubs){
            changeContract.setOnClickListener(this);
            changeContract.setVisibility(View.VISIBLE);
        }else{
            changeContract.setVisibility(View.GONE);
        }

        // Users allowed to install without an eligibility check see a different welcome text and
        // no option to wait for their order.
        boolean isAllowedToInstallWithoutEligibility = EligibilityUtils.isUserAllowToInstallWithoutEligibility(getContext());
        if (isAllowedToInstallWithoutEligibility){
            messageWait.setVisibility(View.GONE);
            wait.setVisibility(View.GONE);
            wait.setVisibility(View.GONE);
            message.setText(R.string.no_eligibility_welcome_message);
        } else  {
            messageWait.setVisibility(View.VISIBLE);
            wait.setVisibility(View.VISIBLE);
            wait.setVisibility(View.VISIBLE);
            message.setText(R.string.installandtrack_message);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.installandtrack_install:
                // Sends the start-of-installation notification and clears the reconfiguration flag
                // before either route is taken.
                InstallationStartProcessWorker.sendStartInstallationProcessNotification();
                PreferencesUtils.getInstance().setIsReconfigurationProcess(getActivity(), false);
                boolean isAllowedToInstallWithoutEligibility = EligibilityUtils.isUserAllowToInstallWithoutEligibility(getContext());
                // The same flag as in initView picks the route: the terms screen for users exempt
                // from eligibility, otherwise step 1 of the installation steps.
                if (isAllowedToInstallWithoutEligibility){
                    intent = new Intent(getActivity(), EligibilityCguActivity.class);
                    startActivity(intent);
                } else {
                    Router.gotoInstallationProcessSteps(1, getActivity());
                }
                // Returns instead of breaking, because the target has already been started and the
                // shared launch below must not run.
                return;

            case R.id.installandtrack_wait:
                // Without a stored tracking URL an error dialog is shown and no Intent is built,
                // so nothing is launched.
                if (PreferencesUtils.getInstance().getSubscribedOrderTrackingURL(getContext()) != null) {
                    intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(PreferencesUtils.getInstance().getSubscribedOrderTrackingURL(getContext())));
                } else {
                    ErrorUtils.showErrorDialog(getActivity(), R.string.webview_error_tracking);
                }
                break;

            case R.id.installandtrack_logout:
                // Hands off to the host's back handling, which in InstallAndTrackActivity starts
                // the logout task. The isAdded check keeps getActivity() from being null here.
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.installandtrack_changecontract:
                if( isAdded()) {
                    // The Intent is built only while the fragment is attached, because it needs
                    // the activity as its context.
                    intent = new Intent(getActivity(), ContractsActivity.class);
                    intent.putExtra("EXTRA_BACKPRESS", true);
                }
                break;
            default:
                break;
        }

        // Shared launch for the wait and change-contract cases. A missing app or a refused launch
        // is caught and ignored, so the click then has no visible effect.
        if (intent != null) {
            try{
                getActivity().startActivity(intent);
            } catch(SecurityException | ActivityNotFoundException e){
            }
        }
    }
}
