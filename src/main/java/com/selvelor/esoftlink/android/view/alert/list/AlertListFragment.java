/*
 * Shows the user's alert list and keeps it in step with the server. GetAlertsTask fetches
 * notifications in the background, and fillAlertList merges them with locally built "new feature"
 * entries whose read state lives in preferences, sorts them and binds them to the ListView. Item
 * clicks mark an alert read through UpdateAlertTask, then route to a screen of the HomeActivity
 * host or log an analytics event. The clear button, and hiding the page, run ClearAlertTask. An
 * unread count observed from the activity-scoped AlertService triggers reloads and shows or hides
 * the clear button. Resume and visibility changes restart loading, and pause cancels any running
 * task.
 */
package com.selvelor.esoftlink.android.view.alert.list;

import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.NotificationsWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Notification;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.blur.Blur;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.alert.AlertService;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class AlertListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Alert type codes compared with Notification.getType() in onItemClick; the four NOTIF_NEW_*
     * types belong to the entries built locally in fillAlertList rather than fetched from the
     * server, and NOTIF_NEW_FUNC groups those four.
     */
    public static final int NOTIF_USAGES_DECOMPOSITION = 110;
    static final int NOTIF_BLE_OTA = 120;
    static final int NOTIF_END_SIGNAL_PRICE = 102;
    static final int NOTIF_NEW_ENV_IMPACT_FUNC_TYPE = 85569;
    static final int NOTIF_NEW_HOME_COMPARATOR_FUNC_TYPE = 85570;
    static final int NOTIF_NEW_EXPERT_MODE_FUNC_TYPE = 85571;
    static final int NOTIF_NEW_DECOMPOSITION_FUNC_TYPE = 85572;
    static final List<Integer> NOTIF_NEW_FUNC = Arrays.asList(NOTIF_NEW_ENV_IMPACT_FUNC_TYPE, NOTIF_NEW_HOME_COMPARATOR_FUNC_TYPE, NOTIF_NEW_EXPERT_MODE_FUNC_TYPE, NOTIF_NEW_DECOMPOSITION_FUNC_TYPE);
    /**
     * The running GetAlertsTask, or null once clearTasks has cancelled or dropped it.
     */
    private AsyncTask<Void, Void, Void> taskGetData;
    private TextView clearTV;
    private View alertListLoader;
    /**
     * The running ClearAlertTask; clearTasks cancels it if unfinished, re-enables clearTV and sets
     * this to null.
     */
    private AsyncTask<Void, Void, Integer> taskClearAlert;
    private ListView notificationsList;
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity
     * shares one instance and its unread counter.
     */
    private AlertService alertService;
    private BadgeView alertBadgeView;
    private RelativeLayout alertListContainer;

    /**
     * Stores the label in the arguments bundle under the key "label".
     */
    public static AlertListFragment newInstance(String label) {
        AlertListFragment fragment = new AlertListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_alerting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        alertListContainer = view.findViewById(R.id.alertListContainer);
        TextView manageAlertTv = view.findViewById(R.id.manage_alert_tv);
        // ORing keeps the TextView's existing paint flags and only adds underlining.
        manageAlertTv.setPaintFlags(manageAlertTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manageAlertTv.setOnClickListener(v -> {
            // Once the trial has ended the tap does nothing, and the same check guards the clear
            // button.
            if (!PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                Router.gotoManagerAlerts(getActivity(), getChildFragmentManager(), ManageAlertFragment.EXTRA_EXPAND_NONE);
            }
        });
        TextView emptyView = view.findViewById(R.id.emptyElement);
        alertListLoader = view.findViewById(R.id.alertListLoader);
        alertListLoader.setVisibility(View.VISIBLE);
        notificationsList = view.findViewById(R.id.listView);
        // The ListView swaps to emptyElement whenever its adapter has no items, including before
        // any adapter is set.
        notificationsList.setEmptyView(emptyView);
        clearTV = view.findViewById(R.id.clear_tv);
        clearTV.setOnClickListener(v -> {
            if (!PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                // The button stays disabled until ClearAlertTask's onPostExecute, or its
                // cancellation in clearTasks, re-enables it,
                // which blocks repeated taps.
                v.setEnabled(false);
                // The four local feature entries are marked read in preferences before the server
                // call, so the next fillAlertList builds them as read even if clearing on the
                // server fails.
                PreferencesUtils.getInstance().setHasReadNewNotifEnvImpact(getContext(), true);
                PreferencesUtils.getInstance().setHasReadHomeComparatorNotif(getContext(), true);
                PreferencesUtils.getInstance().setHasReadExpertModeNotif(getContext(), true);
                PreferencesUtils.getInstance().setHasReadNewNotifDecomposition(getContext(), true);
                // The clear button is hidden at once; a later unread count or reload shows it
                // again if unread alerts remain.
                taskClearAlert = new ClearAlertTask(this).execute();
                updateClearLayoutVisibility(0);
            }
        });
        alertBadgeView = view.findViewById(R.id.manage_alert_tv_badge);
        // With the trial ended, a TrialDialogFragment is placed in the placeholder container;
        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved.
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            TrialDialogFragment placeHolder = TrialDialogFragment.newInstance(TrialDialogFragment.TrialType.ALERT, false);
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.alertList_place_holder, placeHolder);
            transaction.commitAllowingStateLoss();
            view.findViewById(R.id.alertList_place_holder).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final AlertListFragment fragment = this;
        // Observing with getViewLifecycleOwner removes the observer when this fragment's view is
        // destroyed, so the callback never touches a dead view.
        alertService = new ViewModelProvider(requireActivity()).get(AlertService.class);
        alertService.observeUnreadNotificationLiveData().observe(getViewLifecycleOwner(),
                unreadCount -> fragment.onUnreadAlertTaskCallBack((int) unreadCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current, already sorted list.
        Notification alert = ((Notification) notificationsList.getAdapter().getItem(position));
        // End-of-signal-price alerts are not marked read here; they stay unread so the survey
        // branch below, which needs !isRead(), still opens. Every other unread alert gets its icon
        // and flag changed at once, before the server confirms.
        if (!alert.isRead() && alert.getType() != NOTIF_END_SIGNAL_PRICE) {
            AlertTypeIcon alertTypeIcon = view.findViewById(R.id.alert_icon);
            alertTypeIcon.setReadAlert(true);
            alertTypeIcon.refreshView();
            alert.setIsRead(true);
            // UpdateAlertTask confirms with the server and reverts the flag and icon if the server
            // reports failure.
            new UpdateAlertTask(this, alert, alertTypeIcon).execute();
        }
        String alertContentStr = alert.getTitle();
        // The cast requires the host activity to be a HomeActivity.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            // Type codes are checked first; only alerts with none of these types fall through to
            // matching on the title text.
            if (alert.getType() == NOTIF_BLE_OTA) {
                Router.gotToBleOta(activity);
            } else if (alert.getType() == NOTIF_END_SIGNAL_PRICE && !alert.isRead()) {
                Router.gotToSignalPriceSurvey(getActivity(), alert.getSpecialPricingId());
            } else if (alert.getType() == NOTIF_USAGES_DECOMPOSITION) {
                activity.displayUsagesDecompositionPeriodValidator(true);
            } else if (alert.getType() == NOTIF_NEW_DECOMPOSITION_FUNC_TYPE) {
                activity.displayUsagesDecompositionPeriodValidator(false);
                PreferencesUtils.getInstance().setHasReadNewNotifDecomposition(getContext(), true);
            } else if (alert.getType() == NOTIF_NEW_ENV_IMPACT_FUNC_TYPE) {
                AnalyticsUtil.sendInteraction("RTE_CO2", "clic_alerte_inapp", "clic_alerte_inapp_nouveaute_CO2");
                PreferencesUtils.getInstance().setHasReadNewNotifEnvImpact(getContext(), true);
                activity.displayEnvironmentalImpactFragmentWithAction(false);
            } else if (alert.getType() == NOTIF_NEW_HOME_COMPARATOR_FUNC_TYPE) {
                AnalyticsUtil.sendInteraction("Comparateur_foyer", "clic_alerte_inapp", "clic_alerte_inapp_nouveaute_Comp_foyer");
                PreferencesUtils.getInstance().setHasReadHomeComparatorNotif(getContext(), true);
                activity.displayMenuFragmentAndLaunchHomeComparator();
            } else if (alert.getType() == NOTIF_NEW_EXPERT_MODE_FUNC_TYPE) {
                PreferencesUtils.getInstance().setHasReadExpertModeNotif(getContext(), true);
                activity.displayMenuFragmentAndScrollToExpertModeTile();
            } else if (alertContentStr != null && !alertContentStr.isEmpty()) {
                // Localized titles are matched against string resources in branch order, and the
                // first match wins. A title containing both the daily and the weekly report text,
                // for example, takes the daily branch.
                if (alertContentStr.startsWith(getString(R.string.signal_price_tariff_low_full_text)) // for special tariff alerts
                        || alertContentStr.startsWith(getString(R.string.signal_price_tariff_high_full_text))) {
                    // The title is lowercased and trimmed and the resource is trimmed; an ending
                    // with the "incoming" text counts as an upcoming special tariff, anything else
                    // as the start of one.
                    if (alertContentStr.toLowerCase().trim().endsWith(getString(R.string.signal_price_tariff_incoming).trim())) {
                        AnalyticsUtil.sendInteraction("Signal_prix", "clic_alerte_inapp", "clic_alerte_inapp_prev_tarif_special");
                    } else {
                        AnalyticsUtil.sendInteraction("Signal_prix", "clic_alerte_inapp", "clic_alerte_inapp_debut_tarif_special");
                    }
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_energy_wh_day_title).toLowerCase())
                        || alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_energy_eur_day_title).toLowerCase())) { // for conso limit alerts
                    // If a title contains both the Wh and the euro texts, the Wh event is logged.
                    if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_energy_wh_day_title).toLowerCase())) {
                        AnalyticsUtil.sendInteraction("Conso", "clic_alerte_inapp", "clic_alerte_inapp_limite_conso_kWh");
                    } else {
                        AnalyticsUtil.sendInteraction("Conso", "clic_alerte_inapp", "clic_alerte_inapp_limite_conso_euro");
                    }
                    activity.displayConsumptionFragmentWithAction(Constants.ActionType.CONSUMPTION_WIDGET_WITH_OPENED_METER, false);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_daily_report_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("Conso", "clic_alerte_inapp", "clic_alerte_inapp_conso_quotidienne");
                    activity.displayConsumptionFragmentWithAction(Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_WEEK, false);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_weekly_report_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("Conso", "clic_alerte_inapp", "clic_alerte_inapp_conso_hebdomadaire");
                    activity.displayConsumptionFragmentWithAction(Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_MONTH, false);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_consumption_monthly_report_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("Conso", "clic_alerte_inapp", "clic_alerte_inapp_conso_mensuelle");
                    activity.displayConsumptionFragmentWithAction(Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_YEAR, false);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.alert_warning_cutoff_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("Puissance", "clic_alerte_inapp", "clic_alerte_inapp_risque_coupure");
                    activity.displayPowerFragmentWithAction(Constants.ActionType.POWER_WIDGET);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_prevention_overheated_custom_min_title).toLowerCase())
                        || alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_prevention_overheated_custom_max_title).toLowerCase())) {
                    // If a title contains both the minimum and the maximum power texts, the
                    // minimum event is logged.
                    if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_prevention_overheated_custom_min_title).toLowerCase())) {
                        AnalyticsUtil.sendInteraction("Puissance", "clic_alerte_inapp", "clic_alerte_inapp_puissance_minimale");
                    } else {
                        AnalyticsUtil.sendInteraction("Puissance", "clic_alerte_inapp", "clic_alerte_inapp_puissance_maximale");
                    }
                    activity.displayPowerFragmentWithAction(Constants.ActionType.POWER_WIDGET_GRAPH_INSTANT_NOW);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_operation_atome_connection_lost_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("Connexion_Atome", "clic_alerte_inapp", "clic_alerte_inapp_cl\u00e9_d\u00e9branch\u00e9e");
                    activity.displayPowerFragmentWithAction(Constants.ActionType.FAQ_8);
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_env_impact_daily_co2_title).toLowerCase())) {
                    // The two CO2 alert kinds only log an event and navigate nowhere.
                    AnalyticsUtil.sendInteraction("RTE_CO2", "clic_alerte_inapp", "clic_alerte_inapp_CO2_quotidienne");
                } else if (alertContentStr.toLowerCase().contains(getString(R.string.manage_alert_env_impact_peak_co2_title).toLowerCase())) {
                    AnalyticsUtil.sendInteraction("RTE_CO2", "clic_alerte_inapp", "clic_alerte_inapp_pic_emission");
                } else {
                    // Any other non-empty title is logged under a generic category; a null or
                    // empty title logs nothing and navigates nowhere.
                    AnalyticsUtil.sendInteraction("UI_Admin", "clic_alerte_inapp", "clic_alerte_inapp_UI_Admin");
                }
            }
        }
    }

    /**
     * Handles unread count changes from AlertService. A positive count reloads the list, and any
     * exception from starting that reload is logged instead of thrown. Zero only hides the clear
     * button.
     */
    private void onUnreadAlertTaskCallBack(int unreadAlerts) {
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (unreadAlerts > 0) {
                try {
                    updateAlertsList();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            updateClearLayoutVisibility(unreadAlerts);
        }
    }

    /**
     * Does nothing while clearTV has not been bound. The button shows only for a count above zero.
     */
    private void updateClearLayoutVisibility(int unreadAlerts) {
        if (clearTV != null) {
            if (unreadAlerts > 0) {
                clearTV.setVisibility(View.VISIBLE);
            } else {
                clearTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes ownership of the list passed in, which is the GetAlertsTask's list, and adds to and
     * sorts it in place. The local entries are inserted at index 0, but their final position comes
     * from the sort. The CO2 and decomposition entries are added only when the user has access to
     * those features.
     */
    private void fillAlertList(List<Notification> tmpAlertList) {
        tmpAlertList.add(0, createTemporaryNotification(R.string.home_comparator_new_alert_message, NOTIF_NEW_HOME_COMPARATOR_FUNC_TYPE, PreferencesUtils.getInstance().hasReadHomeComparatorNotif(getContext()), PreferencesUtils.getNewHCAndRTENotifDateTime(getContext())));
        tmpAlertList.add(0, createTemporaryNotification(R.string.expert_mode_new_alert_message, NOTIF_NEW_EXPERT_MODE_FUNC_TYPE, PreferencesUtils.getInstance().hasReadExpertModeNotif(getContext()), PreferencesUtils.getNewExpertModeNotifDateTime(getContext())));
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            tmpAlertList.add(0, createTemporaryNotification(R.string.environmental_impact_new_alert_message, NOTIF_NEW_ENV_IMPACT_FUNC_TYPE, PreferencesUtils.getInstance().hasReadNewNotifEnvImpact(getContext()), PreferencesUtils.getNewHCAndRTENotifDateTime(getContext())));
        }
        if (PreferencesUtils.getInstance().hasUserAccessToDecomposition(getContext())) {
            tmpAlertList.add(0, createTemporaryNotification(R.string.decomposition_new_alert_message, NOTIF_NEW_DECOMPOSITION_FUNC_TYPE, PreferencesUtils.getInstance().hasReadNewNotifDecomposition(getContext()), PreferencesUtils.getNewDecompositionNotifDateTime(getContext())));
        }
        // newest first, alerts without a date last
        Collections.sort(tmpAlertList, (alert1, alert2) -> {
            if (alert1.getCreationDate() == null) {
                return alert2.getCreationDate() == null ? 0 : 1;
            } else if (alert2.getCreationDate() == null) {
                return -1;
            } else {
                return alert2.getCreationDate().compareTo(alert1.getCreationDate());
            }
        });

        // This count includes the local feature entries, so an unread one keeps the clear button
        // visible even when the server reports no unread alerts.
        int unreadAlerts = 0;
        for (Notification notif : tmpAlertList) {
            if (!notif.isRead()) {
                unreadAlerts++;
            }
        }
        // The adapter and item click listener are created on the first fill only; later fills pass
        // the new list to the existing adapter.
        if (notificationsList.getAdapter() == null) {
            AlertListAdapter alertListAdapter = new AlertListAdapter(getContext(), R.layout.alert_list_item, tmpAlertList);
            notificationsList.setAdapter(alertListAdapter);
            notificationsList.setOnItemClickListener(this);
        } else {
            ((AlertListAdapter) notificationsList.getAdapter()).refreshAlerts(tmpAlertList);
        }
        updateClearLayoutVisibility(unreadAlerts);
        alertListLoader.setVisibility(View.GONE);
        // Checked on every fill: with the trial ended, clicks are removed, the list is disabled
        // and the container is blurred. The loader has already been hidden above.
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            alertListContainer.setEnabled(false);
            alertListContainer.setClickable(false);
            notificationsList.setOnItemClickListener(null);
            notificationsList.setEnabled(false);
            Blur.with(getContext()).onto(alertListContainer);
        }
    }

    /**
     * Builds an in-memory Notification; the body comes from messageId, every entry uses the same
     * title resource, and read state and date come from the caller's preference values.
     */
    private Notification createTemporaryNotification(int messageId, int type, boolean hasBeenRead, DateTime creationDate) {
        Notification notif = new Notification();
        notif.setBody(getString(messageId));
        notif.setIsRead(hasBeenRead);
        notif.setTitle(getString(R.string.environmental_impact_new_alert_title));
        notif.setType(type);
        notif.setCreationDate(creationDate);
        return notif;
    }

    @Override
    public void onResume() {
        super.onResume();
        performOnResume();
    }

    /**
     * Runs only while the user-visible hint is true. clearTasks has just set taskGetData to null,
     * so each run starts a fresh GetAlertsTask and drops any running one.
     */
    private void performOnResume() {
        if (getUserVisibleHint()) {
            clearTasks();
            if (taskGetData == null
                    || taskGetData.isCancelled()
                    || (notificationsList.getAdapter() == null && isAdded())) {
                taskGetData = new GetAlertsTask(this).execute();
            }

            // The badge shows only while the CO2 badge has not been shown yet and the user has CO2
            // access; otherwise it is hidden.
            if (alertBadgeView != null) {
                if (!PreferencesUtils.getInstance().hasShownCo2AlertBadge(getContext()) && PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                    alertBadgeView.show();
                } else {

                    alertBadgeView.hide();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Tasks are cancelled before the fragment pauses, so no callback starts work on a paused
        // fragment.
        clearTasks();
        super.onPause();
    }

    /**
     * Called when the page stops being visible to the user: it starts a ClearAlertTask, which
     * marks every alert read locally and asks the server to clear all alerts.
     */
    private void fragmentIsHidden() {
        taskClearAlert = new ClearAlertTask(this).execute();
    }

    /**
     * Cancels unfinished tasks with interruption and forgets both references. Once a task is
     * cancelled, AsyncTask does not call its onPostExecute, so clearTV is re-enabled here instead
     * of there.
     */
    private void clearTasks() {
        if (taskGetData != null && taskGetData.getStatus() != AsyncTask.Status.FINISHED) {
            taskGetData.cancel(true);
        }
        if (taskClearAlert != null && taskClearAlert.getStatus() != AsyncTask.Status.FINISHED) {
            taskClearAlert.cancel(true);
            if (clearTV != null) {
                clearTV.setEnabled(true);
            }
        }
        taskClearAlert = null;
        taskGetData = null;
    }

    /**
     * Acts only when isVisible() is true, meaning the fragment is added, its view is attached and
     * it is not hidden. Becoming visible reloads like onResume, and becoming hidden clears all
     * alerts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            if (isVisibleToUser) {
                performOnResume();
            } else {

                fragmentIsHidden();
            }
        }
    }

    /*
        reload the alerts and refresh the list
    */
    private void updateAlertsList() {
        // After clearTasks, taskGetData is null, so the condition below holds and a new load
        // always starts.
        clearTasks();
        if (taskGetData == null
                || taskGetData.isCancelled()
                || (notificationsList.getAdapter() == null && isAdded())) {
            taskGetData = new GetAlertsTask(this).execute();
        }
    }

    /**
     * Clears every alert. onPreExecute marks the adapter's rows read on the UI thread, and
     * doInBackground asks the server to clear all alerts for the subscription and mobile ids.
     * doInBackground returns -1 when offline or when the activity is gone or finishing. A result
     * of 0 resets the shared unread counter and reloads the list. Any non-null result re-enables
     * the clear button. With -1, the rows stay marked read locally until the next reload.
     */
    private static class ClearAlertTask extends AsyncTask<Void, Void, Integer> {

        /**
         * A weak reference keeps the task from holding the fragment alive; get() is read again at
         * each use.
         */
        private WeakReference<AlertListFragment> fragmentWeakReference;

        ClearAlertTask(AlertListFragment alertFragment) {
            fragmentWeakReference = new WeakReference<>(alertFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentWeakReference.get().notificationsList != null && fragmentWeakReference.get().notificationsList.getAdapter() != null) {
                ((AlertListAdapter) fragmentWeakReference.get().notificationsList.getAdapter()).markAllAlertsAsRead();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The activity is checked before the network call so no request is made for a host
            // that is closing.
            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                NotificationsWebServiceClientAdapter provider = new NotificationsWebServiceClientAdapter(fragmentWeakReference.get().getContext());
                if (provider.isOnline()) {
                    return provider.clearAll(PreferencesUtils.getInstance().getSubscriptionId(fragmentWeakReference.get().getContext()), PreferencesUtils.getInstance().getMobileId(fragmentWeakReference.get().getContext()));
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (result != null) {
                    if (result.intValue() == 0) {
                        if (fragmentWeakReference.get().alertService != null) {
                            fragmentWeakReference.get().alertService.updateUnreadRefCounter(0);
                        }
                        fragmentWeakReference.get().updateAlertsList();
                    }
                    fragmentWeakReference.get().clearTV.setEnabled(true);
                }
            }
        }
    }

    /**
     * Sends one alert's read state to the server. doInBackground returns true when updateRead
     * returns anything but -1, false when it returns -1, and null when offline or when the
     * activity is gone. With null, the read state already shown is left as it is. Example:
     * updateRead returns -1, so the notification and its icon are set back to unread.
     */
    private static class UpdateAlertTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The icon is held weakly because the row view may be recycled or destroyed before the
         * task ends.
         */
        private WeakReference<AlertTypeIcon> notifIconRef;
        private WeakReference<AlertListFragment> fragmentWeakReference;
        /**
         * The same Notification object taken from the adapter in onItemClick, so changes to it
         * show in the list.
         */
        Notification notification;

        UpdateAlertTask(AlertListFragment fragment, Notification notif, AlertTypeIcon alertIcon) {
            fragmentWeakReference = new WeakReference<>(fragment);
            notification = notif;
            notifIconRef = new WeakReference<>(alertIcon);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                NotificationsWebServiceClientAdapter provider = new NotificationsWebServiceClientAdapter(fragmentWeakReference.get().getContext());
                if (provider.isOnline()) {
                    int result = provider.updateRead(notification, PreferencesUtils.getInstance().getSubscriptionId(fragmentWeakReference.get().getContext()), PreferencesUtils.getInstance().getMobileId(fragmentWeakReference.get().getContext()));
                    return result != -1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && result != null) {
                if (result) {
                    notification.setIsRead(true);
                    if (notifIconRef.get() != null) {
                        notifIconRef.get().setReadAlert(true);
                        notifIconRef.get().refreshView();
                    }
                } else {
                    notification.setIsRead(false);
                    if (notifIconRef.get() != null) {
                        notifIconRef.get().setReadAlert(false);
                        notifIconRef.get().refreshView();
                    }
                }
            }
        }
    }

    /**
     * Loads all notifications into its own list in the background. When offline, the list stays
     * empty but still goes through fillAlertList, so only the local feature entries appear and the
     * loader is hidden. onPostExecute skips the fill if the task was cancelled or the activity is
     * closing.
     */
    private static class GetAlertsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<AlertListFragment> fragmentWeakReference;
        /**
         * Written by doInBackground and read by onPostExecute after it; fillAlertList then adds to
         * and sorts this same list.
         */
        List<Notification> notifications = new ArrayList<>();

        GetAlertsTask(AlertListFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                notifications.clear();
                NotificationsWebServiceClientAdapter provider = new NotificationsWebServiceClientAdapter(fragmentWeakReference.get().getContext());
                if (provider.isOnline()) {
                    // getAll fills the list passed to it, using the subscription and mobile ids
                    // stored in preferences.
                    provider.getAll(notifications, PreferencesUtils.getInstance().getSubscriptionId(fragmentWeakReference.get().getContext()), PreferencesUtils.getInstance().getMobileId(fragmentWeakReference.get().getContext()));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Activity activity = null;
            if (fragmentWeakReference.get() != null) {
                activity = fragmentWeakReference.get().getActivity();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !isCancelled()) {
                fragmentWeakReference.get().fillAlertList(notifications);
            }
        }
    }
}
