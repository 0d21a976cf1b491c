/*
 * Polls several web services on a background scheduler and publishes each result through LiveData
 * for observers. startFetching schedules a one-second measure poll and a ten-second cycle. That
 * cycle fetches the unread notification count, the full-day consumption and, when enabled, expert
 * mode data, and refreshExpertMode runs it once on demand. Every run first checks
 * canExecuteRequest, which rereads stored preferences, so polling stays idle while the user is
 * logged out or setup is unfinished. getScheduleExecutor creates the executor lazily,
 * releaseScheduleExecutor stops it, and reset clears all four LiveData values.
 */
package com.selvelor.esoftlink.android.data.repository;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.MeasureWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.NotificationsWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.expert_mode.ExpertMode;
import com.selvelor.esoftlink.android.data.expert_mode.ExpertModeWebserviceClientAdapter;
import com.selvelor.esoftlink.android.entity.Measure;
import com.selvelor.esoftlink.android.entity.UserConsumption;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.consumption.ConsumptionService.ConsumptionResult;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * EslPeriodicCallRepository that allow to fetch data at periodic time
 */
public class EslPeriodicCallRepository {

  /* One instance by process */
  private static volatile EslPeriodicCallRepository instance;
  private final Application application;
  private final MeasureWebServiceClientAdapter measureWebServiceClientAdapter;
  private final ExpertModeWebserviceClientAdapter expertModeWebserviceClientAdapter;
  private final NotificationsWebServiceClientAdapter notificationsWebServiceClientAdapter;
  private final SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter;
  /**
   * Every LiveData here is written only with postValue, because the writers run on executor
   * threads.
   */
  private final MutableLiveData<PowerMeasure> measureLiveData;
  private final MutableLiveData<ExpertMode> expertModeLiveData;
  private final MutableLiveData<Integer> unreadNotificationLiveData;
  private final MutableLiveData<ConsumptionResult> userConsumptionFullDayLiveData;
  /**
   * Seconds between the end of one periodic cycle and the start of the next, since that task uses
   * a fixed delay.
   */
  private static final int EXPERT_MODE_REFRESH_DELAY_SECOND = 10;
  /**
   * Seconds between the starts of measure polls, since that task uses a fixed rate.
   */
  private static final int POWER_REFRESH_DELAY_SECOND = 1;
  /**
   * Two threads let the one-second measure poll and the slower periodic cycle run at the same
   * time.
   */
  private static final int MAX_THREAD_POOL = 2;
  /**
   * Null until first use and again after releaseScheduleExecutor; getScheduleExecutor then builds
   * a new one.
   */
  private ScheduledExecutorService scheduleExecutor = null;

  private EslPeriodicCallRepository(@NonNull Application application) {
    this.application = application;
    measureWebServiceClientAdapter = new MeasureWebServiceClientAdapter(application);
    expertModeWebserviceClientAdapter = new ExpertModeWebserviceClientAdapter(application);
    notificationsWebServiceClientAdapter = new NotificationsWebServiceClientAdapter(application);
    subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(application);
    measureLiveData = new MutableLiveData<>();
    expertModeLiveData = new MutableLiveData<>();
    unreadNotificationLiveData = new MutableLiveData<>();
    userConsumptionFullDayLiveData = new MutableLiveData<>();
  }

  /**
   * @param application Application instance
   * @return EslPeriodicCallRepository for this application instance
   */
  public static EslPeriodicCallRepository getInstance(@NonNull Application application) {
    // Double-checked locking on the volatile field: the first Application passed creates the
    // instance, and later arguments are ignored.
    if (instance == null) {
      synchronized (EslPeriodicCallRepository.class) {
        if (instance == null) {
          instance = new EslPeriodicCallRepository(application);
        }
      }
    }
    return instance;
  }

  /**
   * Reset the repository to set null all live data
   */
  public void reset() {
    // postValue lets reset be called from any thread; observers then receive null and must handle
    // it.
    measureLiveData.postValue(null);
    expertModeLiveData.postValue(null);
    unreadNotificationLiveData.postValue(null);
    userConsumptionFullDayLiveData.postValue(null);
  }

  /**
   * Schedule fetching task
   */
  public void startFetching() {

    // Measure refresh task
    getScheduleExecutor().scheduleAtFixedRate(this::performMeasureRequest, 0, POWER_REFRESH_DELAY_SECOND, TimeUnit.SECONDS);

    // Notifications, expert mode and full day consumption refresh task
    getScheduleExecutor().scheduleWithFixedDelay(this::performPeriodicWsCall, 0, EXPERT_MODE_REFRESH_DELAY_SECOND, TimeUnit.SECONDS);
  }

  /**
   * Refresh expert mode
   */
  public void refreshExpertMode() {
    // Runs the whole cycle once, notifications and consumption included, not only expert mode; if
    // the executor was released, a new one is created.
    getScheduleExecutor().execute(this::performPeriodicWsCall);
  }

  /**
   * Release the schedule executor
   */
  public void releaseScheduleExecutor() {
    // shutdown stops the repeating tasks from running again, and nulling the field makes the next
    // call build a fresh pool instead of reusing the shut-down one.
    if (scheduleExecutor != null) {
      scheduleExecutor.shutdown();
      scheduleExecutor = null;
    }
  }

  /**
   * @return a new or existing ScheduleExecutor
   */
  private ScheduledExecutorService getScheduleExecutor() {
    // A terminated executor accepts no tasks, so it is replaced just as a null one is.
    if (scheduleExecutor == null || scheduleExecutor.isTerminated()) {
      scheduleExecutor = Executors.newScheduledThreadPool(MAX_THREAD_POOL);
    }
    return scheduleExecutor;
  }

  /**
   * Perform power refresh call to webservice
   */
  private void performMeasureRequest() {
    // When this check fails nothing is posted, so observers keep the last value.
    if (canExecuteRequest()) {
      Integer userId = PreferencesUtils.getInstance().getUserId(application);
      String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(application);
      String mobileId = PreferencesUtils.getInstance().getMobileId(application);
      if (measureWebServiceClientAdapter.isOnline()) {
        // If either id is empty nothing is posted, and the previous measure stays visible.
        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(mobileId)) {
          Measure measure = new Measure();
          // The adapter fills measure in place and returns 0 on success; any other return is
          // treated as failure and reported with the adapter's last error.
          boolean success = measureWebServiceClientAdapter.get(measure, userId, subscriptionId, mobileId, true) == 0;
          if (success) {
            measureLiveData.postValue(new PowerMeasure(measure, null));
          } else {
            measureLiveData.postValue(new PowerMeasure(null, measureWebServiceClientAdapter.getError()));
          }
        }
      } else {
        // Offline is reported as a separate state, not as an error message.
        measureLiveData.postValue(new PowerMeasure(true));
      }
    }
  }

  /**
   * Perform call to other web services
   */
  private void performPeriodicWsCall() {
    if (canExecuteRequest()) {
      // The three calls run one after another on one pool thread, so a slow call delays the rest
      // of the cycle and, through the fixed delay, the next cycle too.
      fetchNewNotificationCounter();
      fetchFullDayConsumption();
      performExpertModeRequest();
    }
  }

  /**
   * Perform call to expert mode web service
   */
  private void performExpertModeRequest() {
    // When expert mode is off nothing is posted, so the last expert mode value remains.
    if (PreferencesUtils.getInstance().isUserExpertModeOn(application)) {
      ExpertMode expertMode = expertModeWebserviceClientAdapter.getExpertModeDetail();
      expertModeLiveData.postValue(expertMode);
    }
  }

  /**
   * Fetch new notification
   */
  private void fetchNewNotificationCounter() {
    if (notificationsWebServiceClientAdapter.isOnline()) {
      int newUnreadNotification = notificationsWebServiceClientAdapter.getUnread(PreferencesUtils.getInstance().getSubscriptionId(application), PreferencesUtils.getInstance().getMobileId(application));
      unreadNotificationLiveData.postValue(newUnreadNotification);
    } else {
      // -1 marks offline, which no real unread count can be.
      unreadNotificationLiveData.postValue(-1);
    }
  }

  /**
   * Fetch full day consumption
   */
  private void fetchFullDayConsumption() {
    if (subscriptionWebServiceClientAdapter.isOnline()) {
      UserConsumption userConsumption = new UserConsumption();
      // "fday" selects the full-day period; a return of 0 means success, and userConsumption then
      // holds the filled data.
      if (subscriptionWebServiceClientAdapter.getBudgetData("fday", userConsumption) == 0) {
        userConsumptionFullDayLiveData.postValue(new ConsumptionResult(true, "fday", userConsumption));
      } else {
        userConsumptionFullDayLiveData.postValue(new ConsumptionResult(false, "fday", subscriptionWebServiceClientAdapter.getError()));
      }
    } else {
      // The offline result carries neither data nor an error message.
      userConsumptionFullDayLiveData.postValue(new ConsumptionResult(false, "fday"));
    }
  }

  @NonNull
  public LiveData<PowerMeasure> getMeasureLiveData() {
    return measureLiveData;
  }

  public MutableLiveData<ExpertMode> getExpertModeLiveData() {
    return expertModeLiveData;
  }

  public MutableLiveData<Integer> getUnreadNotificationLiveData() {
    return unreadNotificationLiveData;
  }

  public MutableLiveData<ConsumptionResult> getUserConsumptionFullDayLiveData() {
    return userConsumptionFullDayLiveData;
  }

  /*------------------ Internal code utils ------------------*/

  /**
   * @return true if we can execute request (auth token and subscription id set, connection selected,
   * main part of app reached, OTA not requested, no logout)
   */
  private boolean canExecuteRequest() {
    // Every condition is reread on each run, so a change takes effect at the next tick without
    // rescheduling.
    return PreferencesUtils.getInstance().getAuthToken(application) != null &&
      PreferencesUtils.getInstance().getSubscriptionId(application) != null &&
      PreferencesUtils.getInstance().hasSelectConnection(application) &&
      PreferencesUtils.getInstance().isConnectedToMainPartOfApp(application) &&
      !InstallationViewModel.INSTANCE.isOtaRequested() &&
      !PreferencesUtils.getInstance().isUserLogout(application);
  }
}
