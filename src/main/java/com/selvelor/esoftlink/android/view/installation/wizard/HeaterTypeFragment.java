/*
 * Wizard page with five heater type options, of which at most one is shown blue with its name
 * stored in the WizardActivity. Each option's listener calls handleClick with the item and its
 * type string. handleClick grays every item in heaterTypes, turns the tapped one blue and passes
 * the string to setHeaterType. After the listeners are attached, a programmatic click picks the
 * starting option from the intent, so preselection takes the same path as a tap.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.housing_comparator.widgets.HcWizardResumeItem;

import java.util.ArrayList;
import java.util.List;

public class HeaterTypeFragment extends WizardFragment {

    /**
     * Filled in configureView with the five items in display order; handleClick walks it to reset
     * every item before highlighting one.
     */
    private final List<HcWizardResumeItem> heaterTypes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installation_heatertype, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(View view) {
        configureView(view);
    }

    private void configureView(View view) {
        HcWizardResumeItem buttonElect = view.findViewById(R.id.wizard_item_elect);
        HcWizardResumeItem buttonHeaterPump = view.findViewById(R.id.wizard_item_heater_pump);
        HcWizardResumeItem buttonAirConditioner = view.findViewById(R.id.wizard_item_air_conditioner);
        HcWizardResumeItem buttonCollective = view.findViewById(R.id.wizard_item_collective);
        HcWizardResumeItem buttonOthers = view.findViewById(R.id.wizard_item_other);

        // Every option starts grey with its title below the icon, and afterwards its color changes
        // only through handleClick.
        buttonElect.configure(HcWizardResumeItem.TitlePosition.BOTTOM, getString(R.string.heatertype_electric_name), R.drawable.ic_elec_radiant, HcWizardResumeItem.ColorState.GREY);
        buttonHeaterPump.configure(HcWizardResumeItem.TitlePosition.BOTTOM, getString(R.string.heatertype_pump), R.drawable.ic_heat_pump, HcWizardResumeItem.ColorState.GREY);
        buttonAirConditioner.configure(HcWizardResumeItem.TitlePosition.BOTTOM, getString(R.string.heatertype_air_cond), R.drawable.ic_air_conditioner, HcWizardResumeItem.ColorState.GREY);
        buttonCollective.configure(HcWizardResumeItem.TitlePosition.BOTTOM, getString(R.string.heatertype_Collective_name), R.drawable.ic_heater_collective, HcWizardResumeItem.ColorState.GREY);
        buttonOthers.configure(HcWizardResumeItem.TitlePosition.BOTTOM, getString(R.string.heatertype_other_name), R.drawable.ic_heater_other, HcWizardResumeItem.ColorState.GREY);

        heaterTypes.add(buttonElect);
        heaterTypes.add(buttonHeaterPump);
        heaterTypes.add(buttonAirConditioner);
        heaterTypes.add(buttonCollective);
        heaterTypes.add(buttonOthers);

        // setHeaterType receives these type strings, and they must match the cases in the
        // preselection switch below.
        buttonElect.setOnClickListener(v -> handleClick(buttonElect, "Electric"));
        buttonHeaterPump.setOnClickListener(v -> handleClick(buttonHeaterPump, "Heat Pump"));
        buttonAirConditioner.setOnClickListener(v -> handleClick(buttonAirConditioner, "Air Conditioner"));
        buttonCollective.setOnClickListener(v -> handleClick(buttonCollective, "Collective"));
        buttonOthers.setOnClickListener(v -> handleClick(buttonOthers, "Other"));


        Button nextPageButton = view.findViewById(R.id.heatertype_button_next);

        configureNextAction(nextPageButton);

        // The null check skips the back action when the fragment has no activity.
        view.findViewById(R.id.back).setOnClickListener(v -> {
            WizardActivity activity = (WizardActivity) getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        });

        // Preselect the heater type passed in the intent, electric by default.
        String oldHeaterType = null;
        if (getActivity() != null) {
            oldHeaterType = getActivity().getIntent().getStringExtra("EXTRA_SUBSCRIPTION_HEATER_TYPE");
        }
        if (oldHeaterType == null) {
            // performClick runs the listener set above, so this call must stay after those
            // listeners; it both highlights the item and stores the type.
            buttonElect.performClick();
        } else {
            // A value that matches no case leaves every item grey, and this page stores no heater
            // type.
            switch (oldHeaterType) {
                case "Electric":
                    buttonElect.performClick();
                    break;
                case "Air Conditioner":
                    buttonAirConditioner.performClick();
                    break;
                case "Collective":
                    buttonCollective.performClick();
                    break;
                case "Heat Pump":
                    buttonHeaterPump.performClick();
                    break;
                case "Other":
                    buttonOthers.performClick();
                    break;
            }
        }
    }

    private void handleClick(HcWizardResumeItem button, String type) {
        for (HcWizardResumeItem hcWizardResumeItem : heaterTypes) {
            hcWizardResumeItem.switchColor(HcWizardResumeItem.ColorState.GREY);
        }
        button.switchColor(HcWizardResumeItem.ColorState.BLUE);

        WizardActivity wizardActivity = (WizardActivity) getActivity();
        // Without an activity the colors still change, but no type is stored.
        if (wizardActivity != null) {
            wizardActivity.setHeaterType(type);
        }
    }

    @Override
    int getPositionProgressStep() {
        // Last position in the progress indicator, shown with the full progress bar.
        return 6;
    }

    @Override
    int getResourceProgressStep() {
        return R.drawable.progress_bar_2_step_full;
    }
}
