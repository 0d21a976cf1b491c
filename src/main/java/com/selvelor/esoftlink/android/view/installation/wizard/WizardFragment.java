/*
 * Base class for the wizard's question pages. It reads the origin from the host activity's Intent,
 * drives the progress widget in the page's layout, and wires a page's next button to
 * WizardActivity.pageNext. onViewCreated must run before onActivityCreated, because
 * updateProgressStep uses the origin and widget found there.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.view.installation.wizard.widget.HcWizardProgress;

import java.io.Serializable;

public abstract class WizardFragment extends HarmonyFragment {

    /**
     * Comparator and non-TDE runs show progress as a position out of these six steps; installation
     * runs use getResourceProgressStep instead.
     */
    private static final int WIZARD_TOTAL_STEP = 6;
    static final int WIZARD_PROGRESS_STEP_PAGE1 = 1;
    static final int WIZARD_PROGRESS_STEP_PAGE2 = 2;
    static final int WIZARD_PROGRESS_STEP_PAGE3 = 3;
    static final int WIZARD_PROGRESS_STEP_PAGE4 = 4;
    static final int WIZARD_PROGRESS_STEP_PAGE5 = 5;
    static final int WIZARD_PROGRESS_STEP_PAGE6 = 6;

    private HcWizardProgress hcWizardProgress;
    protected WizardActivity.WizardOrigin wizardOrigin;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing activity, Intent or extra leaves origin null, which is treated as
        // INSTALLATION, as in WizardActivity.
        Serializable origin = (getActivity() == null) ? null : (getActivity().getIntent() != null) ? getActivity().getIntent().getSerializableExtra(WizardActivity.EXTRA_WIZARD_ORIGIN) : null;
        wizardOrigin = origin == null ? WizardActivity.WizardOrigin.INSTALLATION : (WizardActivity.WizardOrigin) origin;
        hcWizardProgress = view.findViewById(R.id.hc_progress_steps);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateProgressStep();
    }

    private void updateProgressStep() {
        if(wizardOrigin == WizardActivity.WizardOrigin.HOUSING_COMPARATOR || wizardOrigin == WizardActivity.WizardOrigin.NON_TDE_INSTALLATION) {
            hcWizardProgress.configure(getPositionProgressStep(), WIZARD_TOTAL_STEP);
        } else {
            hcWizardProgress.configure(getResourceProgressStep());
        }
    }

    /**
     * A null button is ignored. The click handler's cast assumes the host is a WizardActivity.
     */
    protected void configureNextAction(final Button button) {
        if (button == null)
            return;
        button.setEnabled(true);
        button.setOnClickListener(v -> {
            WizardActivity wizardActivity = (WizardActivity) WizardFragment.this.getActivity();
            if (wizardActivity != null) {
                // Prevent two successive clicks
                button.setEnabled(false);
                wizardActivity.pageNext();
                // The button comes back 200 ms later, so a second tap within that window is
                // dropped instead of advancing twice.
                button.postDelayed(() -> button.setEnabled(true), 200);
            }
        });
    }

    /**
     * Position out of WIZARD_TOTAL_STEP, used only for comparator and non-TDE runs.
     */
    abstract int getPositionProgressStep();

    /**
     * Value for the single-argument configure, used for installation runs.
     */
    abstract int getResourceProgressStep();
}
