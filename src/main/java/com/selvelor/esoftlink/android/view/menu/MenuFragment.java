/*
 * Builds the home menu screen from two grids, a tools grid and an information grid, which are
 * filled inside the callback given to prepareViews once the fragment is still attached. Both grids
 * use two columns, where "full-width" tiles span both. Two activity-scoped view models feed the
 * tiles: expert-mode status toggles the production-tools tile, and full-day consumption results
 * update the reference-consumption tile. The max-power tile loads its value through
 * EslWebServiceTask and falls back to a default text. Badges are shown from preference flags when
 * the tiles are built and hidden again in onResume and setUserVisibleHint once the matching
 * "shown" flag is set.
 */
package com.selvelor.esoftlink.android.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.ApiStatus;
import com.selvelor.esoftlink.android.data.max_power.MaxPower;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.common.ESoftLinkFragment;
import com.selvelor.esoftlink.android.view.consumption.ConsumptionService;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeService;
import com.selvelor.esoftlink.android.view.expert_mode.ProductionToolsActivity;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionChangesGraphActivity;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionObjectiveGraphActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoExportMode;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoProfile;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoRedirectItem;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoRefConsumption;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuToolItem;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsAdviceActivity;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;

public class MenuFragment extends ESoftLinkFragment {

    /**
     * Full-width tiles use a column span of 2 starting at column 0, so this value and those spans
     * must change together.
     */
    private static final int NUMBER_COLUMN_FOR_MENU_GRID = 2;

    private MenuToolItem menuAlert;
    private MenuToolItem menuPowerMax;
    private MenuToolItem menuHomeComparator;
    private MenuInfoRefConsumption menuInfoRefConsumption;
    private MenuInfoExportMode menuInfoExportMode;
    /**
     * Created only when the user has CO2 access, so it can stay null; the expert-mode observer
     * checks for that.
     */
    private MenuToolItem menuProductionTools;
    private ExpertModeService expertModeService;
    private ScrollView menuScrollView;

    //region [Instance methods] ---------------------------------------------------------------------------------------------

    public static MenuFragment newInstance(String label) {
        MenuFragment fragment = new MenuFragment();

        // The label is stored under the key "label".
        Bundle args = new Bundle();
        args.putString("label", label);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region [Fragment methods] ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the view model to the activity means this fragment shares one ExpertModeService
        // instance with everything else in the same activity that asks for it.
        expertModeService = new ViewModelProvider(requireActivity()).get(ExpertModeService.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuScrollView = view.findViewById(R.id.menu_scroll_view);

        prepareViews(() -> runOnUiThread(() -> {
            // The callback can run after the fragment has been detached or its view destroyed, so
            // the guard stops the tiles from being built on a dead view.
            if (!isAdded() || getView() == null) {
                return;
            }

            configureMenuItemTools(view);
            configureMenuInformation(view);
            // The loading placeholder is hidden only after both grids have been filled.
            view.findViewById(R.id.menu_loading_grid).setVisibility(View.GONE);
        }));

        if (!isAdded() || getView() == null) {
            return;
        }

        // Changes that arrive before the tiles exist, or for users without CO2 access, are
        // ignored. Until the first change, the tile's visibility comes from the preference read in
        // configureMenuItemTools.
        expertModeService.observeExpertModeStatusMutableLiveData().observe(getViewLifecycleOwner(), isExpertModeOn -> {
            if (isExpertModeOn != null && menuProductionTools != null) {
                menuProductionTools.setVisibility(isExpertModeOn ? View.VISIBLE : View.GONE);
            }
        });

        // The instance is looked up under the class name as its key, so only lookups using that
        // same key share it.
        new ViewModelProvider(requireActivity())
                .get(ConsumptionService.class.getName(), ConsumptionService.class)
                .observeFullDayConsumptionLiveData()
                .observe(getViewLifecycleOwner(), consumptionResult -> {
                    if (consumptionResult != null) {
                        // A non-null result is still checked for connectivity inside
                        // updateConsumptionValues.
                        updateConsumptionValues(consumptionResult);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference flags may have been set on another screen, so badges are re-checked each
        // time the fragment resumes.
        hideHomeComparatorBadgeIfShown();
        hideAlertBadgeIfShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // If the fragment is not visible, nothing happens. Becoming visible to the user refreshes
        // the max-power tile and hides any badges already marked as shown. Being hidden from the
        // user while still visible re-evaluates the expert-mode badge.
        if (!isVisible()) {
            return;
        } else if (isVisibleToUser) {
            if (menuPowerMax != null) {
                menuPowerMax.refresh();
            }
            hideHomeComparatorBadgeIfShown();
            hideAlertBadgeIfShown();
        } else {
            updateMenuInfoExpertModeBadge();
        }
    }

    public void scrollToExpertModeTile() {
        if (menuScrollView != null) {
            // FOCUS_DOWN jumps to the end of the scroll content.
            menuScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    public void scrollToHomeComparatorTile() {
        if (menuScrollView != null) {
            menuScrollView.fullScroll(View.FOCUS_UP);
        }
    }

    //endregion

    //region [Private methods] ---------------------------------------------------------------------------------------------

    private void configureMenuItemTools(View view) {
        GridLayout gridLayout = view.findViewById(R.id.menu_tools_grid_layout);

        runOnUiThread(() -> {
            gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            gridLayout.setColumnCount(NUMBER_COLUMN_FOR_MENU_GRID);
        });

        // The managed-alerts screen opens with no section expanded.
        menuAlert = addToolItem(gridLayout, getString(R.string.menu_tool_item_alert), R.drawable.ic_gestion_alert, false, v -> Router.gotoManagerAlerts(getActivity(), getChildFragmentManager(), ManageAlertFragment.EXTRA_EXPAND_NONE));
        // Like the other gated tiles, a click checks whether the trial has ended at click time, so
        // the same tile either opens the trial dialog or launches the comparator.
        menuHomeComparator = addToolItem(gridLayout, getString(R.string.menu_tool_item_home_comparator), R.drawable.ic_socket, false, v -> {
            if (getActivity() != null) {
                if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                    TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.HOME_COMPARATOR, true);
                } else {
                    ((HomeActivity) getActivity()).launchHousingComparator(false, Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY, null);
                }
            }
        });

        // This tile is not kept in a field because nothing updates it later.
        addToolItem(gridLayout, getString(R.string.menu_tool_item_ref_consumption), R.drawable.ic_calendar, false, v -> {
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.DEFAULT, true);
            } else {
                Intent intent = new Intent(getActivity(), ConsumptionChangesGraphActivity.class);
                intent.putExtra("ACTIVITY_TITLE", getString(R.string.consumption_changes_act_title));
                startActivity(intent);
            }
        });


        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            menuProductionTools = addToolItem(gridLayout, getString(R.string.menu_tool_item_electricity_production), R.drawable.ic_electricity_production, false, v -> {
                if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                    TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.CO2, true);
                } else {
                    Intent intent = new Intent(getActivity(), ProductionToolsActivity.class);
                    startActivity(intent);
                }
            });

            // INVISIBLE keeps the tile's grid cell reserved. When the observer sets GONE, the cell
            // collapses instead.
            if (!PreferencesUtils.getInstance().isUserExpertModeOn(getContext())) {
                menuProductionTools.setVisibility(View.INVISIBLE);
            }
        }

        // The max-power tile is added after the half-width tools and spans both columns.
        configurePowerMaxMenu(gridLayout);

        // Badges appear only while the matching "shown" flag is false.
        // hideHomeComparatorBadgeIfShown and hideAlertBadgeIfShown use the inverse conditions.
        if (menuHomeComparator != null && !PreferencesUtils.getInstance().hasShownHomeComparatorBadge(getContext())) {
            menuHomeComparator.showBadge();
        }

        if (menuAlert != null && PreferencesUtils.getInstance().hasUserAccessToCO2(getContext()) && !PreferencesUtils.getInstance().hasShownCo2AlertBadge(getContext())) {
            menuAlert.showBadge();
        }
    }

    private void configurePowerMaxMenu(GridLayout gridLayout) {
        runOnUiThread(() -> {
            // This default text is also what updateMaxPowerValue falls back to when the request
            // fails.
            String mPowerMaxText = getString(R.string.power_max_menu_title, getString(R.string.power_max_menu_default_value));

            menuPowerMax = addToolItem(gridLayout, mPowerMaxText, R.drawable.ic_menu_power, true, v -> {
                if (getActivity() != null) {
                    ((HomeActivity) getActivity()).displayPowerFragmentWithAction(Constants.ActionType.POWER_WIDGET_GRAPH_MAX_POWER_MONTH);
                }
            });

            if (menuPowerMax != null) {
                // The request runs inside EslWebServiceTask. The context is read only when the
                // task runs, and the update is skipped if the fragment has lost its context by
                // then.
                menuPowerMax.setMenuUpdater((powerMax, mContainer) -> EslWebServiceTask.execute(() -> {
                    Context context = getContext();

                    if (context != null) {
                        updateMaxPowerValue(context, powerMax, mPowerMaxText, new SubscriptionWebServiceClientAdapter(context).getMaxPowerForYear());
                    }
                }));
                // refresh is also called whenever the page becomes visible again in
                // setUserVisibleHint.
                menuPowerMax.refresh();
            }
        });
    }

    /**
     * Returns null, and adds nothing, when the fragment has no context. Callers that keep the
     * result in a field check for null before using it.
     */
    private MenuToolItem addToolItem(GridLayout mGridLayout, String label, int iconRes, boolean fillWidth, View.OnClickListener listener) {
        Context context = getContext();
        if (context != null) {
            MenuToolItem tool = new MenuToolItem(context);

            tool.configure(label, iconRes);
            tool.setOnClickListener(listener);

            GridLayout.LayoutParams params;

            if (fillWidth) {
                params = new GridLayout.LayoutParams();
                // A full-width tile spans columns 0 and 1 and gets an undefined row with weight 1,
                // so it takes a row of its own.
                params.columnSpec = GridLayout.spec(0, 2);
                // undefined row start, weighted row
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);

                params.setGravity(Gravity.FILL_HORIZONTAL);
            } else {
                // Half-width tiles get undefined row and column positions with weight 1 each, so
                // two neighbours share a row's extra space equally.
                params = new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED, 1f),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f)
                );
            }

            // The lambda needs an effectively final variable, and params is assigned on two
            // branches.
            GridLayout.LayoutParams finalParams = params;
            runOnUiThread(() -> mGridLayout.addView(tool, finalParams));

            return tool;
        }

        return null;
    }

    private void configureMenuInformation(View view) {
        // The activity is cast to HomeActivity, so this fragment must be hosted there. The items
        // are added in this order: profile (full width), reference consumption (full width), two
        // half-width redirect tiles side by side, then expert mode (full width).
        if (getActivity() != null) {
            HomeActivity activity = (HomeActivity) getActivity();
            GridLayout layout = view.findViewById(R.id.menu_information_grid_layout);

            runOnUiThread(() -> {
                layout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                layout.setColumnCount(NUMBER_COLUMN_FOR_MENU_GRID);
            });

            // Profile info
            addInformationItem(layout, new MenuInfoProfile(activity), true);

            // Redirection to ConsumptionObjectiveGraphActivity
            menuInfoRefConsumption = new MenuInfoRefConsumption(activity);

            menuInfoRefConsumption.setOnClickListener(v -> {
                if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                    TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.DEFAULT, true);
                } else {
                    Intent intent = new Intent(getActivity(), ConsumptionObjectiveGraphActivity.class);
                    intent.putExtra("ACTIVITY_TITLE", getString(R.string.consumption_objective_act_title));
                    startActivity(intent);
                }
            });

            addInformationItem(layout, menuInfoRefConsumption, true);

            // Redirection to SettingsAdviceActivity
            MenuInfoRedirectItem redirectInfoConfigAdvice = new MenuInfoRedirectItem(activity);
            redirectInfoConfigAdvice.configure(R.string.tips_title, R.string.tips_text);
            redirectInfoConfigAdvice.setOnClickListener(v -> startActivity(new Intent(getActivity(), SettingsAdviceActivity.class)));

            addInformationItem(layout, redirectInfoConfigAdvice, false);

            // Redirection to SettingsActivity
            MenuInfoRedirectItem redirectInfoConfig = new MenuInfoRedirectItem(activity);
            redirectInfoConfig.configure(R.string.configuration, R.string.configuration_text);
            redirectInfoConfig.setOnClickListener(v ->
                    startActivity(new Intent(getActivity(), SettingsActivity.class)));

            addInformationItem(layout, redirectInfoConfig, false);

            menuInfoExportMode = new MenuInfoExportMode(activity);
            // The tile receives both the live status stream and the stored preference as its
            // starting value.
            menuInfoExportMode.configure(expertModeService.observeExpertModeStatusMutableLiveData(), PreferencesUtils.getInstance().isUserExpertModeOn(getContext()));
            addInformationItem(layout, menuInfoExportMode, true);

            updateMenuInfoExpertModeBadge();
        }
    }

    private void updateMaxPowerValue(Context mContext, TextView mPowerMax, String defaultMPowerMaxText, ApiStatus<MaxPower> maxPower) {
        // The guard blocks calls that are missing any argument. The inner isAdded check is needed
        // because this is reached from the background task after the fragment may have been
        // removed.
        if (mContext != null && mPowerMax != null && defaultMPowerMaxText != null) {
            runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }

                // The formatted value is used only when the status code is a success and a body
                // exists. In every other case, including a null result, the default text is
                // restored.
                if (maxPower != null && Code.isSuccess(maxPower.apiStatusCode) && maxPower.successBody != null) {
                    mPowerMax.setText(Html.fromHtml(getString(R.string.power_max_menu_title, ConversionUtils.formatPowerWithUnit(mContext, maxPower.successBody.maxPower))));
                } else {
                    mPowerMax.setText(Html.fromHtml(defaultMPowerMaxText));
                }
            });
        }
    }

    private void updateMenuInfoExpertModeBadge() {
        // Does nothing before configureMenuInformation has created the tile. After that, the badge
        // follows the inverse of the "shown" flag.
        if (menuInfoExportMode != null) {
            if (!PreferencesUtils.getInstance().hasShownExpertModeBadge(getContext())) {
                menuInfoExportMode.showBadge();
            } else {
                menuInfoExportMode.hideBadge();
            }
        }
    }

    /**
     * Unlike addToolItem, this sets no row weight. Half-width items get a column weight of 1, and
     * nothing is added when there is no context.
     */
    private void addInformationItem(GridLayout mGridLayout, View tool, boolean fillWidth) {
        if (getContext() != null) {
            GridLayout.LayoutParams params;

            if (fillWidth) {
                params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(0, 2);

                params.setGravity(Gravity.FILL_HORIZONTAL);
            } else {
                params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            }

            GridLayout.LayoutParams finalParams = params;

            runOnUiThread(() -> mGridLayout.addView(tool, finalParams));
        }
    }

    private void updateConsumptionValues(ConsumptionService.ConsumptionResult consumptionResult) {
        Activity activity = getActivity();
        // The result can arrive while the activity is finishing, and both toasts and tile updates
        // need a live activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // With no internet connection, an error toast is shown and the tile keeps its previous
        // content.
        if (consumptionResult == null || !consumptionResult.hasInternet) {
            ErrorUtils.showErrorToast(activity, R.string.no_network_error);
            return;
        }

        if (menuInfoRefConsumption != null) {
            // A query that succeeded but returned no consumption data is handled the same way as a
            // failed query and shows the no-data message.
            if (consumptionResult.hasQuerySucceeded && consumptionResult.userConsumption != null) {
                menuInfoRefConsumption.updateReferenceView(consumptionResult.userConsumption);
            } else {
                menuInfoRefConsumption.setNoDataLoadingMessage();
            }

            // When the trial has ended, the tile is blurred whichever of the two branches above
            // ran.
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                menuInfoRefConsumption.blur();
            }
        }
    }

    private void hideHomeComparatorBadgeIfShown() {
        if (menuHomeComparator != null && PreferencesUtils.getInstance().hasShownHomeComparatorBadge(getContext())) {
            menuHomeComparator.hideBadge();
        }
    }

    private void hideAlertBadgeIfShown() {
        // The alert badge is hidden when the user lacks CO2 access, or once the CO2 alert badge
        // has been marked as shown.
        if (menuAlert != null && (!PreferencesUtils.getInstance().hasUserAccessToCO2(getContext()) || PreferencesUtils.getInstance().hasShownCo2AlertBadge(getContext()))) {
            menuAlert.hideBadge();
        }
    }

    // endregion

}
