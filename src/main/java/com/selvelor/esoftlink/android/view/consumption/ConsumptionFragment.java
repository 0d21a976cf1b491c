/*
 * Shows the user's electricity consumption for a selectable period (day, week, month or year),
 * with price, a reference comparison, a CO2 widget and a status panel. Once the layout is
 * inflated, onViewCreated gets a ConsumptionService at activity scope, wires the views and
 * observes its consumption results. Each accepted result goes to updateLinkyView, which refreshes
 * the text, gauge, status panel and CO2 widget. The period arrows, onResume and onPause drive the
 * service through queryForPeriod and stopQuerying. The displayed total, the last period start and
 * previousConsumption are shared across methods so that later samples of the same period animate
 * upward through the Yoom animator instead of being redrawn, which is why resetPreviousState must
 * run before a new period is queried.
 */
package com.selvelor.esoftlink.android.view.consumption;

import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.MaskFilterSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.UserConsumption;
import com.selvelor.esoftlink.android.harmony.view.HarmonyStatusFragment;
import com.selvelor.esoftlink.android.harmony.widget.IndicatorLevelStatus;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.animation.YoomAnimatorItem;
import com.selvelor.esoftlink.android.view.consumption.widget.CO2EmissionView;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionObjectiveGraphActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.DateTime;

public class ConsumptionFragment extends HarmonyStatusFragment implements YoomAnimatorItem.YoomAnimatorListener{

    /**
     * Factory with no arguments; nothing in this class reads an arguments bundle, so all state
     * comes from the shared ConsumptionService and preferences.
     */
    public static ConsumptionFragment newInstance(){
        ConsumptionFragment consumptionFragment = new ConsumptionFragment();
        return consumptionFragment;
    }

    /**
     * Value currently shown in the consumption text, or -1 when nothing has been shown for the
     * current period yet; updateLinkyView uses the -1 to choose between drawing the total directly
     * and animating increments.
     */
    private float displayedPeriodConsumption = -1;
    /**
     * Start of the period whose total is displayed; a sample with a different start is treated as
     * a new period and drawn without animation.
     */
    private DateTime previousStartPeriod = null;

    // Animation
    private float yoomPound = 1F;
    /**
     * Scales the total-to-reference ratio into the gauge fill level, so a total equal to the
     * reference fills it to 0.8.
     */
    private static final float RATIO_REFERENCE_PRICE = 0.8F;
    private static final int TEXT_SIZE = 80;

    /**
     * Last total seen as an integer, or -1 before any sample; manageYoomDisplay animates the
     * positive difference from it, and killAndRestartConsumptionThread redisplays it while a new
     * query runs.
     */
    private int previousConsumption = -1;
    private ConsumptionService consumptionService;
    /**
     * Index into consPeriods, kept between 0 and consPeriods.length - 1 by the bounds checks in
     * the arrow listeners.
     */
    private int selectedItemPosition = 0;
    private IndicatorLevelStatus levelView;

    private StatusInfoFragment statusInfoFragment;
    private TextView infoFAQ;
    private TextView priceTV;
    private AppCompatImageView alertCutoff;
    private TextView dayProfileTxt;
    private TextView consumptionTV;
    private TextView refTV;
    private ConstraintLayout consumptionContainerLayout;

    // Shapes
    private AppCompatImageView shapeLeft;
    private AppCompatImageView shapeRight;

    // Ref View
    private ViewGroup consRefBlock;

    // CO2 emission
    private CO2EmissionView co2EmissionView;

    //Signal price choice for linky
    private View signalPriceChoiceContainer;

    // Badge
    private BadgeView co2CloudbadgeView;
    /**
     * Last successful sample, kept so the price switch, price-choice visibility and status panel
     * can be redrawn without waiting for a new result.
     */
    private UserConsumption currentUserConsumptionDisplayed;

    // Animation Yoom
    private AppCompatImageView linkyTransparent;

    // Values related
    private boolean showLevelReference = false;
    /**
     * Copied from the latest sample in updateLinkyView; it decides which branch
     * updateValueOfReferenceView takes.
     */
    private boolean isConnected;
    /**
     * Colors for tinting the period arrows: gray marks an arrow with no further period in that
     * direction, brownish grey an active one.
     */
    private int gray;
    private int brownishGrey;

    private TextView referenceTV;
    /**
     * Period keys sent to the service and compared with each result's currentPeriod; order
     * matters, since the left arrow moves toward index 0 and the right arrow toward the last
     * entry.
     */
    private String[] consPeriods = new String[]{"sod", "sow", "som", "soy"};
    /**
     * Total and reference of the latest sample; getConsumptionState and
     * getReferenceGradientCoefficient read both, so they must be set before any gauge or status
     * update.
     */
    private float totalPeriodConsumption;
    private Float referenceConsumption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_consumption, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keyed by the class name and scoped to the activity, so every request with this key
        // inside that activity gets the same ConsumptionService, which outlives this fragment's
        // view.
        consumptionService = new ViewModelProvider(requireActivity()).get(ConsumptionService.class.getName(), ConsumptionService.class);
        prepareViews(() -> {
            initFields(view);
            RelativeLayout content = view.findViewById(R.id.yoom_container);
            runOnUiThread(() -> {
                // Guards against the fragment being detached or its view destroyed before this
                // deferred block runs, because observing with getViewLifecycleOwner needs a live
                // view.
                if (isAdded() && getView() != null) {

                    // Data sampling callback
                    consumptionService.observeUserConsumptionLiveData().observe(getViewLifecycleOwner(), result -> {
                        // Null results and results for a period other than the selected one are
                        // dropped, e.g. a late "sod" answer arriving after the user moved to
                        // "sow".
                        if (result != null && consPeriods[selectedItemPosition].equalsIgnoreCase(result.currentPeriod)) {
                            // Without network only a toast is shown and the current display is
                            // left untouched.
                            if (!result.hasInternet) {
                                ErrorUtils.showErrorToast(getActivity(), R.string.no_network_error);
                                return;
                            }
                            // currentUserConsumptionDisplayed is not cleared here, so when an
                            // earlier sample exists, updateStatusPanel rebuilds the panel from it
                            // with state NONE.
                            if (!result.hasQuerySucceeded || result.userConsumption == null) {
                                updateStatusPanel(StatusInfoFragment.PowerState.NONE);
                            } else {
                                currentUserConsumptionDisplayed = result.userConsumption;
                                updateLinkyView(currentUserConsumptionDisplayed);
                            }
                        }
                    });

                    // Registers the consumption container with the shared animator under
                    // CONSUMPTION, and onDestroyView removes the same id; both references are
                    // weak, so the animator does not keep this fragment or its view alive.
                    YoomAnimatorItem yoomAnimatorItem = new YoomAnimatorItem(new WeakReference<>(content), new WeakReference<>(this));
                    yoomAnimator.addContainer(yoomAnimatorItem, YoomAnimator.ContainerId.CONSUMPTION);

                    // The CO2 badge is created only for users with CO2 access who have not yet
                    // seen it; updateCo2EmissionWidget later shows it and setUserVisibleHint
                    // removes it.
                    if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext()) && !PreferencesUtils.getInstance().hasShownLinkyCo2Badge(getContext())) {
                        co2CloudbadgeView = new BadgeView(getContext(), co2EmissionView, consumptionContainerLayout, 2f, -0.3f);
                    }
                }
            });
        });
    }

    @Override
    public void onPause() {
        // Stops the service's querying while the fragment is paused; onResume restarts it for the
        // selected period.
        consumptionService.stopQuerying();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        yoomAnimator.unRegisterContainer(YoomAnimator.ContainerId.CONSUMPTION);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the previous-state sentinels first makes the first sample after resuming draw
        // its total directly instead of animating the gap since the pause.
        resetPreviousState();
        killAndRestartConsumptionThread();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Once both the CO2 tutorial and the badge are marked as shown, the badge is hidden when
        // the page leaves view, and the field is nulled so updateCo2EmissionWidget cannot show it
        // again.
        if (getContext() != null && !isVisibleToUser && co2CloudbadgeView != null && PreferencesUtils.getInstance().hasShownConsoCo2Tuto(getContext()) && PreferencesUtils.getInstance().hasShownLinkyCo2Badge(getContext())) {
            co2CloudbadgeView.hide();
            co2CloudbadgeView = null;
        }

        // Any exception from the tutorial helper is caught and ignored, so a visibility change
        // never propagates it.
        try {
            if (isAdded()) {
                TutorialUtils.showNotGreenTutorialWithChoicePopupIfVisible(getView(), getContext(), getChildFragmentManager(), TutorialActivity.TutorialType.CONSO_CO2, 1, isVisibleToUser);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds views and static styling right away, then defers listeners and view-state setup to
     * runOnUiThread; the deferred block checks isAdded because the fragment may be detached by the
     * time it runs.
     */
    protected void initFields(View view) {
        // First item
        view.findViewById(R.id.counter).refreshDrawableState();
        dayProfileTxt = view.findViewById(R.id.dayprofile);

        co2EmissionView = view.findViewById(R.id.widget_co2_emission);
        consumptionContainerLayout = view.findViewById(R.id.cons_img_layout);

        // See consumption reference
        refTV = view.findViewById(R.id.tv_cons_reference);
        // Underlined so the reference toggle reads as a link; displaySeeConsumptionReferenceOption
        // clears the paint flags while the reference is unavailable.
        refTV.setPaintFlags(refTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        refTV.setOnClickListener(v -> updateValueOfReferenceView());

        // See info FAQ
        infoFAQ = view.findViewById(R.id.tv_cons_info_faq);
        infoFAQ.setPaintFlags(infoFAQ.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        // Info
        view.findViewById(R.id.layout_cons_ref).setVisibility(View.GONE);

        // Layer
        consumptionTV = view.findViewById(R.id.consumption);
        priceTV = view.findViewById(R.id.price);
        // Without price access the consumption view is hidden and the field is pointed at priceTV,
        // so every later consumption update, animation steps included, writes into the price view;
        // updateLinkyView writes the price there only when access is granted, so the two texts
        // never compete.
        if (!PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            consumptionTV.setVisibility(View.INVISIBLE);
            consumptionTV = priceTV;
        }
        referenceTV = view.findViewById(R.id.tv_cons_ref_label);

        // Shape
        shapeLeft = view.findViewById(R.id.shape_left);
        shapeRight = view.findViewById(R.id.shape_right);

        // Alert
        alertCutoff = view.findViewById(R.id.alert_cutoff);

        gray = ResourcesCompat.getColor(getResources(), R.color.very_light_pink, null);
        brownishGrey = ResourcesCompat.getColor(getResources(), R.color.brownish_grey, null);

        // The first period ("sod") starts selected, so the left arrow starts dimmed, matching what
        // updatePeriodTitleView sets for that key.
        shapeLeft.setColorFilter(gray);
        consRefBlock = view.findViewById(R.id.layout_cons_ref);

        signalPriceChoiceContainer = view.findViewById(R.id.layout_signal_price_choice);

        // Init async
        this.runOnUiThread(() -> {
            if (isAdded()) {

                SwitchCompat signalPriceChoice = view.findViewById(R.id.switch_price_choice);
                // The switch reflects the stored preference; flipping it saves the choice and
                // redraws the last sample, so updateLinkyView picks the price or the basic price
                // at once.
                signalPriceChoice.setChecked(PreferencesUtils.getInstance().shouldShowSignalPriceChoiceForLinky(getContext()));
                signalPriceChoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    PreferencesUtils.getInstance().setSignalPriceChoiceForLinky(getContext(), isChecked);
                    if (currentUserConsumptionDisplayed != null) {
                        updateLinkyView(currentUserConsumptionDisplayed);
                    }
                });

                linkyTransparent = view.findViewById(R.id.mod_transparent);
                linkyTransparent.setOnClickListener(v -> updateValueOfReferenceView());

                infoFAQ.setOnClickListener(v -> {
                    Intent simpleViewIntent = new Intent(getActivity(),SettingsFaqActivity.class);
                    simpleViewIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{9});
                    simpleViewIntent.putExtra("DISPLAY_DISCONNECTED_ATOME_CATEGORY", true);
                    startActivity(simpleViewIntent);
                });

                // The reference toggles start disabled; updateLinkyView and
                // displaySeeConsumptionReferenceOption enable them once a sample with a reference
                // arrives.
                infoFAQ.setEnabled(true);
                refTV.setEnabled(false);
                linkyTransparent.setEnabled(false);


                levelView = view.findViewById(R.id.module_gradient_view);
                levelView.setStateFull();
                levelView.refreshDrawableState();
                view.refreshDrawableState();

                // The status panel is a child fragment found by id; it is looked up once here and
                // reused by updateStatusPanel and updateLinkyView.
                statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.status_panel_fragment);
                if (statusInfoFragment != null) {
                    statusInfoFragment.switchToConsumptionPanel();
                }

                // Attach listeners

                view.findViewById(R.id.shape_left).setOnClickListener(v -> {
                    // Both arrows run the same sequence: clear the previous state so the new
                    // period starts without animation, move the index, retitle, restart the query
                    // with the new key, and log the event. The bounds check comes first, so clicks
                    // at either end do nothing.
                    if (selectedItemPosition >= 1) {
                        resetPreviousState();
                        selectedItemPosition = selectedItemPosition - 1;
                        updatePeriodTitleView();
                        killAndRestartConsumptionThread();
                        sendTracker();
                    }
                });
                view.findViewById(R.id.shape_right).setOnClickListener(v -> {
                    if (selectedItemPosition < consPeriods.length - 1) {
                        resetPreviousState();
                        selectedItemPosition = selectedItemPosition + 1;
                        updatePeriodTitleView();
                        killAndRestartConsumptionThread();
                        sendTracker();
                    }
                });
            }
        });
    }

    /**
     * Maps the selected key to a title and tints the arrows, graying the one at the end it cannot
     * pass; at "soy", for example, the right arrow is gray and the left one brownish grey.
     */
    private void updatePeriodTitleView() {
        String currentPeriod = consPeriods[selectedItemPosition];
        switch (currentPeriod) {
            case "sod":
                dayProfileTxt.setText(R.string.day);
                shapeLeft.setColorFilter(gray);
                shapeRight.setColorFilter(brownishGrey);
                break;
            case "sow":
                dayProfileTxt.setText(R.string.week);
                shapeLeft.setColorFilter(brownishGrey);
                shapeRight.setColorFilter(brownishGrey);
                break;
            case "som":
                dayProfileTxt.setText(R.string.month);
                shapeLeft.setColorFilter(brownishGrey);
                shapeRight.setColorFilter(brownishGrey);
                break;
            case "soy":
                dayProfileTxt.setText(R.string.year);
                shapeLeft.setColorFilter(brownishGrey);
                shapeRight.setColorFilter(gray);
                break;
        }
        dayProfileTxt.refreshDrawableState();
    }

    // Manage UI

    private void updateValueOfReferenceView() {
        // Toggles reference mode. When connected, closing restores a full gauge and the panel is
        // refreshed from getCurrentPowerState. When disconnected, closing puts the gauge in the
        // none state and leaves the panel alone. In both cases opening shows the reference block
        // and colors the gauge through switchLinkyGradientStateView.
        this.showLevelReference = !showLevelReference;
        if (isConnected) {
            if (!this.showLevelReference) {
                refTV.setText(R.string.consumption_see_reference_label);

                consRefBlock.setVisibility(View.GONE);
                this.levelView.setStateFull();
            } else {
                consRefBlock.setVisibility(View.VISIBLE);
                refTV.setText(R.string.consumption_hide_reference_label);
                switchLinkyGradientStateView();
            }
            this.levelView.refreshDrawableState();
            this.updateStatusPanel(this.getCurrentPowerState());
        } else {
            if (!this.showLevelReference) {
                refTV.setText(R.string.consumption_see_reference_label);
                consRefBlock.setVisibility(View.GONE);
                this.levelView.setStateNone();
            } else {
                consRefBlock.setVisibility(View.VISIBLE);
                refTV.setText(R.string.consumption_hide_reference_label);
                switchLinkyGradientStateView();
            }
            this.levelView.refreshDrawableState();
        }
        // The price-choice switch is hidden while the reference is open, so its visibility is
        // recomputed from the new flag.
        updateSignalPriceChoiceLayoutVisibility();
        sendTracker();
    }

    /**
     * With display true the toggle is enabled and labelled for the current mode. With false it
     * becomes a disabled, non-underlined learning-in-progress label, and an open reference block
     * collapses to a full gauge while showLevelReference keeps its value.
     */
    private void displaySeeConsumptionReferenceOption(boolean display) {
        refTV.setVisibility(View.VISIBLE);

        if (display) {
            refTV.setEnabled(true);
            linkyTransparent.setEnabled(true);
            if (!showLevelReference) {
                refTV.setText(R.string.consumption_see_reference_label);
            } else {
                refTV.setText(R.string.consumption_hide_reference_label);
            }
            refTV.setPaintFlags(refTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            refTV.setEnabled(false);
            linkyTransparent.setEnabled(false);
            refTV.setText(R.string.consumption_reference_learning_in_progress);
            if (showLevelReference) {
                consRefBlock.setVisibility(View.GONE);
                this.levelView.setStateFull();
            }
            refTV.setPaintFlags(0);
            refTV.setTextColor(getResources().getColor(R.color.brownish_grey));
        }
    }

    /**
     * Picks one of three panel contents. With a vehicle type, CO2 access and both resources found,
     * the vehicle impact version is shown unless the reference is open. Without a vehicle type, a
     * missing or negative reference forces NONE. Otherwise the given state is used.
     */
    private void updateStatusPanel(StatusInfoFragment.PowerState state) {
        if (getContext() != null && currentUserConsumptionDisplayed != null) {
            statusInfoFragment.switchToConsumptionPanel();
            if (currentUserConsumptionDisplayed.getImpactVehicleType() != null && PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                // Resource names are built from the lowercased vehicle type, e.g. "CAR" gives
                // environmental_impact_consumption_status_vehicle_car and ic_env_impact_car;
                // getIdentifier returns 0 when no such resource exists, which falls back to the
                // plain state.
                String resIdKey = "environmental_impact_consumption_status_vehicle_".concat(currentUserConsumptionDisplayed.getImpactVehicleType().toLowerCase());
                String resIdHomeKey = "ic_env_impact_".concat(currentUserConsumptionDisplayed.getImpactVehicleType().toLowerCase());
                int resIdObjective = getResources().getIdentifier(resIdKey, "string", getContext().getPackageName());
                int resIdVehicle = getResources().getIdentifier(resIdHomeKey, "drawable", getContext().getPackageName());
                if (showLevelReference || resIdObjective == 0 || resIdVehicle == 0) {
                    statusInfoFragment.setConsumptionLevelInfo(state);
                } else {
                    statusInfoFragment.setConsumptionLevelInfo(getCurrentStatusPeriod(), resIdObjective, resIdVehicle, currentUserConsumptionDisplayed.getImpactVehicleKm(), state);
                }
            } else if (currentUserConsumptionDisplayed.getReference() == null || currentUserConsumptionDisplayed.getReference() < 0) {
                statusInfoFragment.setConsumptionLevelInfo(StatusInfoFragment.PowerState.NONE);
            } else {
                statusInfoFragment.setConsumptionLevelInfo(state);
            }
            // After the trial ends, the panel content is blurred rather than hidden.
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                statusInfoFragment.blur();
            }
        } else {
            // Without a context or a sample, the panel is reset to NONE if it has been found.
            if (statusInfoFragment != null) {
                statusInfoFragment.setConsumptionLevelInfo(StatusInfoFragment.PowerState.NONE);
            }
        }
    }

    /**
     * Applies one sample: it updates the fields the state helpers read, then the price, the
     * consumption text and the reference text, and finally the connected or disconnected layout.
     */
    private void updateLinkyView(UserConsumption consumption) {
        totalPeriodConsumption = consumption.getTotal();
        referenceConsumption = consumption.getReference();
        Float price = consumption.getPrice();
        Float basicPrice = consumption.getBasicPrice();
        isConnected = consumption.getConnected();

        // When the price-choice preference is off and a basic price exists, the basic price
        // replaces the price shown.
        boolean isHPHCForPrice = PreferencesUtils.getInstance().shouldShowSignalPriceChoiceForLinky(getContext());
        if (!isHPHCForPrice && basicPrice != null) {
            price = basicPrice;
        }

        updateSignalPriceChoiceLayoutVisibility();

        HomeActivity ctx = (HomeActivity) getActivity();
        // Returns before touching views if the host activity is gone; the fields above are already
        // updated, so the next redraw uses them.
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;

        // For the period already shown, a total below the displayed value is ignored so the
        // counter does not step back, while an equal or higher one goes to manageYoomDisplay,
        // which animates only a rise. A new period, or the first sample after a reset, sets all
        // three tracking values and writes the total directly.
        if (displayedPeriodConsumption != -1 && consumption.getStartPeriod() != null && consumption.getStartPeriod().equals(previousStartPeriod)) {
            if (totalPeriodConsumption < displayedPeriodConsumption) {
                //skip display Consumption
            } else {
                manageYoomDisplay((int) consumption.getTotal());
            }
        } else {
            displayedPeriodConsumption = totalPeriodConsumption;
            previousStartPeriod = consumption.getStartPeriod();
            previousConsumption = (int) consumption.getTotal();
            consumptionTV.setText(ConversionUtils.formatConsumptionToStringWithLimit(getContext(), displayedPeriodConsumption));
        }

        if (price != null && PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            // Two decimals with French number formatting and the euro sign, e.g. 12.5 becomes
            // "12,50 €".
            String priceTxt = String.format(Locale.FRANCE, "%.2f \u20ac", price);
            priceTV.setText(priceTxt);
        }

        // Without a reference the method stops here, so the reference label, gauge, status panel
        // and CO2 widget keep what the previous sample set.
        if (referenceConsumption == null) return;
        DateTime now = new DateTime();
        // A zero or negative reference is shown as 0, and the label is given the next hour
        // (current hour plus one) along with the formatted reference.
        String referenceStr = ConversionUtils.formatConsumptionToStringWithLimit(getContext(), referenceConsumption <= 0 ? (float) 0 : referenceConsumption);
        String referenceFullStr = getContext().getString(R.string.consumption_reference_label, now.getHourOfDay() + 1, referenceStr);

        Spannable sb = new SpannableString(referenceFullStr);
        // The bold span, and the blur added after the trial ends, cover the first occurrence of
        // the formatted number inside the full label.
        int referenceNumberStartingIndex = referenceFullStr.indexOf(referenceStr);
        int referenceNumberEndingIndex = referenceNumberStartingIndex + referenceStr.length();
        CustomTypefaceSpan kWhBoldSpan = new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred());
        sb.setSpan(kWhBoldSpan, referenceNumberStartingIndex, referenceNumberEndingIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(30, BlurMaskFilter.Blur.NORMAL);
            MaskFilterSpan filter = new MaskFilterSpan(blurMaskFilter);
            sb.setSpan(filter, referenceFullStr.indexOf(referenceStr), referenceFullStr.indexOf(referenceStr) + referenceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        referenceTV.setText(sb, TextView.BufferType.SPANNABLE);

        // The listener is replaced on every sample; after the trial ends it opens the trial dialog
        // instead of the objective graph.
        referenceTV.setOnClickListener(v -> {
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.DEFAULT, true);
            } else {
                Intent simpleViewIntent = new Intent(getActivity(), ConsumptionObjectiveGraphActivity.class);
                simpleViewIntent.putExtra("ACTIVITY_TITLE", getString(R.string.consumption_objective_act_title));
                startActivity(simpleViewIntent);
            }
        });

        // Disconnected meter: show the cutoff alert and FAQ link, hide the status panel, and keep
        // the gauge in the none state unless the reference is open.
        if (!isConnected) {
            this.updateStatusPanel(StatusInfoFragment.PowerState.NONE);
            alertCutoff.setVisibility(View.VISIBLE);
            refTV.setEnabled(true);
            refTV.setText(R.string.consumption_see_reference_label);
            refTV.setPaintFlags(refTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            infoFAQ.setVisibility(View.VISIBLE);
            statusInfoFragment.getView().setVisibility(View.GONE);
            infoFAQ.setEnabled(true);
            priceTV.setTextColor(getResources().getColor(R.color.gray_dark));
            if (!showLevelReference) {
                levelView.setStateNone();
                // A negative reference means none is available yet, so the toggle switches to its
                // learning label.
                if (referenceConsumption < 0) {
                    displaySeeConsumptionReferenceOption(false);
                    this.levelView.setStateNone();
                } else {
                    displaySeeConsumptionReferenceOption(true);
                }
                consRefBlock.setVisibility(View.GONE);
            } else {
                // Reference open while disconnected: the gauge takes the reference colors and the
                // price-choice switch is hidden.
                refTV.setText(R.string.consumption_hide_reference_label);
                switchLinkyGradientStateView();
                consRefBlock.setVisibility(View.VISIBLE);
                signalPriceChoiceContainer.setVisibility(View.GONE);
            }
            levelView.refreshDrawableState();
            this.updateCo2EmissionWidget(true, consumption.getCo2Impact());
        } else {
            // Connected meter: hide the alert and FAQ link, show the status panel and, when the
            // reference is non-negative, color the gauge from it.
            refTV.setEnabled(true);
            levelView.setStateFull();
            alertCutoff.setVisibility(View.INVISIBLE);
            infoFAQ.setVisibility(View.GONE);
            statusInfoFragment.getView().setVisibility(View.VISIBLE);

            refTV.setTextColor(getResources().getColor(R.color.brownish_grey));
            priceTV.setTextColor(getResources().getColor(R.color.white));
            if (referenceConsumption < 0) {
                displaySeeConsumptionReferenceOption(false);
            } else {
                displaySeeConsumptionReferenceOption(true);
                switchLinkyGradientStateView();
            }
            this.updateStatusPanel(this.getCurrentPowerState());
            levelView.refreshDrawableState();
            this.updateCo2EmissionWidget(true, consumption.getCo2Impact());
        }
    }

    /**
     * The switch is shown only when the last sample has a basic price different from its price and
     * the reference is closed; the null check covers calls before initFields has run.
     */
    private void updateSignalPriceChoiceLayoutVisibility() {
        if(signalPriceChoiceContainer != null) {
            if(currentUserConsumptionDisplayed != null) {
                signalPriceChoiceContainer.setVisibility(currentUserConsumptionDisplayed.getBasicPrice() != null && !currentUserConsumptionDisplayed.getBasicPrice().equals(currentUserConsumptionDisplayed.getPrice()) && !showLevelReference ? View.VISIBLE : View.GONE);
            } else {
                signalPriceChoiceContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without CO2 access the widget is hidden. With access, the value is set, the badge is shown
     * if it exists, and the widget is blurred after the trial ends.
     */
    private void updateCo2EmissionWidget(boolean display, double co2Emission) {
        if (display && PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            co2EmissionView.setCO2Emission(co2Emission);
            if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                if (co2CloudbadgeView != null) {
                    co2CloudbadgeView.show();
                }
            }
            co2EmissionView.setVisibility(View.VISIBLE);
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                co2EmissionView.blur();
            }
        } else {
            // Hide Co2 emission information
            co2EmissionView.setVisibility(View.GONE);
        }
    }


    // Useful method

    private void resetPreviousState() {
        // Returns to the -1 and null sentinels, so the next sample for any period is drawn
        // directly.
        displayedPeriodConsumption = -1;
        previousStartPeriod = null;
        previousConsumption = -1;
    }

    /**
     * Colors the gauge only while the reference is open: LOW and NORMAL pass the raw coefficient,
     * HIGH caps it at 1.0, and UNKNOWN leaves the gauge unchanged.
     */
    private void switchLinkyGradientStateView() {
        switch (this.getConsumptionState()) {
            case LOW:
                if (this.showLevelReference) {
                    this.levelView.setStateLow();
                    this.updateGradientLevel(levelView, (double) getReferenceGradientCoefficient());
                }
                break;
            case NORMAL:
                if (this.showLevelReference) {
                    this.levelView.setStateNormal();
                    this.updateGradientLevel(levelView, (double) getReferenceGradientCoefficient());
                }
                break;
            case HIGH:
                if (this.showLevelReference) {
                    this.levelView.setStateHigh();
                    this.updateGradientLevel(levelView, Math.min(getReferenceGradientCoefficient(), 1.0));
                }
                break;
            case UNKNOWN:
                break;
        }
    }

    /**
     * Ratio of total to reference scaled by 0.8: total 5 with reference 10 gives 0.4, and total 15
     * with reference 10 gives 1.2, which the HIGH case caps at 1.0. A null or zero reference
     * returns 0, which avoids dividing by zero.
     */
    private float getReferenceGradientCoefficient() {
        if (this.referenceConsumption == null || this.referenceConsumption == 0) {
            return 0;
        }
        return (this.totalPeriodConsumption / this.referenceConsumption) * RATIO_REFERENCE_PRICE;
    }

    /**
     * Maps the internal level to the status panel's state; UNKNOWN becomes NONE.
     */
    private StatusInfoFragment.PowerState getCurrentPowerState() {
        switch (this.getConsumptionState()) {
            case LOW:
                return StatusInfoFragment.PowerState.LOW;
            case NORMAL:
                return StatusInfoFragment.PowerState.NORMAL;
            case HIGH:
                return StatusInfoFragment.PowerState.HIGH;
            case UNKNOWN:
            default:
                return StatusInfoFragment.PowerState.NONE;
        }
    }

    private enum ConsumptionState {
        LOW,
        NORMAL,
        HIGH,
        UNKNOWN
    }

    /**
     * Bands relative to the reference: below 80% is LOW, from 80% up to the reference is NORMAL,
     * and at or above it is HIGH. With reference 10, totals 7, 9 and 12 give LOW, NORMAL and HIGH.
     * A negative total matches neither lower band and ends as HIGH.
     */
    private ConsumptionState getConsumptionState() {
        // Reference not known
        if (this.referenceConsumption == null || this.referenceConsumption < 0) {
            return ConsumptionState.UNKNOWN;
        }
        if (this.totalPeriodConsumption >= 0 && this.totalPeriodConsumption < (this.referenceConsumption * 0.8)) {
            return ConsumptionState.LOW;
        }
        if (this.totalPeriodConsumption >= (this.referenceConsumption * 0.8) && this.totalPeriodConsumption < (this.referenceConsumption * 1.0)) {
            return ConsumptionState.NORMAL;
        }
        return ConsumptionState.HIGH;
    }

    /**
     * Period wording for the vehicle impact panel; any unexpected key falls back to the day text.
     */
    private String getCurrentStatusPeriod() {
        String currentPeriod = consPeriods[selectedItemPosition];
        switch (currentPeriod) {
            case "sow":
                return getString(R.string.environmental_impact_consumption_status_period_week);
            case "som":
                return getString(R.string.environmental_impact_consumption_status_period_month);
            case "soy":
                return getString(R.string.environmental_impact_consumption_status_period_year);
            case "sod":
            default:
                return getString(R.string.environmental_impact_consumption_status_period_day);
        }
    }

    /**
     * Tracks the integer total for the Yoom animation. The first value is only stored. A rise
     * animates the difference, e.g. 120 then 123 starts an animation of 3. A drop is stored
     * without animation, so later rises are measured from it.
     */
    private void manageYoomDisplay(int newConsumption) {
        HomeActivity ctx = (HomeActivity) getActivity();
        if (getContext() == null || ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;

        if (previousConsumption == -1) {
            previousConsumption = newConsumption;
        } else if (newConsumption > previousConsumption) {
            int rightValue = newConsumption - previousConsumption;
            previousConsumption = newConsumption;
            yoomAnimator.startYoomAnimation(rightValue);
        } else if (newConsumption < previousConsumption) {
            previousConsumption = newConsumption;
        }
    }

    @Override
    public void onYoomAtMiddle() {
        linkyTransparent.setActivated(true);
        // Each animation midpoint adds yoomPound (1) to the shown total and sets the transparent
        // overlay activated for 200 ms.
        displayedPeriodConsumption = displayedPeriodConsumption + yoomPound;
        consumptionTV.setText(ConversionUtils.formatConsumptionToStringWithLimit(getContext(), displayedPeriodConsumption));
        new Handler().postDelayed(() -> linkyTransparent.setActivated(false), 200);
    }

    private void killAndRestartConsumptionThread() {
        // Redisplays the last known integer total before asking the service for the selected
        // period; after resetPreviousState both values are -1, so the text is left alone until the
        // first result arrives.
        displayedPeriodConsumption = previousConsumption;
        if (previousConsumption != -1 && consumptionTV != null) {
            consumptionTV.setText(ConversionUtils.formatConsumptionToStringWithLimit(getContext(), displayedPeriodConsumption));
        }
        if (consumptionService != null) {
            consumptionService.queryForPeriod(consPeriods[selectedItemPosition]);
        }
    }

    /**
     * Opens the reference view by simulating a click on the toggle, which runs
     * updateValueOfReferenceView; the guard keeps an open reference from being toggled closed and
     * does nothing while the toggle is disabled.
     */
    public void displayViewWithOpenedMeter() {
        if (refTV.isEnabled() && !showLevelReference) {
            refTV.performClick();
        }
    }

    /**
     * Logs an analytics event for the current period, using the reference path when the reference
     * is open; an out-of-range index sends nothing.
     */
    public void sendTracker() {
        if (consPeriods == null || selectedItemPosition < 0 || selectedItemPosition >= consPeriods.length) {
            // wrong state of the consumption widget
            return;
        }
        String currentPeriod = consPeriods[selectedItemPosition];
        switch (currentPeriod) {
            case "sod":
                AnalyticsUtil.sendEvent(showLevelReference ? "Mode_standard/Votre_conso/conso_ref/aujourdhui" : "Mode_standard/votre_conso/aujourdhui", "conso");
                break;
            case "sow":
                AnalyticsUtil.sendEvent(showLevelReference ? "Mode_standard/Votre_conso/conso_ref/cette_semaine" : "Mode_standard/votre_conso/cette_semaine", "conso");
                break;
            case "som":
                AnalyticsUtil.sendEvent(showLevelReference ? "Mode_standard/Votre_conso/conso_ref/ce_mois" : "Mode_standard/Votre_conso/ce_mois", "conso");
                break;
            case "soy":
                AnalyticsUtil.sendEvent(showLevelReference ? "Mode_standard/Votre_conso/conso_ref/cette_annee" : "Mode_standard/Votre_conso/cette_annee", "conso");
                break;
        }
    }
}
