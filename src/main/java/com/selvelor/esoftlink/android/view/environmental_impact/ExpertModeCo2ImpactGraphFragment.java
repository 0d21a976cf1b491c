/*
 * Shows the expert-mode CO2 impact screen. After inflating its layout, the fragment finds the
 * graph and status-panel child fragments and switches the status panel to its environmental-impact
 * mode. A CO2ImpactService view model scoped to this fragment is the data source. onResume asks it
 * to fetch production data, and every value its observable pushes goes through
 * renderEnvironmentalImpact. A null value triggers another fetch, this time with true; a non-null
 * value goes to the status panel.
 */
package com.selvelor.esoftlink.android.view.environmental_impact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.environmental_impact.EnvironmentalImpact;
import com.selvelor.esoftlink.android.harmony.view.HarmonyStatusFragment;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;

public class ExpertModeCo2ImpactGraphFragment extends HarmonyStatusFragment {

    private CO2ImpactService co2ImpactService;

    private CO2ImpactGraphFragment co2ImpactGraphFragment;
    private StatusInfoFragment statusInfoFragment;

    public static ExpertModeCo2ImpactGraphFragment newInstance() {
        return new ExpertModeCo2ImpactGraphFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so each view created for it observes the same instance.
        co2ImpactService = new ViewModelProvider(this).get(CO2ImpactService.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expert_mode_co2_impact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both lookups depend on the child fragments being declared in the inflated layout;
        // findFragmentById returns null if they are not.
        co2ImpactGraphFragment = (CO2ImpactGraphFragment) getChildFragmentManager().findFragmentById(R.id.co2_impact_environmental_graph);
        statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.status_panel_fragment);
        if(statusInfoFragment != null) {
            statusInfoFragment.switchToEnvironmentalImpactPanel(true);
        }
        // The observer is tied to the view lifecycle, so it is added once per view; the cached
        // value may be pushed right away.
        co2ImpactService.observeEnvironmentalImpactData().observe(getViewLifecycleOwner(), this::renderEnvironmentalImpact);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the background, and passes false; the null
        // branch of renderEnvironmentalImpact passes true instead.
        co2ImpactService.fetchProductionData(false);
    }

    /**
     * Null means no data is available yet, so a fetch is requested; non-null data goes to the
     * status panel found in onViewCreated.
     */
    private void renderEnvironmentalImpact(EnvironmentalImpact envImpact) {
        if(envImpact == null) {
            co2ImpactService.fetchProductionData(true);
        }else {
            statusInfoFragment.setEnvironmentalImpactInfo(envImpact);
        }
    }

}
