/*
 * Shows the CO2 impact widget and lets the user swap it for a graph held in a child
 * CO2ImpactGraphFragment, while a child StatusInfoFragment shows the same impact data. onCreate
 * obtains the CO2ImpactService view model. onViewCreated binds the views and, once the inherited
 * prepareViews callback runs, resolves both child fragments. Then, on the UI thread, it hides the
 * graph, wires the graph link and its one-time badge, and starts observing the service's LiveData
 * before the first fetch. Each emission is rendered into the widget and the status panel, or, when
 * null, triggers a delayed refetch. Once the trial has ended, a CO2 trial fragment fills a
 * placeholder and the content container is blurred.
 */
package com.selvelor.esoftlink.android.view.environmental_impact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.environmental_impact.EnvironmentalImpact;
import com.selvelor.esoftlink.android.harmony.view.HarmonyStatusFragment;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.blur.Blur;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.animation.YoomAnimatorItem;
import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnvironmentalImpactView;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialUtils;

import java.lang.ref.WeakReference;

public class CO2ImpactFragment extends HarmonyStatusFragment {

    /**
     * Content area that blurViewIfNedeed blurs once the trial has ended; it is a different view
     * from the container parameter passed to onCreateView.
     */
    private ViewGroup container;

    private EnvironmentalImpactView environmentalImpactView;
    private TextView graphLinkTv;
    private ConstraintLayout yoomLinesContainer;
    private ConstraintLayout yoomContainer;
    private CO2ImpactService co2ImpactService;
    /**
     * Both child fragments stay null until the prepareViews callback looks them up, which is why
     * reloadGraph and updateGraphFragmentVisibility check them for null before use.
     */
    private StatusInfoFragment statusInfoFragment;
    private CO2ImpactGraphFragment co2ImpactGraphFragment;

    public static CO2ImpactFragment newInstance() {
        return new CO2ImpactFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ViewModelProvider scoped to this fragment returns the same service instance for as
        // long as the fragment's view model store lives, configuration changes included, so the
        // last emitted value is kept.
        this.co2ImpactService = new ViewModelProvider(this).get(CO2ImpactService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_co2_impact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        container = view.findViewById(R.id.co2_impact_environmental_container);
        environmentalImpactView = view.findViewById(R.id.co2_impact_environmental_view);
        yoomLinesContainer = view.findViewById(R.id.co2_impact_yoom_lines_container);
        yoomContainer = view.findViewById(R.id.co2_impact_yoom_container);
        graphLinkTv = view.findViewById(R.id.co2_impact_environmental_see_graph);

        prepareViews(() -> {

            co2ImpactGraphFragment = (CO2ImpactGraphFragment) getChildFragmentManager().findFragmentById(R.id.co2_impact_environmental_graph);
            statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.status_panel_fragment);


            runOnUiThread(() -> {

                // The graph starts hidden so the widget shows first, the same state the second
                // branch of onGraphButtonClicked restores.
                updateGraphFragmentVisibility(false);
                if (statusInfoFragment != null && isAdded()) {
                    statusInfoFragment.switchToEnvironmentalImpactPanel(false);
                }

                // The container is held through a WeakReference, so this registration alone does
                // not keep the view reachable; onDestroyView unregisters the same ENV_IMPACT id.
                yoomAnimator.addContainer(new YoomAnimatorItem(new WeakReference<>(yoomContainer), null), YoomAnimator.ContainerId.ENV_IMPACT);

                // The badge is looked up only while the preference says it has not been shown yet;
                // a null badge makes the click handler skip both the restore and the preference
                // write.
                final BadgeView graphBadgeView = PreferencesUtils.getInstance().hasShownEnvImpactCo2GraphBadge(getContext()) ? null : view.findViewById(R.id.co2_impact_environmental_see_graph_badgeview);
                graphLinkTv.setOnClickListener(v -> onGraphButtonClicked(graphLinkTv, graphBadgeView));
                if (graphBadgeView != null) {
                    graphBadgeView.show();
                }

                if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                    // Replace usage placeholder by terminated fragment
                    TrialDialogFragment fragment = TrialDialogFragment.newInstance(TrialDialogFragment.TrialType.CO2, false);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.co2_impact_environmental_place_holder, fragment);
                    // commitAllowingStateLoss lets the replacement go through even if the
                    // fragment's state has already been saved.
                    transaction.commitAllowingStateLoss();
                    view.findViewById(R.id.co2_impact_environmental_place_holder).setVisibility(View.VISIBLE);
                }

                // The callback can run after the view is gone, and getViewLifecycleOwner throws
                // when there is no view; binding the observer to the view lifecycle stops
                // rendering once the view is destroyed.
                if (getView() != null) {
                    final CO2ImpactFragment self = this;
                    co2ImpactService.observeEnvironmentalImpactData().observe(getViewLifecycleOwner(), self::renderEnvironmentalImpact);
                    co2ImpactService.fetchProductionData(false);
                }

            });

        });


    }

    /**
     * Becoming visible refreshes the data and reloads the graph. Becoming hidden while the graph
     * is open clicks the link once, which runs the widget branch of onGraphButtonClicked, so the
     * next visit starts on the widget.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before onCreate has created the service or before the views are
            // bound, hence the null checks here and on graphLinkTv.
            if (co2ImpactService != null) {
                co2ImpactService.fetchProductionData(false);
            }
            reloadGraph();
        } else {
            // Example: with the graph open, environmentalImpactView is GONE, so the condition
            // holds and the click switches back to the widget.
            if (graphLinkTv != null && environmentalImpactView.getVisibility() != View.VISIBLE) {
                graphLinkTv.performClick();
            }
        }

        // Any exception from the tutorial popup is swallowed, so a failure there does not break
        // the visibility change.
        try {
            if (this.isAdded()) {
                TutorialUtils.showNotGreenTutorialWithChoicePopupIfVisible(getView(), getContext(), getChildFragmentManager(),
                        TutorialActivity.TutorialType.FULL_ENV_IMPACT, 1, isVisibleToUser);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDestroyView() {
        yoomAnimator.unRegisterContainer(YoomAnimator.ContainerId.ENV_IMPACT);
        super.onDestroyView();
    }

    private void renderEnvironmentalImpact(final EnvironmentalImpact environmentalImpact) {

        // Each null emission schedules another attempt three seconds later through the service's
        // retry delay.
        if (environmentalImpact == null) {
            // If no data, let's retry
            co2ImpactService.fetchProductionData(true);
        } else {
            environmentalImpactView.setEnvironmentalImpact(environmentalImpact.impact, environmentalImpact.co2);
            statusInfoFragment.setEnvironmentalImpactInfo(environmentalImpact);
        }

        // Runs after every emission, null included, so the blur is applied as soon as the first
        // value arrives.
        blurViewIfNedeed();
    }


    /**
     * Uses the widget's visibility as the toggle state: visible means open the graph, anything
     * else means return to the widget.
     */
    private void onGraphButtonClicked(final TextView graphLinkTv, @Nullable final BadgeView graphBadgeView) {
        if (environmentalImpactView.getVisibility() == View.VISIBLE) {
            // The yoom container becomes INVISIBLE and keeps its layout space, while the widget
            // and the lines collapse with GONE.
            yoomContainer.setVisibility(View.INVISIBLE);
            environmentalImpactView.setVisibility(View.GONE);
            yoomLinesContainer.setVisibility(View.GONE);
            updateGraphFragmentVisibility(true);
            graphLinkTv.setText(R.string.environmental_impact_widget_hide_slots);
            // Opening the graph restores the badge and records it as shown, so later views receive
            // a null badge and do not show it again.
            if (graphBadgeView != null) {
                graphBadgeView.restore();
                PreferencesUtils.getInstance().setHasShownEnvImpactCo2GraphBadge(getContext(), true);
            }

            // The analytics event is sent only when the graph is opened, not when it is closed.
            AnalyticsUtil.sendEvent("Mode_standard/Impact_environnemental/graphe_prevision", "RTE_CO2");
        } else {
            environmentalImpactView.setVisibility(View.VISIBLE);
            yoomLinesContainer.setVisibility(View.VISIBLE);
            yoomContainer.setVisibility(View.VISIBLE);
            updateGraphFragmentVisibility(false);
            graphLinkTv.setText(R.string.environmental_impact_widget_see_slots);
        }
    }

    private void updateGraphFragmentVisibility(boolean isVisible) {
        // Needs the resolved graph fragment and an attached host, because getChildFragmentManager
        // throws when the fragment is not added.
        if (co2ImpactGraphFragment != null && isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (isVisible) {
                transaction.show(co2ImpactGraphFragment);
                // On the first show this starts the graph load; later shows leave the loaded graph
                // as it is.
                co2ImpactGraphFragment.invalidateIfNeeded();
            } else {
                transaction.hide(co2ImpactGraphFragment);
            }
            // commitNow applies the show or hide synchronously, so the change is in effect before
            // this method returns.
            transaction.commitNowAllowingStateLoss();
        }
    }

    private void reloadGraph() {
        if (co2ImpactGraphFragment != null) {
            co2ImpactGraphFragment.reloadGraph();
        }
    }

    private void blurViewIfNedeed() {
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            Blur.with(getContext()).onto(container);
        }
    }

}
