/*
 * Closing page for a comparator or non-TDE run after its answers were sent; WizardActivity creates
 * it with the origin in the fragment arguments. Its back and next buttons share one listener.
 * Non-TDE runs go home, while comparator runs call the activity's back handling, which finishes
 * the wizard on this last page. Non-TDE runs also replace the message and button texts.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.utils.Router;

public class WizardUpdatedInfoFragment extends HarmonyFragment {

    /**
     * This key applies to the fragment arguments, not the activity Intent; it matches
     * WizardActivity's key only by text.
     */
    private static final String EXTRA_WIZARD_ORIGIN = "EXTRA_WIZARD_ORIGIN";

    public static WizardUpdatedInfoFragment newInstance(WizardActivity.WizardOrigin origin) {
        WizardUpdatedInfoFragment fragment = new WizardUpdatedInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_WIZARD_ORIGIN, origin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hc_wizard_updated, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any value other than NON_TDE_INSTALLATION, including missing arguments, is treated as
        // HOUSING_COMPARATOR.
        WizardActivity.WizardOrigin wizardOriginAlive = (getArguments() != null && getArguments().get(EXTRA_WIZARD_ORIGIN) == WizardActivity.WizardOrigin.NON_TDE_INSTALLATION)
                ? WizardActivity.WizardOrigin.NON_TDE_INSTALLATION
                : WizardActivity.WizardOrigin.HOUSING_COMPARATOR;

        View.OnClickListener backToHome = view1 -> {
            if (getActivity() != null) {
                if(wizardOriginAlive == WizardActivity.WizardOrigin.NON_TDE_INSTALLATION) {
                    Router.gotoHome(getActivity());
                } else {
                    getActivity().onBackPressed();
                }
            }
        };

        view.findViewById(R.id.back).setOnClickListener(backToHome);
        view.findViewById(R.id.hc_wizard_updated_next).setOnClickListener(backToHome);

        // Only non-TDE runs override the texts; comparator runs keep those from the layout.
        if(wizardOriginAlive == WizardActivity.WizardOrigin.NON_TDE_INSTALLATION) {
            ((TextView) view.findViewById(R.id.hc_wizard_updated_message)).setText(R.string.wizard_non_tde_vad_updated_message);
            ((TextView) view.findViewById(R.id.hc_wizard_updated_next)).setText(R.string.wizard_non_tde_vad_updated_button);
        }
    }
}
