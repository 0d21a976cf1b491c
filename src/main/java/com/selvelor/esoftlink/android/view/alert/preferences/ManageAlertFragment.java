/*
 * Shows notification alert settings as collapsible groups of switch rows and keeps them in step
 * with preferences held by an activity-scoped ManageAlertService. Rows are mapped by generated
 * view id to AlertAdapter objects holding the row view, optional slider popup, slider
 * configuration and last confirmed on/off state. Incoming preferences fill and unlock the
 * switches; a later toggle that passes the limit check posts the whole set, and the post result
 * confirms or rolls back the switches. Slider rows open a popup, prevention ones only after a
 * background fetch of the current power measure bounds the slider, and popup results are checked
 * against the opposite power limit before posting.
 */
package com.selvelor.esoftlink.android.view.alert.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.MeasureWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Measure;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;
import com.selvelor.esoftlink.android.utils.AlertUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.alert.config.LogarithmicSliderConfigurator;
import com.selvelor.esoftlink.android.view.alert.config.OldPriceSliderConfigurator;
import com.selvelor.esoftlink.android.view.alert.config.SliderConfigurator;
import com.selvelor.esoftlink.android.view.alert.popup.AlertPopup;
import com.selvelor.esoftlink.android.view.alert.popup.AlertPopupSingleSlider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives slider results through onFinishAlertPopup and service progress through
 * onGetNotificationPreferencesStarted and onPostNotificationPreferencesFinished; all three feed
 * back into the shared preferences object and the alerts map.
 */
public class ManageAlertFragment extends Fragment implements AlertPopup.AlertPopupCloseListener, ManageAlertService.AlertServiceListener {
    /**
     * Intent extra read in onCreateView; its value is compared with EXTRA_EXPAND_CONSUMPTION and
     * EXTRA_EXPAND_POWER to decide which group starts open, and EXTRA_EXPAND_NONE (the default
     * when the extra is absent) leaves every group collapsed.
     */
    public static String EXTRA_EXPAND_CATEGORY = "EXTRA_EXPAND_CATEGORY";
    public static int EXTRA_EXPAND_NONE = -1;
    public static int EXTRA_EXPAND_CONSUMPTION = 0;
    public static int EXTRA_EXPAND_POWER = 1;
    /**
     * Passed as the request code to setTargetFragment when a slider popup is shown.
     */
    private static final int HTTP_GET = 0;
    /**
     * Animates the alert list of a group panel open.
     *
     * @param v
     */
    public static void expand(final View v) {
        // Measures the alert container at the current width with an unbounded height, so
        // getMeasuredHeight below yields the height it needs to show all its rows.
        int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec(v.findViewById(R.id.alert_group_alerts).getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.findViewById(R.id.alert_group_alerts).measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = v.findViewById(R.id.alert_group_alerts).getMeasuredHeight();
        // Starts the container at one pixel tall and visible so the animation grows it from almost
        // nothing instead of popping to full size.
        v.findViewById(R.id.alert_group_alerts).getLayoutParams().height = 1;
        v.findViewById(R.id.alert_group_alerts).setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT rather than the fixed target,
                // so rows added or resized later still fit; in between the height is the target
                // scaled by progress, e.g. 300 px at 0.5 gives 150 px.
                v.findViewById(R.id.alert_group_alerts).getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.findViewById(R.id.alert_group_alerts).requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration is one millisecond per density-independent pixel: a 300 px list at density 2.0
        // gives 300 / 2.0 = 150 ms, and at density 0.75 gives 400 ms.
        a.setDuration((int) (targetHeight / v.findViewById(R.id.alert_group_alerts).getContext().getResources().getDisplayMetrics().density));
        v.findViewById(R.id.alert_group_alerts).startAnimation(a);
    }

    /**
     * Animates the alert list of a group panel closed.
     *
     * @param v
     */
    public static void collapse(final View v) {
        // Uses the height from the container's last measure pass; if it was never measured this is
        // 0 and the collapse takes 0 ms.
        final int initialHeight = v.findViewById(R.id.alert_group_alerts).getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the container is hidden with GONE; its layout height stays at the
                // last shrunk value, which is harmless because expand measures again and resets it
                // before showing.
                if (interpolatedTime == 1) {
                    v.findViewById(R.id.alert_group_alerts).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.alert_group_alerts).getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.findViewById(R.id.alert_group_alerts).requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Same one-millisecond-per-dp rule as expand, based on the starting height.
        a.setDuration((int) (initialHeight / v.findViewById(R.id.alert_group_alerts).getContext().getResources().getDisplayMetrics().density));
        v.findViewById(R.id.alert_group_alerts).startAnimation(a);
    }

    private static final int HTTP_POST = 1;
    private ManageAlertService alertService;
    /**
     * These ids are static, so the static PowerHttpRequestTask can compare against them;
     * initFields overwrites each one it builds with a fresh generated id, while ids for rows it
     * skips keep their older value and find nothing in the current alerts map.
     */
    private static int ALERT_DAILY_CONSUMPTION_ID_VIEW = -1;
    private static int ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW = -1;
    private static int ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW = -1;
    private static int ALERT_WEEKLY_CONSUMPTION_ID_VIEW = -1;
    private static int ALERT_MONTHLY_CONSUMPTION_ID_VIEW = -1;
    private static int ALERT_OPERATION_UNPLUG_ID_VIEW = -1;
    private static int ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW = -1;
    private static int ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW = -1;
    private static int ALERT_DAILY_CO2_ID_VIEW = -1;
    private static int ALERT_CO2_PEAK_ID_VIEW = -1;
    private static int ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW = -1;
    /**
     * Group to open first, copied from the activity intent before the panels are built.
     */
    private int expandCateg = -1;
    /**
     * Working copy of the notification preferences: replaced when the service delivers new ones,
     * edited by popup results and switch changes, and posted whole each time.
     */
    private NotificationPreferences preferences = new NotificationPreferences();
    /**
     * Maps each row's generated view id to its AlertAdapter; the optional euro and cutoff rows may
     * be missing, so lookups for them can return null.
     */
    Map<Integer, AlertAdapter> alerts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service comes from the activity's ViewModelProvider, so it is shared with anything
        // else in the same activity and outlives this fragment's views.
        alertService = new ViewModelProvider(requireActivity()).get(ManageAlertService.class);
        alertService.observeNotificationPreference().observe(this, notificationPreferencesEvent -> {
            // A null content leaves the rows and the switch enabled state untouched.
            final NotificationPreferences notificationPreferences = notificationPreferencesEvent.getContentIfNotHandled();
            if (notificationPreferences != null) {
                updateAlertView(notificationPreferences);
                // Switches are unlocked only after the views reflect the delivered values, undoing
                // the lock set when the fetch started.
                enableSwitchClick(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        // Read before initFields, which uses expandCateg to pick the initially open group.
        expandCateg = getActivity().getIntent().getIntExtra(EXTRA_EXPAND_CATEGORY, EXTRA_EXPAND_NONE);
        initFields(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marking the badge as shown here, after onCreateView has already built the rows, lets the
        // CO2 badges appear on this first build and stay hidden on later ones.
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            PreferencesUtils.getInstance().setHasShownCo2AlertBadge(getContext(), true);
        }
    }

    /**
     * Builds the alert group panels and their alert rows
     */
    public void initFields(View rootView) {
        // A fresh map per build, so adapters from a previous view are dropped; the static ids are
        // regenerated below to key the new rows.
        alerts = new HashMap<>();
        View currentGroupView;
        AlertAdapter currentAlert;
        View currentAlertView;
        AlertUtils.AlertPrefTypeAdapter alertType;
        //Consumption settings:
        alertType = new AlertUtils.AlertPrefTypeAdapter(AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
        // The consumption group starts expanded only when the intent asked for
        // EXTRA_EXPAND_CONSUMPTION.
        currentGroupView = inflateAlertGroupPanel(rootView, alertType, expandCateg != EXTRA_EXPAND_CONSUMPTION);
        // View.generateViewId gives an id unused by other generated views; it becomes both the row
        // view's id and its key in the alerts map.
        ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW = View.generateViewId();
        String title = getContext().getString(R.string.manage_alert_consumption_energy_wh_day_title);
        currentAlertView = inflateAlertPanel(title, getContext().getString(R.string.manage_alert_consumption_energy_wh_day_text), currentGroupView, alertType, ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW, true);
        // Each adapter starts off; the real state comes from updateAlertView. setView runs before
        // setPopup so the second call, seeing both, also installs the row click listener.
        currentAlert = new AlertAdapter(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
        currentAlert.setView(currentAlertView);
        AlertPopupSingleSlider slider = new AlertPopupSingleSlider();
        slider.setTitle(title);
        slider.setMaxLabel(getContext().getString(R.string.manage_alert_consumption_energy_wh_popup_max_day_text));
        currentAlert.setPopup(slider);
        alerts.put(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW, currentAlert);
        // The euro threshold row exists only for users with price access; without it
        // ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW keeps an id that is not in the map, which is
        // why later code null-checks this row.
        if (PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW = View.generateViewId();
            title = getContext().getString(R.string.manage_alert_consumption_energy_eur_day_title);
            currentAlertView = inflateAlertPanel(title, getContext().getString(R.string.manage_alert_consumption_energy_eur_day_text), currentGroupView, alertType, ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW, true);
            currentAlert = new AlertAdapter(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
            currentAlert.setView(currentAlertView);
            slider = new AlertPopupSingleSlider();
            slider.setTitle(title);
            slider.setMaxLabel(getContext().getString(R.string.manage_alert_consumption_energy_eur_popup_max_day_text));
            currentAlert.setPopup(slider);
            alerts.put(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW, currentAlert);
        }
        ALERT_DAILY_CONSUMPTION_ID_VIEW = View.generateViewId();
        title = getContext().getString(R.string.manage_alert_consumption_daily_report_title);
        // The report description switches to the variant text when the user has no price access;
        // the title stays the same.
        int messageId = PreferencesUtils.getInstance().hasUserAccessToPrice(rootView.getContext()) ? R.string.manage_alert_consumption_daily_report_text : R.string.manage_alert_consumption_daily_report_text_non_tde;
        // Report rows get no slider popup and no bottom border, so tapping them does nothing
        // beyond the switch itself.
        currentAlertView = inflateAlertPanel(title, getContext().getString(messageId), currentGroupView, alertType, ALERT_DAILY_CONSUMPTION_ID_VIEW, false);
        currentAlert = new AlertAdapter(ALERT_DAILY_CONSUMPTION_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
        currentAlert.setView(currentAlertView);
        alerts.put(ALERT_DAILY_CONSUMPTION_ID_VIEW, currentAlert);
        ALERT_WEEKLY_CONSUMPTION_ID_VIEW = View.generateViewId();
        title = getContext().getString(R.string.manage_alert_consumption_weekly_report_title);
        messageId = PreferencesUtils.getInstance().hasUserAccessToPrice(rootView.getContext()) ? R.string.manage_alert_consumption_weekly_report_text : R.string.manage_alert_consumption_weekly_report_text_non_tde;
        currentAlertView = inflateAlertPanel(title, getContext().getString(messageId), currentGroupView, alertType, ALERT_WEEKLY_CONSUMPTION_ID_VIEW, false);
        currentAlert = new AlertAdapter(ALERT_WEEKLY_CONSUMPTION_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
        currentAlert.setView(currentAlertView);
        alerts.put(ALERT_WEEKLY_CONSUMPTION_ID_VIEW, currentAlert);
        ALERT_MONTHLY_CONSUMPTION_ID_VIEW = View.generateViewId();
        title = getContext().getString(R.string.manage_alert_consumption_monthly_report_title);
        messageId = PreferencesUtils.getInstance().hasUserAccessToPrice(rootView.getContext()) ? R.string.manage_alert_consumption_monthly_report_text : R.string.manage_alert_consumption_monthly_report_text_non_tde;
        currentAlertView = inflateAlertPanel(title, getContext().getString(messageId), currentGroupView, alertType, ALERT_MONTHLY_CONSUMPTION_ID_VIEW, false);
        currentAlert = new AlertAdapter(ALERT_MONTHLY_CONSUMPTION_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION);
        currentAlert.setView(currentAlertView);
        alerts.put(ALERT_MONTHLY_CONSUMPTION_ID_VIEW, currentAlert);
        //Prevention settings:
        alertType = new AlertUtils.AlertPrefTypeAdapter(AlertUtils.AlertPrefTypeAdapter.AlertGroup.PREVENTION);
        // The prevention group starts expanded only when the intent asked for EXTRA_EXPAND_POWER.
        currentGroupView = inflateAlertGroupPanel(rootView, alertType, expandCateg != EXTRA_EXPAND_POWER);
        ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW = View.generateViewId();
        title = getContext().getString(R.string.manage_alert_prevention_overheated_custom_min_title);
        currentAlertView = inflateAlertPanel(title, getContext().getString(R.string.manage_alert_prevention_overheated_custom_min_text), currentGroupView, alertType, ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW, true);
        currentAlert = new AlertAdapter(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.PREVENTION);
        currentAlert.setView(currentAlertView);
        slider = new AlertPopupSingleSlider();
        slider.setTitle(title);
        slider.setMaxLabel(getContext().getString(R.string.manage_alert_prevention_overheated_popup_min_text));
        currentAlert.setPopup(slider);
        alerts.put(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW, currentAlert);
        ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW = View.generateViewId();
        title = getContext().getString(R.string.manage_alert_prevention_overheated_custom_max_title);
        currentAlertView = inflateAlertPanel(title, getContext().getString(R.string.manage_alert_prevention_overheated_custom_max_text), currentGroupView, alertType, ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW, true);
        currentAlert = new AlertAdapter(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW, false, AlertUtils.AlertPrefTypeAdapter.AlertGroup.PREVENTION);
        currentAlert.setView(currentAlertView);
        slider = new AlertPopupSingleSlider();
        slider.setTitle(title);
        slider.setMaxLabel(getContext().getString(R.string.manage_alert_prevention_overheated_popup_max_text));
        currentAlert.setPopup(slider);
        alerts.put(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW, currentAlert);
        // The cutoff warning row is built only on the French market flavor; elsewhere its id is
        // absent from the map and callers null-check it.
        if (FlavorUtil.isFrMarket()) {
            ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW = View.generateViewId();
            title = getContext().getString(R.string.alert_warning_cutoff_title);
            currentAlertView = inflateAlertPanel(title,
                    getContext().getString(R.string.alert_warning_cutoff_text),
                    currentGroupView,
                    alertType,
                    ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW,
                    false);
            currentAlert = new AlertAdapter(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW,
                    false,
                    AlertUtils.AlertPrefTypeAdapter.AlertGroup.PREVENTION);
            currentAlert.setView(currentAlertView);
            alerts.put(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW, currentAlert);
        }
        //Operation settings:
        alertType = new AlertUtils.AlertPrefTypeAdapter(AlertUtils.AlertPrefTypeAdapter.AlertGroup.OPERATION);
        // The operation and environmental groups always start collapsed, whatever the intent
        // asked.
        currentGroupView = inflateAlertGroupPanel(rootView, alertType, true);
        int firmWareVersion = PreferencesUtils.getInstance().getFirmwareVersion(getContext());
        // The operation group is only shown from firmware 1050101 on
        if (firmWareVersion >= Constants.MIN_FIRMWARE_VERSION_FOR_ALERT_UNPLUG) {
            currentGroupView.setVisibility(View.VISIBLE);
        } else {
            currentGroupView.setVisibility(View.GONE);
        }
        // The unplug row is built and mapped even when its group is hidden, so code that touches
        // it without a null check still finds it.
        ALERT_OPERATION_UNPLUG_ID_VIEW = View.generateViewId();
        String title_unplug = getContext().getString(R.string.manage_alert_operation_atome_connection_lost_title);
        currentAlertView = inflateAlertPanel(title_unplug,
                getContext().getString(R.string.manage_alert_operation_atome_connection_lost_text),
                currentGroupView,
                alertType,
                ALERT_OPERATION_UNPLUG_ID_VIEW,
                false);
        currentAlert = new AlertAdapter(ALERT_OPERATION_UNPLUG_ID_VIEW,
                false,
                AlertUtils.AlertPrefTypeAdapter.AlertGroup.OPERATION);
        currentAlert.setView(currentAlertView);
        alerts.put(ALERT_OPERATION_UNPLUG_ID_VIEW, currentAlert);

        alertType = new AlertUtils.AlertPrefTypeAdapter(AlertUtils.AlertPrefTypeAdapter.AlertGroup.ENVIRONMENTAL_IMPACT);
        currentGroupView = inflateAlertGroupPanel(rootView, alertType, true);
        // inflateAlertGroupPanel returns null only when inflation produced no view; then neither
        // CO2 row is created.
        if (currentGroupView != null) {
            // The group is hidden for users without CO2 access, but its rows are still built and
            // kept in the map.
            if (!PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                currentGroupView.setVisibility(View.GONE);
            } else {
                currentGroupView.setVisibility(View.VISIBLE);
            }
            //Daily CO2
            ALERT_DAILY_CO2_ID_VIEW = View.generateViewId();
            currentAlertView = inflateAlertPanel(getContext().getString(R.string.manage_alert_env_impact_daily_co2_title),
                    getContext().getString(R.string.manage_alert_env_impact_daily_co2_message),
                    currentGroupView,
                    alertType,
                    ALERT_DAILY_CO2_ID_VIEW,
                    false);
            currentAlert = new AlertAdapter(ALERT_DAILY_CO2_ID_VIEW,
                    false,
                    AlertUtils.AlertPrefTypeAdapter.AlertGroup.ENVIRONMENTAL_IMPACT);
            currentAlert.setView(currentAlertView);
            alerts.put(ALERT_DAILY_CO2_ID_VIEW, currentAlert);
            //Peak CO2
            ALERT_CO2_PEAK_ID_VIEW = View.generateViewId();
            currentAlertView = inflateAlertPanel(getContext().getString(R.string.manage_alert_env_impact_peak_co2_title),
                    getContext().getString(R.string.manage_alert_env_impact_peak_co2_message),
                    currentGroupView,
                    alertType,
                    ALERT_CO2_PEAK_ID_VIEW,
                    false);
            currentAlert = new AlertAdapter(ALERT_CO2_PEAK_ID_VIEW,
                    false,
                    AlertUtils.AlertPrefTypeAdapter.AlertGroup.ENVIRONMENTAL_IMPACT);
            currentAlert.setView(currentAlertView);
            alerts.put(ALERT_CO2_PEAK_ID_VIEW, currentAlert);
        }
    }

    /**
     * Inflates one group panel, fills its title and icon, wires the tap-to-toggle header and
     * appends it to parentView, which must be a LinearLayout for the cast below. Returns the panel
     * so rows can be added into its alert container.
     */
    private View inflateAlertGroupPanel(View parentView, AlertUtils.AlertPrefTypeAdapter alertType, boolean collapsed) {
        // Inflated without a parent so it can be appended to the root LinearLayout explicitly
        // below.
        View currentAlertView = LayoutInflater.from(getContext()).inflate(R.layout.manage_alert_group, null);
        if (null != currentAlertView) {
            ((TextView) currentAlertView.findViewById(R.id.alert_group_title)).setText(alertType.getTitle(getContext()));
            ((ImageView) currentAlertView.findViewById(R.id.alert_group_title_icon)).setImageDrawable(alertType.getIcon(getContext()));

            currentAlertView.findViewById(R.id.alert_group_visibility_arrow).setSelected(false);
            // The header's own selected flag records whether the list is open: selected means
            // open, so a tap collapses, then the flag is flipped.
            currentAlertView.findViewById(R.id.alert_group_title_layout).setOnClickListener(clickedView -> {
                if (clickedView.isSelected()) {
                    collapse(currentAlertView);
                } else {
                    expand(currentAlertView);
                }
                clickedView.setSelected(!clickedView.isSelected());
            });
            // setSelected on the panel also selects its child views, including the header, so the
            // header's flag starts matching the initial state and the first tap goes the right
            // way.
            if (collapsed) {
                collapse(currentAlertView);
                currentAlertView.setSelected(false);
            } else {
                expand(currentAlertView);
                currentAlertView.setSelected(true);
            }

            //Add panel
            ((LinearLayout) parentView).addView(currentAlertView);
            return currentAlertView;
        }
        return null;
    }

    /**
     * Inflates one alert row with its title, description and an unchecked switch, sets the given
     * id on it and appends it to the group's alert container. Returns null when there is no group
     * panel or the panel has no alert container.
     */
    private View inflateAlertPanel(String title, String description, View parentView, AlertUtils.AlertPrefTypeAdapter alertType, int id, boolean addBottomBorder) {
        if (parentView == null) {
            return null;
        }
        LinearLayout alertGroup = parentView.findViewById(R.id.alert_group_alerts);
        if (null == alertGroup) {
            return null;
        }
        // The group's badge is looked up here so the row can show or hide it together with its own
        // badge.
        BadgeView parentBadgeView = parentView.findViewById(R.id.alert_group_tile_badgeview);
        View currentAlertView = LayoutInflater.from(getContext()).inflate(R.layout.manage_alert_content, null);
        if (currentAlertView != null) {
            // Giving the row the generated id lets its click listener recover the map key from
            // view.getId().
            currentAlertView.setId(id);
            ((TextView) currentAlertView.findViewById(R.id.alert_pref_title)).setText(title);
            ((TextView) currentAlertView.findViewById(R.id.alert_pref_text)).setText(description);
            BadgeView childBadgeView = currentAlertView.findViewById(R.id.alert_content_tile_badgeview);
            ((SwitchCompat) currentAlertView.findViewById(R.id.alert_pref_switch)).setChecked(false);
            // Only rows with a slider popup are given the bottom border in initFields.
            if (addBottomBorder) {
                currentAlertView.findViewById(R.id.bottomAlert).setVisibility(View.VISIBLE);
            } else {
                currentAlertView.findViewById(R.id.bottomAlert).setVisibility(View.GONE);
            }

            // Badges show only for environmental rows until the CO2 badge has been marked as
            // shown; any other group hides both badges, so a later group does not reset them.
            if (alertType.getGroup() == AlertUtils.AlertPrefTypeAdapter.AlertGroup.ENVIRONMENTAL_IMPACT && !PreferencesUtils.getInstance().hasShownCo2AlertBadge(getContext())) {
                parentBadgeView.show();
                childBadgeView.show();
            } else {
                parentBadgeView.hide();
                childBadgeView.hide();
            }
            // add panel
            alertGroup.addView(currentAlertView);
            return currentAlertView;
        }
        return null;
    }

    /**
     * Copies delivered preferences into the rows. For each row present in the map it sets the
     * switch, records the same value as the confirmed state, installs a slider configurator where
     * the row has a popup, and finally unlocks the switch listener.
     */
    private void updateAlertView(final NotificationPreferences notificationPreferences) {
        this.preferences = notificationPreferences;
        final boolean enable_energy_overrun_eur;
        boolean enable_energy_overrun_wh;
        boolean enable_daily_consumption;
        boolean enable_weekly_consumption;
        boolean enable_monthly_consumption;
        boolean enable_custom_overheated;
        boolean enable_custom_min_overheated;
        boolean enable_warning_cutoff;
        boolean unplug_warning;
        boolean enable_daily_co2_notif;
        boolean enable_co2_emission_peak;
        int id;
        AlertAdapter alert;
        // The flag is a nullable Integer, so null is tested first to avoid unboxing it; only the
        // value 1 turns the alert on, while null, 0 or any other number leaves it off.
        if (null != preferences.getEnergyOverrunEurEnabled() && this.preferences.getEnergyOverrunEurEnabled() == 1) {
            enable_energy_overrun_eur = true;
        } else {
            enable_energy_overrun_eur = false;
        }
        alert = alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW);
        // Skips rows that were not built, such as the euro row for users without price access.
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_energy_overrun_eur);
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).setIsOn(enable_energy_overrun_eur);
            // Configurators are installed only here, and openPopup refuses to show a popup without
            // one, so slider rows cannot open until preferences have arrived.
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).setSliderConfigurator(new OldPriceSliderConfigurator(this.preferences.getEnergyOverrunMinEur(), 20, this.preferences.getEnergyOverrunMaxEur()));
            // From now on a change of this switch runs the post logic in
            // AlertAdapter.initPopupOpening.
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).setInitialisationFinished(true);
        }

        if (null != preferences.getEnergyOverrunWhEnabled() && this.preferences.getEnergyOverrunWhEnabled() == 1) {
            enable_energy_overrun_wh = true;
        } else {
            enable_energy_overrun_wh = false;
        }
        alert = alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_energy_overrun_wh);
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).setIsOn(enable_energy_overrun_wh);
            // The watt-hour slider is built from the stored minimum, the fixed value 100000 and
            // the stored current threshold.
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).setSliderConfigurator(new LogarithmicSliderConfigurator(this.preferences.getEnergyOverrunMinWh(), 100000, this.preferences.getEnergyOverrunMaxWh()));
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).setInitialisationFinished(true);
        }

        //Daily
        if (null != preferences.getDailyConsumptionEnabled() && this.preferences.getDailyConsumptionEnabled() == 1) {
            enable_daily_consumption = true;
        } else {
            enable_daily_consumption = false;
        }
        alert = alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_daily_consumption);
            alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).setIsOn(enable_daily_consumption);
            alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).setInitialisationFinished(true);
        }

        //Weekly
        if (null != preferences.getWeeklyConsumptionEnabled() && this.preferences.getWeeklyConsumptionEnabled() == 1) {
            enable_weekly_consumption = true;
        } else {
            enable_weekly_consumption = false;
        }
        alert = alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_weekly_consumption);
            alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).setIsOn(enable_weekly_consumption);
            alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).setInitialisationFinished(true);
        }

        //Monthly
        if (null != preferences.getMonthlyConsumptionEnabled() && this.preferences.getMonthlyConsumptionEnabled() == 1) {
            enable_monthly_consumption = true;
        } else {
            enable_monthly_consumption = false;
        }
        alert = alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_monthly_consumption);
            alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).setIsOn(enable_monthly_consumption);
            alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).setInitialisationFinished(true);
        }

        //Prevention
        if (null != preferences.getCustomMinPowerLimitEnabled() && this.preferences.getCustomMinPowerLimitEnabled() == 1) {
            enable_custom_min_overheated = true;
        } else {
            enable_custom_min_overheated = false;
        }
        alert = alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_custom_min_overheated);
            alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).setIsOn(enable_custom_min_overheated);
            // The power sliders get 0 and -1 for the first two arguments and the stored limit as
            // the current value; their displayable maximum is set later from the measured
            // subscribed power.
            alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).setSliderConfigurator(new LogarithmicSliderConfigurator(0, -1, this.preferences.getCustomPowerLimitMinW()));
            alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).setInitialisationFinished(true);
        }

        if (null != preferences.getCustomMaxPowerLimitEnabled() && this.preferences.getCustomMaxPowerLimitEnabled() == 1) {
            enable_custom_overheated = true;
        } else {
            enable_custom_overheated = false;
        }
        alert = alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_custom_overheated);
            alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).setIsOn(enable_custom_overheated);
            alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).setSliderConfigurator(new LogarithmicSliderConfigurator(0, -1, this.preferences.getCustomPowerLimitMaxW()));
            alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).setInitialisationFinished(true);
        }

        if (null != preferences.getCutoffWarningEnabled() && this.preferences.getCutoffWarningEnabled() == 1) {
            enable_warning_cutoff = true;
        } else {
            enable_warning_cutoff = false;
        }

        // The cutoff row exists only on the French market flavor, hence the lookup may return
        // null.
        alert = alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            ((SwitchCompat) alert.getView().findViewById(R.id.alert_pref_switch)).setChecked(enable_warning_cutoff);
            alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).setIsOn(enable_warning_cutoff);
            alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).setInitialisationFinished(true);
        }

        // Unplug
        if (null != preferences.getUnplugEnabled() && this.preferences.getUnplugEnabled() == 1) {
            unplug_warning = true;
        } else {
            unplug_warning = false;
        }
        alert = alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(unplug_warning);
            alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).setIsOn(unplug_warning);
            alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).setInitialisationFinished(true);
        }

        // CO2 daily
        enable_daily_co2_notif = this.preferences.isCo2DailyNotifEnable();
        alert = alerts.get(ALERT_DAILY_CO2_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_daily_co2_notif);
            alerts.get(ALERT_DAILY_CO2_ID_VIEW).setIsOn(enable_daily_co2_notif);
            alerts.get(ALERT_DAILY_CO2_ID_VIEW).setInitialisationFinished(true);
        }

        // CO2 Emission Peak
        enable_co2_emission_peak = this.preferences.isCo2EmissionPeakEnable();
        alert = alerts.get(ALERT_CO2_PEAK_ID_VIEW);
        if (alert != null && alert.getView() != null) {
            id = R.id.alert_pref_switch;
            ((SwitchCompat) alert.getView().findViewById(id)).setChecked(enable_co2_emission_peak);
            alerts.get(ALERT_CO2_PEAK_ID_VIEW).setIsOn(enable_co2_emission_peak);
            alerts.get(ALERT_CO2_PEAK_ID_VIEW).setInitialisationFinished(true);
        }
    }

    /**
     * Locks or unlocks every switch; the euro and cutoff rows are null-checked because they may
     * not have been built, while the others are expected in the map.
     */
    private void enableSwitchClick(final boolean enable) {
        if (alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW) != null) {
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        }
        alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        if (alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW) != null) {
            alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        }
        alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_DAILY_CO2_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
        alerts.get(ALERT_CO2_PEAK_ID_VIEW).getView().findViewById(R.id.alert_pref_switch).setEnabled(enable);
    }

    /**
     * Shows the slider popup for the row with the given id, handing it that row's adapter; unknown
     * ids do nothing.
     */
    private void openPopup(int idClickedView) {
        AlertAdapter adapter = alerts.get(idClickedView);
        if (adapter != null) {
            AlertPopupSingleSlider popup = adapter.getPopup();
            // Requires an attached activity, a popup that is neither showing nor already added (so
            // a double tap does not show it twice) and a slider configurator, which exists only
            // after preferences arrived.
            if (getActivity() != null && popup != null && !popup.isShowing() && !popup.isAdded() && adapter.getSliderConfigurator() != null) {
                popup.setAlertAdapter(adapter);
                // This fragment becomes the target, and it implements
                // AlertPopup.AlertPopupCloseListener for the result.
                popup.setTargetFragment(this, HTTP_GET);
                popup.show(getActivity().getSupportFragmentManager(), "PopupDialogFragment");
            }
        }
    }

    /**
     * Called after a successful post: each switch's current position becomes the row's confirmed
     * isOn state, so a later failure rolls back to it.
     */
    public void updateSwitchValues() {
        if (alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW) != null) {
            alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        }
        alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        if (alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW) != null) {
            alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        }
        alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_DAILY_CO2_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_DAILY_CO2_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alerts.get(ALERT_CO2_PEAK_ID_VIEW).setIsOn(((SwitchCompat) alerts.get(ALERT_CO2_PEAK_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
    }

    /**
     * Called after a failed post: puts each switch back to the row's last confirmed isOn state.
     */
    private void resetSwitchValues() {
        if (alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW) != null) {
            ((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).isOn());
        }
        ((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).isOn());
        if (alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW) != null) {
            ((SwitchCompat) alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).isOn());
        }
        ((SwitchCompat) alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_DAILY_CO2_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_DAILY_CO2_ID_VIEW).isOn());
        ((SwitchCompat) alerts.get(ALERT_CO2_PEAK_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).setChecked(alerts.get(ALERT_CO2_PEAK_ID_VIEW).isOn());
    }

    /**
     * Asks the service to fetch preferences, passing the current working copy and this fragment as
     * listener; results reach the view through the observer set up in onCreate.
     */
    public void getAlertPreferencesRequest() {
        alertService.getNotificationPreferences(requireActivity(), preferences, true, this);
    }

    /**
     * Rebuilds every enabled flag from the switch positions, then posts the whole preference set,
     * thresholds included, so one toggle sends all settings.
     */
    public void updateAlertPreferencesRequest() {
        // The && binds tighter than ?:, so a missing euro row gives 0; with the row present and
        // checked the result is 1.
        preferences.setEnergyOverrunEurEnabled(alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW) != null && ((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setEnergyOverrunWhEnabled(((SwitchCompat) alerts.get(ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setDailyConsumptionEnabled(((SwitchCompat) alerts.get(ALERT_DAILY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setWeeklyConsumptionEnabled(((SwitchCompat) alerts.get(ALERT_WEEKLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setMonthlyConsumptionEnabled(((SwitchCompat) alerts.get(ALERT_MONTHLY_CONSUMPTION_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setCustomMinPowerLimitEnabled(((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setCustomMaxPowerLimitEnabled(((SwitchCompat) alerts.get(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setCutoffWarningEnabled(alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW) != null && ((SwitchCompat) alerts.get(ALERT_PREVENTION_WARNING_CUTOFF_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        preferences.setUnplugEnabled(((SwitchCompat) alerts.get(ALERT_OPERATION_UNPLUG_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked() ? 1 : 0);
        // The CO2 settings are stored as booleans, unlike the 1/0 integer flags above.
        preferences.setCo2DailyNotifEnable(((SwitchCompat) alerts.get(ALERT_DAILY_CO2_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        preferences.setCo2EmissionPeakEnable(((SwitchCompat) alerts.get(ALERT_CO2_PEAK_ID_VIEW).getView().findViewById(R.id.alert_pref_switch)).isChecked());
        alertService.postNotificationPreferences(requireActivity(), preferences, this);
    }

    /**
     * Shows a progress dialog at once and fetches the current power measure in the background; the
     * task opens the popup for idClickedView when the measure arrives.
     */
    public void getPowerRequest(final int idClickedView) {
        PowerHttpRequestTask powerHttpRequestTask = new PowerHttpRequestTask(this,
                idClickedView,
                ProgressDialog.show(getContext(),
                        getString(R.string.webservice_get_progress_message),
                        getString(R.string.wait_message_light)));
        powerHttpRequestTask.execute();
    }

    @Override
    public void onFinishAlertPopup(int idOfAlertPopup, int returnedValue) {
        // For example, a new minimum of 5000 W while the maximum is enabled at 3000 W is rejected
        // with a toast, and nothing is stored or posted.
        if (allowToSendQueryToBackend(idOfAlertPopup, returnedValue)) {
            if (idOfAlertPopup == ALERT_CONSUMPTION_ENERGY_CUSTOM_EUR_ID_VIEW) {
                preferences.setEnergyOverrunMaxEur(returnedValue);
                preferences.setEnergyOverrunEurEnabled(1);
            }
            if (idOfAlertPopup == ALERT_CONSUMPTION_ENERGY_CUSTOM_WH_ID_VIEW) {
                preferences.setEnergyOverrunMaxWh(returnedValue);
                preferences.setEnergyOverrunWhEnabled(1);
            }
            if (idOfAlertPopup == ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW) {
                preferences.setCustomPowerLimitMinW(returnedValue);
                preferences.setCustomMinPowerLimitEnabled(1);
            }
            if (idOfAlertPopup == ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW) {
                preferences.setCustomPowerLimitMaxW(returnedValue);
                preferences.setCustomMaxPowerLimitEnabled(1);
            }
            // The post runs even when the id matches none of the four slider rows, sending the
            // preferences unchanged.
            alertService.postNotificationPreferences(requireActivity(), preferences, this);
        }
    }

    /**
     * Returns true on every call, whatever the fragment's state.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Asynchronous task fetching the current power measure from the web service
     */
    private static class PowerHttpRequestTask extends AsyncTask<Void, Void, Measure> {

        /**
         * Row id whose popup should open once the measure is back.
         */
        private final int idClickedView;
        /**
         * Dialog created by getPowerRequest; it is dismissed in onPostExecute only when the
         * activity is still alive.
         */
        private ProgressDialog progressDialog;
        /**
         * The task is a static nested class and holds the fragment only weakly, so a pending
         * request does not keep a closed screen in memory.
         */
        private WeakReference<Fragment> fragmentReference;

        PowerHttpRequestTask(Fragment fragment, int idClickedView, ProgressDialog progressDialog) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.idClickedView = idClickedView;
            this.progressDialog = progressDialog;
        }

        @Override
        protected Measure doInBackground(Void... params) {
            Fragment fragment = fragmentReference.get();
            Activity activity = null;
            if (fragment != null) {
                activity = fragment.getActivity();
            }
            // Works only while the activity exists and is neither finishing nor destroyed;
            // otherwise it returns null without calling the web service.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Get the measure data
                MeasureWebServiceClientAdapter measureWebServiceClientAdapter = new MeasureWebServiceClientAdapter(fragmentReference.get().getContext());
                if (measureWebServiceClientAdapter.isOnline()) {
                    Integer userId = PreferencesUtils.getInstance().getUserId(activity);
                    String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(activity.getApplicationContext());
                    String mobileId = PreferencesUtils.getInstance().getMobileId(activity);
                    Measure measure = new Measure();
                    // The client's get fills the Measure in place and returns 0 on success; any
                    // other value counts as failure.
                    Boolean isSuccessful = measureWebServiceClientAdapter.get(measure, userId, subscriptionId, mobileId, true) == 0;

                    if (isSuccessful) {
                        return measure;
                    } else {
                        // A failed or offline request shows an error toast here and returns null.
                        ErrorUtils.showErrorToast(activity, R.string.webservice_get_error);
                    }
                } else {
                    // Display 'no network' error
                    ErrorUtils.showErrorToast(activity, R.string.no_network_error);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Measure measure) {
            // Re-reads the weak reference, since the fragment may have gone while the request ran.
            Fragment fragment = fragmentReference.get();
            Activity activity = null;
            if (fragment != null) {
                activity = fragment.getActivity();
            }

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                if (measure != null) {
                    // Both power sliders get new maximums, whichever of the two was tapped, so
                    // they stay based on the same subscribed power; other ids open nothing.
                    if (idClickedView == ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW || idClickedView == ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW) {
                        setMaxValueForViewIfPossible(ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW, (int) measure.getSubscribed());
                        // The subscribed power is converted to int before the factor is applied
                        // and again after, so a reading such as 6000.7 is used as 6000.
                        setMaxValueForViewIfPossible(ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW, (int) ((int) measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR));
                        ((ManageAlertFragment) fragmentReference.get()).openPopup(idClickedView);
                    }
                } else {
                    ErrorUtils.showErrorToast(activity, R.string.webservice_get_error);
                }
                // The dialog is dismissed only inside the alive check, after success or failure.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Sets the largest value the row's slider may show; does nothing when the row is missing
         * or has no configurator yet.
         */
        private void setMaxValueForViewIfPossible(int id, int newValue) {
            AlertAdapter adapter = ((ManageAlertFragment) fragmentReference.get()).alerts.get(id);
            if (adapter != null && adapter.getSliderConfigurator() != null) {
                adapter.getSliderConfigurator().setMaxDisplayable(newValue);
            }
        }
    }

    /**
     * Returns false, with a toast, when a minimum power limit would exceed an enabled maximum or a
     * maximum would fall below an enabled minimum. Equal values pass, as do any other ids.
     */
    private boolean allowToSendQueryToBackend(int idOfAlertPopup, int returnedValue) {
        // The minimum is compared only when the maximum alert is on; with it off any minimum is
        // accepted.
        if (idOfAlertPopup == ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW && null != preferences.getCustomMaxPowerLimitEnabled() && preferences.getCustomMaxPowerLimitEnabled() == 1) {
            if (returnedValue > preferences.getCustomPowerLimitMaxW()) {
                Toast.makeText(getActivity(), R.string.min_max_value_error, Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (idOfAlertPopup == ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW && null != preferences.getCustomMinPowerLimitEnabled() && preferences.getCustomMinPowerLimitEnabled() == 1) {
            if (returnedValue < preferences.getCustomPowerLimitMinW()) {
                Toast.makeText(getActivity(), R.string.min_max_value_error, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Reached for accepted limits and for every id other than the two power limits.
        return true;
    }

    @Override
    public void onGetNotificationPreferencesStarted() {
        // Switches stay locked from the start of a fetch until the observer in onCreate delivers
        // the preferences.
        enableSwitchClick(false);
    }

    @Override
    public void onPostNotificationPreferencesFinished(final boolean success) {
        // Success confirms the switch positions, failure restores the last confirmed ones.
        if (success) {
            updateSwitchValues();
        } else {
            resetSwitchValues();
        }
    }

    /**
     * Inner (non-static) class so its listeners can call the fragment's openPopup,
     * getPowerRequest, preferences and allowToSendQueryToBackend. One instance per row, keyed in
     * alerts by its id.
     */
    public class AlertAdapter {
        /**
         * Last confirmed on/off state: set from delivered preferences or after a successful post,
         * and used to roll the switch back after a failed one.
         */
        private boolean isOn = false;
        private AlertPopupSingleSlider popup = null;
        private SliderConfigurator configurator;
        private View view = null;
        /**
         * Stays false until updateAlertView has filled the row, so the switch listener ignores
         * changes made during setup.
         */
        private boolean initialisationFinished = false;
        private int id;
        /**
         * Built from the group given to the constructor; initPopupOpening reads its group to
         * choose how a row tap opens the popup.
         */
        private AlertUtils.AlertPrefTypeAdapter type;

        public AlertAdapter(int id, boolean isOn, AlertUtils.AlertPrefTypeAdapter.AlertGroup group) {
            this.id = id;
            this.isOn = isOn;
            this.type = new AlertUtils.AlertPrefTypeAdapter(group);
        }

        public int getId() {
            return id;
        }

        public boolean isOn() {
            return isOn;
        }

        public AlertPopupSingleSlider getPopup() {
            return popup;
        }

        /**
         * Re-runs initPopupOpening so a row whose view is already set gains its click listener.
         */
        public void setPopup(AlertPopupSingleSlider popup) {
            this.popup = popup;
            initPopupOpening();
        }

        public void setIsOn(boolean isOn) {
            this.isOn = isOn;
        }

        public AlertUtils.AlertPrefTypeAdapter getType() {
            return this.type;
        }

        public SliderConfigurator getSliderConfigurator() {
            return configurator;
        }

        public void setSliderConfigurator(SliderConfigurator configurator) {
            this.configurator = configurator;
        }

        public View getView() {
            return view;
        }

        /**
         * Re-runs initPopupOpening, which needs the view to attach listeners.
         */
        public void setView(View view) {
            this.view = view;
            initPopupOpening();
        }

        public boolean isInitialisationFinished() {
            return initialisationFinished;
        }

        public void setInitialisationFinished(boolean initialisationFinished) {
            this.initialisationFinished = initialisationFinished;
        }

        /**
         * Wires the row: with a popup, a tap opens it directly for consumption rows or after a
         * power fetch for prevention rows; every row gets a switch listener. Running this twice
         * leaves only the later listeners in place, since each setter keeps one listener.
         */
        private void initPopupOpening() {
            if (this.view != null) {
                if (this.popup != null) {
                    this.view.setOnClickListener(clickedView -> {
                        // Taps on the switch itself are excluded so toggling never opens a popup.
                        if (clickedView.getId() != R.id.alert_pref_switch) {
                            if (getType().getGroup() == AlertUtils.AlertPrefTypeAdapter.AlertGroup.CONSUMPTION) {
                                openPopup(view.getId());
                            } else if (getType().getGroup() == AlertUtils.AlertPrefTypeAdapter.AlertGroup.PREVENTION) {
                                // The row view is the clicked view, so its id is the generated key
                                // for this alert.
                                getPowerRequest(clickedView.getId());
                            }
                        }
                    });
                }
                final SwitchCompat settingSwitch = view.findViewById(R.id.alert_pref_switch);
                settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes before initialisation are ignored; the power limits are then
                        // validated from their stored thresholds in either switch direction.
                        if (initialisationFinished) {
                            boolean allowedToSend = true;
                            // For example, with the maximum enabled at 1500 W and a stored minimum
                            // of 2000 W, toggling the minimum switch is rejected and the switch
                            // flips back.
                            if (id == ALERT_PREVENTION_CUSTOM_MIN_POWER_ID_VIEW) {
                                allowedToSend = allowToSendQueryToBackend(id, preferences.getCustomPowerLimitMinW());
                            }
                            if (id == ALERT_PREVENTION_CUSTOM_MAX_POWER_ID_VIEW) {
                                allowedToSend = allowToSendQueryToBackend(id, preferences.getCustomPowerLimitMaxW());
                            }

                            if (allowedToSend) {
                                // An accepted change posts every switch position and threshold at
                                // once.
                                updateAlertPreferencesRequest();
                            } else {
                                // Revert the switch without triggering this listener again
                                settingSwitch.setOnCheckedChangeListener(null);
                                settingSwitch.setChecked(!isChecked);
                                settingSwitch.setOnCheckedChangeListener(this);
                            }
                        }
                    }
                });
            }
        }
    }
}
