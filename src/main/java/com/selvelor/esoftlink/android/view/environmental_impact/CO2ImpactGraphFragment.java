/*
 * Loads a CO2 emission graph for the stored user and subscription into the inherited graph view
 * and keeps its title hidden until loading finishes: updateGraphView hides the title and
 * onGraphLoaded shows it again. The graph reloads on every resume. Through invalidateIfNeeded, it
 * also shows a loading state and reloads the first time the host reveals it. The base class's
 * detail panel is suppressed.
 */
package com.selvelor.esoftlink.android.view.environmental_impact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class CO2ImpactGraphFragment extends GraphFragment {

    private TextView graphTitle;
    /**
     * Created anew in initFields, so the first-display reset in invalidateIfNeeded runs once per
     * created view.
     */
    private AtomicBoolean hasViewAlreadyBeenDisplayed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_co2_impact_graph, container, false);
    }

    @Override
    protected void initFields(@NonNull View view) {
        super.initFields(view);
        hasViewAlreadyBeenDisplayed = new AtomicBoolean(false);
        graphTitle = view.findViewById(R.id.env_impact_graph_title);
        graphTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadGraph();
    }

    /**
     * Left empty so the inherited detail panel is not shown for this graph.
     */
    @Override
    protected void showGraphDetailPanel(boolean isUserAction) {
        // Nothing to display, no call to super.
    }

    @Override
    public void updateGraphView(String graphTitleUrl) {
        graphTitle.setVisibility(View.INVISIBLE);
        super.updateGraphView(graphTitleUrl);
    }

    @Override
    public void onGraphLoaded() {
        super.onGraphLoaded();
        graphTitle.setVisibility(View.VISIBLE);
    }

    void reloadGraph() {
        updateGraphView(getUrl(), true);
    }


    /**
     * Only the first call after initFields hides the title and graph, shows the loading and
     * progress views and reloads; later calls do nothing. CO2ImpactFragment calls it each time it
     * shows this fragment.
     */
    void invalidateIfNeeded() {
        if (!hasViewAlreadyBeenDisplayed.get()) {
            hasViewAlreadyBeenDisplayed.set(true);
            graphTitle.setVisibility(View.INVISIBLE);
            graphView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            reloadGraph();
        }
    }

    /**
     * The URL is built from the user id and the subscription id stored in preferences.
     */
    private String getUrl(){
        int userId = PreferencesUtils.getInstance().getUserId(getContext());
        String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(getContext());
        return ConfigApi.getGraphCo2EmissionUrl(userId, subscriptionId);
    }
}
