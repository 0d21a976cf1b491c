/*
 * Hosts the electricity production graph fragment in a single container and switches it to
 * full-screen mode. A lifecycle callback on the activity's fragment manager calls
 * switchToFullScreenView whenever that fragment's view is created. The fragment itself is added
 * only on first creation; after a re-creation the manager's restored instance is used.
 */
package com.selvelor.esoftlink.android.view.expert_mode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.environmental_impact.ElectricityProductionGraphFragment;

/**
 * Expert-mode production tools, opened from the menu tile: the national electricity production
 * graph on the whole screen, without the info message it shows inside the home graph panel.
 */
public class ProductionToolsActivity extends ESoftLinkActivity {

    private static final String FRAGMENT_LABEL = "ElectricityProductionGraph";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_production_tools);
        ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        // Also applies to the fragment restored after a re-creation.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                // Runs after the fragment's own onViewCreated, so the switch acts on a fully built
                // view. The false flag passed at registration limits the callback to direct
                // children of this manager.
                if (f instanceof ElectricityProductionGraphFragment) {
                    ((ElectricityProductionGraphFragment) f).switchToFullScreenView();
                }
            }
        }, false);

        // Only on first creation, because after a re-creation the manager restores the fragment
        // and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.production_tools_content, ElectricityProductionGraphFragment.newInstance(FRAGMENT_LABEL))
                    .commit();
        }
    }
}
