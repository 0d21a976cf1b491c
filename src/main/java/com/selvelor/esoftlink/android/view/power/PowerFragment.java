/*
 * Shows the latest power measure as a bulb whose light and gradient level follow the current draw
 * compared with the subscribed power, plus optional min/max threshold lines and a power-failure
 * warning. Measures arrive through an activity-scoped PowerService LiveData and go through
 * updateLightView, which sets the texts and states and then drives the status panel, the bulb
 * overlays and the blink animation in that order. Notification preferences arrive through
 * ManageAlertService and only set two flags, which take effect on the next measure. View
 * references are bound in initFields before the observers are registered.
 */
package com.selvelor.esoftlink.android.view.power;

import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.CUTOFF_30S_RISK;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.CUTOFF_60S_RISK;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.CUTOFF_RISK;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.HIGH;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.LOW;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.NONE;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.NORMAL;
import static com.selvelor.esoftlink.android.view.home.StatusInfoFragment.PowerState.NULL;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.Measure;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;
import com.selvelor.esoftlink.android.harmony.view.HarmonyStatusFragment;
import com.selvelor.esoftlink.android.harmony.widget.IndicatorLevelStatus;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.alert.preferences.Event;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertService;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.animation.YoomAnimatorItem;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

import java.lang.ref.WeakReference;

public class PowerFragment extends HarmonyStatusFragment {
    /**
     * Set from the custom min/max alert preferences (value 1 means enabled) and read by
     * updateBulbOverlays, so a preference change shows only once the next measure is drawn.
     */
    private boolean shouldDisplayMaxThreshold = false;
    private boolean shouldDisplayMinThreshold = false;
    /**
     * Tracks whether the blink animation was started on levelView, so it is started once per
     * cutoff episode and cleared only if it is running.
     */
    private boolean isBlinkAnimationRunning = false;

    private StatusInfoFragment statusInfoFragment;
    private TextView minValueTV;
    private TextView subscribedPowerTV;
    private TextView maxValueTV;
    private View guideMin;
    private View guideMax;
    private View guideSubscribed;
    private View minImg;
    private View maxImg;
    private View failureWarnView;
    private TextView warnTextView;
    private TextView currentPowerValueTV;
    private TextView currentPowerUnitTV;
    private IndicatorLevelStatus levelView;
    private IndicatorLightStatus lightView;

    private ManageAlertService alertService;
    private PowerService powerService;


    public static PowerFragment newInstance() {
        return new PowerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_power, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null if the layout has no such child, which is why onResume checks it;
        // onStatusUpdated does not.
        statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.status_panel_fragment);

        prepareViews(() -> {
            initFields(view);
            ConstraintLayout yoomAnchor = view.findViewById(R.id.yoom_container_anchor);

            runOnUiThread(() -> {
                // The posted block can run after the fragment is detached or its view destroyed;
                // without this guard, configureViewModel would call requireActivity and
                // getViewLifecycleOwner on a dead fragment.
                if (!isAdded() || getView() == null) return;

                if (FlavorUtil.isBeMarket()) {
                    view.findViewById(R.id.sub_power_group).setVisibility(View.INVISIBLE);
                }

                // Registered under ContainerId.POWER and unregistered in onDestroyView, so each
                // view instance adds exactly one container.
                yoomAnimator.addContainer(new YoomAnimatorItem(new WeakReference<>(yoomAnchor), null), YoomAnimator.ContainerId.POWER);
                configureViewModel();
            });
        });

    }

    /**
     * Both ViewModels are scoped to the activity, so they are shared with other fragments of that
     * activity, while the observers use the view lifecycle and are dropped when the view is
     * destroyed.
     */
    private void configureViewModel() {
        alertService = new ViewModelProvider(requireActivity()).get(ManageAlertService.class);
        alertService.observeNotificationPreference().observe(getViewLifecycleOwner(), (Event<NotificationPreferences> event) -> {
            NotificationPreferences prefs = event.peekContent();
            if ( null != prefs) {
                shouldDisplayMaxThreshold = prefs.getCustomMaxPowerLimitEnabled() == 1;
                shouldDisplayMinThreshold = prefs.getCustomMinPowerLimitEnabled() == 1;
            }
        });

        powerService = new ViewModelProvider(requireActivity()).get(PowerService.class);
        // A null wrapper is ignored; when offline only a toast is shown and the previous display
        // stays as it was; a wrapper without a measure reports NONE to the status panel.
        powerService.getMeasureLiveData().observe(getViewLifecycleOwner(), measure -> {
            if (measure != null) {
                if (measure.isOffline) {
                    ErrorUtils.showErrorToast(getActivity(), R.string.no_network_error);
                } else if (measure.measure != null) {
                    updateLightView(measure.measure);
                } else {
                    onStatusUpdated(StatusInfoFragment.PowerState.NONE);
                }
            }
        });

        // Requested after the observer is registered so that the loaded preferences reach the
        // observer above.
        alertService.getNotificationPreferences(requireActivity(), new NotificationPreferences(), false, null);
    }

    @Override
    public void onDestroyView() {
        // Removes the container added in onViewCreated before the view is torn down.
        yoomAnimator.unRegisterContainer(YoomAnimator.ContainerId.POWER);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (statusInfoFragment != null)
            statusInfoFragment.switchToPowerPanel();
    }

    protected void initFields(View rootView) {
        FontUtils fontUtils = FontUtils.getInstance();
        maxValueTV = rootView.findViewById(R.id.max_power_label);
        minValueTV = rootView.findViewById(R.id.min_power_label);
        guideMin = rootView.findViewById(R.id.guideMin);
        guideMax = rootView.findViewById(R.id.guideMax);
        minImg = rootView.findViewById(R.id.min_power_line);
        maxImg = rootView.findViewById(R.id.max_power_line);
        guideSubscribed = rootView.findViewById(R.id.guideSubscribed);
        failureWarnView = rootView.findViewById(R.id.warn_layout);
        warnTextView = rootView.findViewById(R.id.warn_tv);
        // Must come after failureWarnView is bound; the warning starts hidden until a measure says
        // otherwise.
        hideFailureRiskWarningInfo(true);

        currentPowerValueTV = rootView.findViewById(R.id.power_value);
        currentPowerValueTV.setTypeface(fontUtils.getGothamRoundedMedium());

        currentPowerUnitTV = rootView.findViewById(R.id.power_value_unit);
        currentPowerUnitTV.setTypeface(fontUtils.getGothamRoundedMedium());

        subscribedPowerTV = rootView.findViewById(R.id.subs_power_label);
        subscribedPowerTV.setTypeface(fontUtils.getGothamRoundedMedium());

        levelView = rootView.findViewById(R.id.light_gradient_view);
        levelView.setStateNone();

        lightView = rootView.findViewById(R.id.light_module);
        lightView.setStateNone();
    }

    /**
     * Fits the max threshold label into its measured height by turning the extra line breaks into
     * spaces and bolding the value again. Example: a 3-line text rendering 60 px tall gives 20 px
     * per line; a measured height of 50 px minus a 10 px margin allows 40 / 20 = 2 lines, so one
     * break is replaced. On any exception the unformatted label is restored.
     */
    public void calculateTextSize(String maxPowerValue) {
        // Set the max power value in the max label
        maxValueTV.setText(Html.fromHtml(getString(R.string.power_max_label, maxPowerValue)));

        try {
            int maxLabelMeasuredHeight = maxValueTV.getMeasuredHeight();
            int textRenderingHeight = getTextRenderingHeight(maxValueTV.getText().toString(), maxValueTV.getPaint());
            float bulbTextHeightMargin = getResources().getDimension(R.dimen.power_bulb_translation_y_margin);
            // Integer division gives the per-line height. The result is floored at 1 so that at
            // least one line is always kept.
            int maxLineNumberForContainer = (int) ((maxLabelMeasuredHeight - bulbTextHeightMargin) / (textRenderingHeight / maxValueTV.getText().toString().split("\\n").length));
            if (maxLineNumberForContainer <= 0) {
                maxLineNumberForContainer = 1;
            }
            int linesNumberToBeRemoved = maxValueTV.getText().toString().split("\\n").length - maxLineNumberForContainer;
            if (linesNumberToBeRemoved > 0) {
                String maxLabelText = maxValueTV.getText().toString();
                while (linesNumberToBeRemoved > 0) {
                    // Replaces breaks from the start of the text, so the last lines keep their
                    // layout.
                    maxLabelText = maxLabelText.replaceFirst("\\n", " ");
                    linesNumberToBeRemoved--;
                }
                // The bold span is rebuilt because the plain String lost the HTML styling. indexOf
                // returns -1 if the value is absent, and setSpan then throws, which falls into the
                // catch.
                int powerValueBoldStartingIndex = maxLabelText.indexOf(maxPowerValue);
                SpannableString str = new SpannableString(maxLabelText);
                str.setSpan(new StyleSpan(Typeface.BOLD), powerValueBoldStartingIndex, powerValueBoldStartingIndex + maxPowerValue.length(), 0);
                maxValueTV.setText(str);
            }
        } catch (Exception ex) {
            // Formatting has failed, set the max label text with the default one
            maxValueTV.setText(Html.fromHtml(getString(R.string.power_max_label, maxPowerValue)));
        }
    }

    private int getTextRenderingHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Lays the text out at full screen width with spacing multiplier 1 and no extra spacing.
        // The height therefore counts only explicit line breaks plus any wrapping past the screen
        // width.
        StaticLayout staticLayout = new StaticLayout(text, (TextPaint)paint, dm.widthPixels, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        return staticLayout.getHeight();
    }

    /**
     * true shows the disconnected text as an underlined link that opens the FAQ with category 9
     * expanded; false shows the cutoff-risk text without a link.
     */
    private void setWarningText(final boolean isNonCutoffRisk) {

        if (isNonCutoffRisk) {
            warnTextView.setText(R.string.power_failure_label);
            warnTextView.setPaintFlags(warnTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            warnTextView.setOnClickListener(v -> {
                // Navigate to Faq Activity
                final Intent settingsFaqActivity = new Intent(getActivity(), SettingsFaqActivity.class);
                settingsFaqActivity.putExtra("EXPANDED_CATEGORY_IDS", new int[]{9});
                settingsFaqActivity.putExtra("DISPLAY_DISCONNECTED_ATOME_CATEGORY", true);
                startActivity(settingsFaqActivity);
            });
        } else {
            warnTextView.setText(R.string.power_failure_risk_label);
            // Clearing to 0 drops the underline set in the other branch, and with it any other
            // paint flags the view had.
            warnTextView.setPaintFlags(0);
            warnTextView.setOnClickListener(null);
        }
    }

    private void hideFailureRiskWarningInfo(final boolean shouldBeHidden) {
        if (shouldBeHidden) {
            failureWarnView.setVisibility(View.INVISIBLE);
        } else {
            failureWarnView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePowerMinMaxInfoVisibility() {
        hideThreshold(maxValueTV, maxImg, guideMax, !shouldDisplayMaxThreshold);
        hideThreshold(minValueTV, minImg, guideMin, !shouldDisplayMinThreshold);
    }

    /**
     * INVISIBLE rather than GONE keeps the threshold views' layout space, so the other guides do
     * not shift.
     */
    private void hideThreshold(View label, View threshodImg, View guide, boolean hiddenIfFalse) {
        int visibility = hiddenIfFalse ? View.INVISIBLE : View.VISIBLE;
        label.setVisibility(visibility);
        threshodImg.setVisibility(visibility);
        guide.setVisibility(visibility);
    }

    /**
     * Define height of all levels on bulb overlay.
     */
    private void defineHeightLevelsOverlay(final double subscribedPower, final double customMinPower, final double customMaxPower) {
        // Half the threshold line's thickness is added to the min and subscribed guides and taken
        // from the max guide, so each line is offset by half its own thickness.
        int minMaxThresholdLineHeight =
                getResources().getDimensionPixelSize(R.dimen.power_bulb_threshold_line_height) / 2;

        // Set min power height
        ViewGroup.LayoutParams layoutParams = guideMin.getLayoutParams();
        layoutParams.width= ConstraintLayout.LayoutParams.MATCH_PARENT;
        // The subscribedPower parameter already holds subscribed × FILTERED_POWER_LIMIT_FACTOR
        // (see updateBulbOverlays). Thresholds therefore use the same scale and +0.024 offset as
        // the gradient level in updateLightView.
        layoutParams.height= getHeightForValue(levelView, (customMinPower / subscribedPower) + 0.024) + minMaxThresholdLineHeight;
        guideMin.requestLayout();
        guideMin.refreshDrawableState();

        // Set max power height
        ViewGroup.LayoutParams layoutParams2 = guideMax.getLayoutParams();
        layoutParams2.width= ConstraintLayout.LayoutParams.MATCH_PARENT;
        layoutParams2.height= getHeightForValue(levelView, (customMaxPower / subscribedPower) + 0.024) - minMaxThresholdLineHeight;
        guideMax.requestLayout();
        guideMax.refreshDrawableState();

        // Set subs power height
        ViewGroup.LayoutParams layoutParams3 = guideSubscribed.getLayoutParams();
        layoutParams3.width= ConstraintLayout.LayoutParams.MATCH_PARENT;
        // With the scaled value passed in, this ratio reduces to 1 / FILTERED_POWER_LIMIT_FACTOR +
        // 0.024, whatever the measured subscription is.
        layoutParams3.height= getHeightForValue(levelView, (subscribedPower / (Constants.FILTERED_POWER_LIMIT_FACTOR * subscribedPower)) + 0.024) + minMaxThresholdLineHeight;
        guideSubscribed.requestLayout();
        guideSubscribed.refreshDrawableState();
    }

    private void onStatusUpdated(StatusInfoFragment.PowerState powerState) {
        statusInfoFragment.setPowerLevelInfo(powerState);
    }

    /**
     * Entry point for each measure. It sets the texts, picks the light and level state from the
     * ratio of current to subscribed power, then updates the status panel, the overlays and the
     * blink animation.
     */
    private void updateLightView(Measure measure) {
        final double currentPower = measure.getLast();
        final boolean isConnected = measure.getConnected();
        final double subscribedPower = measure.getSubscribed();

        final Activity activity = getActivity();
        // Skips the update when the hosting activity is gone, since getString and getResources
        // need a live context.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Texts are set before the state checks, so a disconnected meter still gets fresh, but
        // hidden, values.
        currentPowerValueTV.setText(String.format("%.0f", currentPower));
        subscribedPowerTV.setText(Html.fromHtml(getString(R.string.power_subscription_label, String.format("%.0f", subscribedPower))));
        currentPowerUnitTV.setText(getString(R.string.watts_label));

        if (!isConnected) {
            lightView.setStateNone();
            levelView.setStateNone();
            currentPowerValueTV.setVisibility(View.INVISIBLE);
            currentPowerUnitTV.setVisibility(View.INVISIBLE);
            setWarningText(true);
            hideFailureRiskWarningInfo(false);
        } else if (subscribedPower <= 0) {
            hideFailureRiskWarningInfo(true);
            currentPowerValueTV.setVisibility(View.VISIBLE);
            currentPowerUnitTV.setVisibility(View.VISIBLE);
        } else {
            hideFailureRiskWarningInfo(true);
            currentPowerValueTV.setVisibility(View.VISIBLE);
            currentPowerUnitTV.setVisibility(View.VISIBLE);
            // Bands with subscribed power S, e.g. S = 6000: below 4800 W is low, 4800 to 5999 W is
            // normal, 6000 W and above is high. A negative current matches no band and changes no
            // state.
            if (currentPower >= 0 && currentPower < 0.8 * subscribedPower) {
                lightView.setStateLow();
                levelView.setStateLow();
                updateGradientLevel(levelView, (currentPower / (subscribedPower * Constants.FILTERED_POWER_LIMIT_FACTOR)) + 0.024, false);
            } else if (currentPower >= 0.8 * subscribedPower && currentPower < 1.0 * subscribedPower) {
                lightView.setStateNormal();
                levelView.setStateNormal();
                updateGradientLevel(levelView, (currentPower / (subscribedPower * Constants.FILTERED_POWER_LIMIT_FACTOR)) + 0.024, false);
            } else if (currentPower >= 1.0 * subscribedPower) {
                // In the high band the warning appears only from FILTERED_POWER_LIMIT_FACTOR × S
                // upward, and the same flag is passed to updateGradientLevel.
                boolean isCutoffRisk = currentPower >= Constants.FILTERED_POWER_LIMIT_FACTOR * subscribedPower;
                setWarningText(false);
                hideFailureRiskWarningInfo(!isCutoffRisk);
                lightView.setStateHigh();
                levelView.setStateHigh();
                updateGradientLevel(levelView, (currentPower / (subscribedPower * Constants.FILTERED_POWER_LIMIT_FACTOR)) + 0.024, isCutoffRisk);
            }
        }

        // Called on every branch, including disconnected, so the panel and overlays always follow
        // the latest measure.
        updateStatusFragment(measure);
        updateBulbOverlays(measure);

        // Power status validation
        // Start blink animation
        manageBlinkAnimation(currentPower, subscribedPower);
    }

    /**
     * Uses the same bands as updateLightView, except that a negative current with a positive
     * subscription reports LOW here. In the high band, a 60 s cutoff time is checked before a 30 s
     * one; both require current ≥ factor × subscribed, and otherwise the generic CUTOFF_RISK or
     * HIGH applies.
     */
    private void updateStatusFragment(Measure measure) {
        // Update Status Info fragment
        if (!measure.getConnected()) onStatusUpdated(NULL);
        else if (measure.getSubscribed() <= 0) onStatusUpdated(NONE);
        else if (measure.getLast() < measure.getSubscribed() * 0.8)
            onStatusUpdated(LOW);
        else if (measure.getLast() < measure.getSubscribed() * 1.0)
            onStatusUpdated(NORMAL);
        else {
            boolean is60sCutoffRisk = measure.getTimeLimitBeforePowerFailure() == Constants.FILTERED_POWER_CUTOFF_RISK_60S
                    && measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR;

            boolean is30sCutoffRisk = measure.getTimeLimitBeforePowerFailure() == Constants.FILTERED_POWER_CUTOFF_RISK_30S
                    && measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR;

            if (is60sCutoffRisk) onStatusUpdated(CUTOFF_60S_RISK);
            else if (is30sCutoffRisk) onStatusUpdated(CUTOFF_30S_RISK);
            else if (measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR)
                onStatusUpdated(CUTOFF_RISK);
            else onStatusUpdated(HIGH);
        }
    }

    private void updateBulbOverlays(Measure measure) {
        // Scales the subscription by the limit factor so the overlay heights match the gradient
        // scale; negative custom values are shown as 0 in the labels.
        defineHeightLevelsOverlay(measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR, measure.getCustomMin(), measure.getCustomMax());
        if (shouldDisplayMinThreshold) {
            minValueTV.setText(Html.fromHtml(getString(R.string.power_min_label, String.format("%.0f", measure.getCustomMin() <= 0 ? 0 : measure.getCustomMin()))));
        }
        if (shouldDisplayMaxThreshold) {
            calculateTextSize(String.format("%.0f", measure.getCustomMax() <= 0 ? 0 : measure.getCustomMax()));
        }
        updatePowerMinMaxInfoVisibility();
        levelView.refreshDrawableState();
        // Resetting the selector drawable after the state changes lets the gradient pick up the
        // new state.
        levelView.setImageDrawable(getResources().getDrawable(R.drawable.gradient_module_selector));
    }

    /**
     * The blink starts once when current reaches factor × subscription and is cleared once when it
     * drops back; a zero subscription never blinks.
     */
    private void manageBlinkAnimation(double currentPower, double subscriptionPower) {
        if (subscriptionPower > 0 && currentPower >= subscriptionPower * Constants.FILTERED_POWER_LIMIT_FACTOR) {
            if (!isBlinkAnimationRunning) {
                PowerAnimationUtil.blinkView(levelView);
            }
            isBlinkAnimationRunning = true;
        } else {
            if (isBlinkAnimationRunning) {
                levelView.clearAnimation();
            }
            isBlinkAnimationRunning = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards visibility changes to onResume and onPause only while the fragment is shown, so
        // the status panel switches to power when this page becomes visible.
        if (isVisible()) {
            if (isVisibleToUser) {
                onResume();
            } else {
                onPause();
            }
        }
    }
}
