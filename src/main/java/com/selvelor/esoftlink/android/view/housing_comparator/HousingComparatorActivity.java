package com.selvelor.esoftlink.android.view.housing_comparator;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.housing_comparator.ClusterDetail;
import com.selvelor.esoftlink.android.data.housing_comparator.UserConsumptionByCluster;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.common.EslPeriodChooser;
import com.selvelor.esoftlink.android.view.housing_comparator.util.ClusterDetailDialogUtils;
import com.selvelor.esoftlink.android.view.housing_comparator.util.HousingComparatorUtils;
import com.selvelor.esoftlink.android.view.housing_comparator.widgets.HcConsumptionView;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialUtils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class define the Activity in charge to display the Housing Comparator result
 */
public class HousingComparatorActivity extends ESoftLinkActivity {

    public static final String EXTRA_CLUSTER_ID_TO_DISPLAY = "EXTRA_CLUSTER_ID_TO_DISPLAY";
    public static final String EXTRA_GRAPH_INDEX_TO_DISPLAY = "EXTRA_GRAPH_INDEX_TO_DISPLAY";
    public static final String EXTRA_GRAPH_INDEX_RESULT = "EXTRA_GRAPH_INDEX_RESULT";

    public static final int REQUEST_CODE_HOUSING_COMPARATOR = 534;
    /**
     * Returned with the selected graph index when the user asks to see the history graph.
     */
    public static final int RESULT_CODE_HOUSING_COMPARATOR_SHOW_GRAPH = 958;

    /**
     * Each API gets this many retries after the first failure, so up to 4 calls in total before
     * the error is shown.
     */
    private static final int NUMBER_RETRY_ALLOWED = 3;

    // ATTRIBUTES
    private ESoftLinkToolbar eSoftLinkToolbar;
    private EslPeriodChooser periodChooser;
    private UserConsumptionByCluster userConsumptionByCluster;
    private Dialog clusterDetailDialog;
    private Dialog clusterClimaticAreaDialog;
    private String expectedClusterIdToDisplay = null;
    private HcConsumptionService hcConsumptionService;
    private AtomicInteger retryCounterHomeApi = new AtomicInteger(0);
    private AtomicInteger retryCounterClusterApi = new AtomicInteger(0);

    /**
     * Method in charge to initialize the activity
     *
     * @param savedInstanceState Bundle containing data supplied by onSaveInstanceState(Bundle) if activity is being re-initialized after previously closing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_housing_comparator);

        // show tutorial if needed
        TutorialUtils.showTutorialWithChoicePopupIfNeeded(this, getSupportFragmentManager(), TutorialActivity.TutorialType.HOME_COMPARATOR, 1);

        // Configure progress bar
        SpinKitView progressBar = findViewById(R.id.hc_progress_bar);
        Circle threeBounce = new Circle();
        progressBar.setIndeterminateDrawable(threeBounce);

        // Configure view model to retrieve home comparator cached data if exists
        hcConsumptionService = new ViewModelProvider(this).get(HcConsumptionService.class.getName(), HcConsumptionService.class);
        hcConsumptionService.observeHousingComparatorData().observe(this, optionalSuccessAndHcResultTextPair
                -> renderConsumptionByPeriod(optionalSuccessAndHcResultTextPair));
        hcConsumptionService.observeClusterDetailLoading().observe(this, optionalClusterIdClusterDetailPair
                -> onClusterDetailLoaded(optionalClusterIdClusterDetailPair));

        // Go to home comparator
        triggerHomeComparatorUpdate();

        // configure toolbar
        configureToolbar();

        // configure period chooser
        configurePeriodChooser();

        // see history button
        findViewById(R.id.hc_cluster_see_history).setOnClickListener(v -> {
            // Falls back to position 0 if the chooser is missing.
            int graphIndex = periodChooser != null ? periodChooser.getSelectedPosition() : 0;
            Intent intent = new Intent();
            intent.putExtra(HousingComparatorActivity.EXTRA_GRAPH_INDEX_RESULT,
                    HousingComparatorUtils.getGraphIndexToDisplay(graphIndex));
            setResult(RESULT_CODE_HOUSING_COMPARATOR_SHOW_GRAPH, intent);
            finish();
            overridePendingTransition(R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
        });

        // configure activity according to intent received
        configureViewWithIntent();
    }

    /**
     * Method called when an activity previously launch has finish
     *
     * @param requestCode current activity request code
     * @param resultCode  if activity launched was successful or not
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 468 with RESULT_OK reloads the comparator data.
        if (requestCode == 468 && resultCode == RESULT_OK) {
            triggerHomeComparatorUpdate();
        }
    }

    /**
     * Method in charge to configure toolbar
     */
    private void configureToolbar() {
        eSoftLinkToolbar = findViewById(R.id.toolbar);
        eSoftLinkToolbar.addActionMenuItem(R.drawable.ic_info, view -> {
            UserConsumptionByCluster.PeriodConsumption consumption = HousingComparatorUtils.getPeriodConsumption(userConsumptionByCluster,
                    periodChooser.getSelectedPosition());
            if (consumption != null) {
                showClusterDetailDialog(consumption.cluster);
            }
        });
        configureToolbar(eSoftLinkToolbar);
        // The info action stays hidden until a period with data is shown.
        eSoftLinkToolbar.updateActionMenuItemVisibility(false);
    }

    /**
     * Method in charge to configure period chooser
     */
    private void configurePeriodChooser() {
        periodChooser = findViewById(R.id.hc_period_chooser);
        String[] periodArray = getResources().getStringArray(R.array.housing_comparator_periods);
        periodChooser.configurePeriodChooser(periodArray, this::onPeriodChosen);
    }

    /**
     * Method in charge to configure the Activity with intent data
     */
    private void configureViewWithIntent() {
        String clusterIdToDisplay = getIntent().getStringExtra(EXTRA_CLUSTER_ID_TO_DISPLAY);
        if (!TextUtils.isEmpty(clusterIdToDisplay)) {
            // Display cluster detail dialog if an cluster id extra was pass
            periodChooser.postDelayed(() -> showClusterDetailDialog(clusterIdToDisplay), 400);
        }
        if (getIntent().getSerializableExtra(EXTRA_GRAPH_INDEX_TO_DISPLAY) != null) {
            // Display period according to the graph principal action which open the Activity
            setPeriodToDisplayFunctionOfGraphIndex((Constants.ActionType) getIntent().getSerializableExtra(EXTRA_GRAPH_INDEX_TO_DISPLAY));
        }
    }

    /**
     * Trigger the refresh of Home Comparator data
     */
    private void triggerHomeComparatorUpdate() {
        // Display progress bar
        findViewById(R.id.hc_progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.hc_comparator_layout).setVisibility(View.GONE);
        findViewById(R.id.hc_error_view).setVisibility(View.GONE);
        // Launch Home Comparator retrieve
        hcConsumptionService.fetchHcData(false);
        // Reset retry counter
        retryCounterHomeApi.set(0);
        retryCounterClusterApi.set(0);
    }

    /**
     * Set period chooser position according to the principal graph action which open the Activity
     */
    private void setPeriodToDisplayFunctionOfGraphIndex(Constants.ActionType graphIndex) {
        if (periodChooser != null) {
            periodChooser.setSelectedPosition(HousingComparatorUtils.getPeriodToDisplayFunctionOfGraphIndex(graphIndex));
        }
    }

    /**
     * Render the Home Comparator info function of success of the response
     *
     * @param optionalSuccessAndHcResultTextPair boolean indicating success and the user consumption by cluster
     */
    private void renderConsumptionByPeriod(Pair<Boolean, UserConsumptionByCluster> optionalSuccessAndHcResultTextPair) {
        // Null, unsuccessful or empty results all count as failures. The progress layout stays
        // visible between retries, and the error view is added on top only once the retries are
        // used up.
        if (optionalSuccessAndHcResultTextPair == null || optionalSuccessAndHcResultTextPair.first == null || !optionalSuccessAndHcResultTextPair.first || optionalSuccessAndHcResultTextPair.second == null) {
            if (retryCounterHomeApi.incrementAndGet() <= NUMBER_RETRY_ALLOWED) {
                // in case of error retry to call api host
                hcConsumptionService.fetchHcData(true);
            } else {
                // Display error layout
                findViewById(R.id.hc_error_view).setVisibility(View.VISIBLE);
            }
        } else {
            // Reset retry counter
            retryCounterHomeApi.set(0);
            // hide progress bar
            findViewById(R.id.hc_progress_layout).setVisibility(View.GONE);

            // Refresh and display consumption view
            findViewById(R.id.hc_comparator_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.hc_error_view).setVisibility(View.GONE);
            // update user consumption and refresh period chooser
            userConsumptionByCluster = optionalSuccessAndHcResultTextPair.second;
            // Refreshing the chooser is expected to trigger onPeriodChosen again, so the period
            // views are rebuilt from the new data.
            periodChooser.refresh();
        }
    }


    /**
     * Method in charge to Handle 'period chosen' event, and handle error in case of consumption not available for the period chosen
     *
     * @param periodChosenPosition postion concern the period chosen
     */
    private void onPeriodChosen(int periodChosenPosition) {
        UserConsumptionByCluster.PeriodConsumption optPeriodConsumption =
                HousingComparatorUtils.getPeriodConsumption(userConsumptionByCluster, periodChosenPosition);
        // A period has data only when its consumption exists and its error text is empty.
        boolean isDataAvailableForPeriod = optPeriodConsumption != null && TextUtils.isEmpty(optPeriodConsumption.error);
        if (isDataAvailableForPeriod) {
            updateHomeClusterComparatorText(optPeriodConsumption);
            updateConsumptionViews(optPeriodConsumption);
        }
        updatePeriodChosenContentView(isDataAvailableForPeriod);
    }

    private void updatePeriodChosenContentView(boolean isDataAvailableForPeriod) {
        if (isDataAvailableForPeriod) {
            // show details data
            findViewById(R.id.hc_detail_period_group).setVisibility(View.VISIBLE);
            findViewById(R.id.hc_no_data_layout).setVisibility(View.GONE);
        } else {
            // show no data message and hide details data
            findViewById(R.id.hc_no_data_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.hc_detail_period_group).setVisibility(View.GONE);
            // The percentage groups are hidden here because updateHomeClusterComparatorText is
            // skipped when there is no data.
            findViewById(R.id.hc_percentage_text_group).setVisibility(View.GONE);
            findViewById(R.id.hc_percentage_equals_text_group).setVisibility(View.GONE);
        }
        eSoftLinkToolbar.updateActionMenuItemVisibility(isDataAvailableForPeriod);
    }

    /**
     * Method in charge to update the UI about user consumption and cluster consumption
     * according to the period When periodChooser choose a period
     */
    private void updateConsumptionViews(UserConsumptionByCluster.PeriodConsumption optPeriodConsumption) {
        // Update consumption views
        HcConsumptionView userConsumptionView = findViewById(R.id.hc_user_consumption);
        userConsumptionView.configure(getString(R.string.housing_comparator_house_conso_title),
                optPeriodConsumption.userConsumption, R.drawable.ic_hc_my_conso);
        userConsumptionView.configureSubValue(optPeriodConsumption.userConsumptionSurface);

        HcConsumptionView clusterConsumptionView = findViewById(R.id.hc_cluster_consumption);
        clusterConsumptionView.configure(getString(R.string.housing_comparator_cluster_conso_title),
                optPeriodConsumption.clusterConsumption, R.drawable.ic_hc_cluster_conso);
        clusterConsumptionView.configureSubValue(optPeriodConsumption.clusterConsumptionSurface);

        // Update cluster number of house
        TextView clusterNbHouseView = findViewById(R.id.hc_cluster_nb_house);
        clusterNbHouseView.setText(Html.fromHtml(getString(R.string.housing_comparator_nb_house)));
        clusterNbHouseView.setOnClickListener(v -> showClusterDetailDialog(optPeriodConsumption.cluster));
    }

    /**
     * Method in charge to update the UI about the comparison at the top of the view
     * according to the period chosen
     */
    private void updateHomeClusterComparatorText(UserConsumptionByCluster.PeriodConsumption optPeriodConsumption) {
        Group percentageTextGroup = findViewById(R.id.hc_percentage_text_group);
        Group percentageEqualsTextGroup = findViewById(R.id.hc_percentage_equals_text_group);

        int percentage = getPercentageWithCluster(optPeriodConsumption);

        // Zero means the same consumption as the cluster. A positive value means the user consumes
        // more and is shown in the accent color with the "plus" text; a negative value uses green
        // and the "minus" text. Only the absolute value is shown, so -12 appears as "12%".
        if (percentage == 0) {
            // The comparison is 0, so display the 'equals text'
            percentageTextGroup.setVisibility(View.GONE);
            percentageEqualsTextGroup.setVisibility(View.VISIBLE);
        } else {
            // display the 'percentage text'
            percentageTextGroup.setVisibility(View.VISIBLE);
            percentageEqualsTextGroup.setVisibility(View.GONE);

            ((TextView) findViewById(R.id.hc_comparator_text_p1)).setText(R.string.housing_comparator_consumption_p1);
            TextView percentText = findViewById(R.id.hc_comparator_text_percent);
            TextView p2Text = findViewById(R.id.hc_comparator_text_p2);

            int textColor = getResources().getColor(R.color.dark_grass_green);
            String text = getString(R.string.housing_comparator_consumption_minus_p2);

            if (percentage > 0) {
                textColor = getResources().getColor(R.color.accent_color);
                text = getString(R.string.housing_comparator_consumption_plus_p2);
            }

            percentText.setText(MessageFormat.format("{0}%", Math.abs(percentage)));
            p2Text.setText(getConsumptionText(text, textColor));

            // set color
            percentText.setTextColor(textColor);
        }
    }

    /**
     * Return the percentage of the consumption between user consumption and cluster consumption
     */
    private int getPercentageWithCluster(UserConsumptionByCluster.PeriodConsumption optPeriodConsumption) {
        return HousingComparatorUtils.getPercentage(optPeriodConsumption.userConsumption, optPeriodConsumption.clusterConsumption);
    }

    /**
     * Format the text P2 before be display
     *
     * @param text      P2 text
     * @param textColor P2 color
     * @return P2 final text
     */
    private Spannable getConsumptionText(String text, int textColor) {
        text = text + " " + getString(R.string.housing_comparator_consumption_end_p2);
        Spannable word = new SpannableString(text);
        // The color and bold spans cover only the leading text, ending before the separating space
        // and the end part. For example, with "plus" of 4 characters, a space, and an end part of
        // 10 characters, the total is 15 and the span is 15 - 10 - 1 = 4 characters.
        word.setSpan(new ForegroundColorSpan(textColor), 0, text.length() - getString(R.string.housing_comparator_consumption_end_p2).length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        word.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length() - getString(R.string.housing_comparator_consumption_end_p2).length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    /**
     * Method in charge to show Cluster detail dialog
     */
    private void showClusterDetailDialog(String clusterId) {
        AnalyticsUtil.sendEvent("Comparateur_de_foyer/popup_info", "Comparateur_foyer");

        // Reset retry counter
        retryCounterClusterApi.set(0);

        // update target cluster id
        expectedClusterIdToDisplay = clusterId;

        // show popup
        ClusterDetail detailsFromCacheIfExist = hcConsumptionService.getOrLoadClusterDetail(clusterId);
        // display cluster detail information on popup
        showOrUpdateClusterDetailPopup(false, detailsFromCacheIfExist);
    }

    /**
     * Method called when cluster details is returned from webservice
     */
    private void onClusterDetailLoaded(Pair<String, ClusterDetail> optionalSuccessAndClusterDetailPair) {
        // A null detail means the load failed; it is retried with the id carried in the reply.
        // Once the retries run out, the error only appears if the popup is already showing.
        if (optionalSuccessAndClusterDetailPair.second == null) {
            // retry to call api host
            if (retryCounterClusterApi.incrementAndGet() <= NUMBER_RETRY_ALLOWED) {
                // retry call WS
                hcConsumptionService.fetchHcClusterDetail(optionalSuccessAndClusterDetailPair.first, true);
            } else {
                // popup error
                showOrUpdateClusterDetailPopup(true, null);
            }
        } else {
            // Reset retry counter
            retryCounterClusterApi.set(0);
            // popup displayed for the same cluster requested
            boolean doUpdateCluster = clusterDetailDialog != null && clusterDetailDialog.isShowing() && expectedClusterIdToDisplay.equalsIgnoreCase(optionalSuccessAndClusterDetailPair.first);

            if (doUpdateCluster) {
                // display cluster detail information on popup
                showOrUpdateClusterDetailPopup(false, optionalSuccessAndClusterDetailPair.second);
            }
        }
    }

    /**
     * Method in charge to display error in popup or update popup content
     *
     * @param isErrorDetected true if an error was detected
     * @param clusterDetail   cluster details
     */
    private void showOrUpdateClusterDetailPopup(boolean isErrorDetected, ClusterDetail clusterDetail) {
        if (clusterDetailDialog != null && clusterDetailDialog.isShowing()) {
            // update dialog content or display error
            ClusterDetailDialogUtils.updateDialogContent(clusterDetailDialog, this,
                    isErrorDetected, clusterDetail,
                    view -> showClimaticAreaDialog());
        } else {
            // A new popup is only created for real content; an error when no popup is open is not
            // shown at all.
            if (!isErrorDetected) {
                // first time popup display : create popup
                clusterDetailDialog = ClusterDetailDialogUtils.configureClusterDetailDialog(this,
                        isErrorDetected, clusterDetail,
                        view -> showClimaticAreaDialog());
                // show popup on screen
                showClusterDetailDialogOnScreen();
            }
        }
    }

    /**
     * Method in charge to show cluster detail popup on screen
     */
    private void showClusterDetailDialogOnScreen() {
        showHclDialogOnScreen(clusterDetailDialog);
    }

    /**
     * Method in charge to show Climatic area details dialog
     */
    private void showClimaticAreaDialog() {
        // first hide cluster detail dialog
        if (clusterDetailDialog != null) {
            // The popup is hidden rather than dismissed, and it is passed to the climatic-area
            // dialog, presumably so it can be shown again.
            clusterDetailDialog.hide();
        }
        // create dialog
        clusterClimaticAreaDialog = ClusterDetailDialogUtils.configureClimaticAreaMapDialog(this, clusterDetailDialog);
        // init dialog animation
        if (clusterClimaticAreaDialog != null && clusterClimaticAreaDialog.getWindow() != null
                && clusterClimaticAreaDialog.getWindow().getAttributes() != null) {
            clusterClimaticAreaDialog.getWindow().getAttributes().windowAnimations = R.style.DialogRotateAnimationTheme;
        }
        // show on screen
        showHclDialogOnScreen(clusterClimaticAreaDialog);
    }


    private void showHclDialogOnScreen(Dialog dialog) {
        if (dialog != null && !isFinishing()) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            if (dialog.getWindow() != null) {
                // Dialogs take up 95% of the screen width and 85% of its height; for example,
                // 1080x1920 gives 1026x1632.
                dialog.getWindow().setLayout((int) (width * 0.95), (int) (height * 0.85));
            }
            // Show failures, such as a window that has gone away, are logged rather than allowed
            // to crash the app.
            try {
                dialog.show();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }
}
