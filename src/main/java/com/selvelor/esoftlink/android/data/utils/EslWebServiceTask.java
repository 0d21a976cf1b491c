/*
 * Runs a supplied web service call on the AsyncTask background thread and posts its result into a
 * LiveData when it finishes. executeTask builds and starts the task. doInBackground calls the
 * supplier, and onPostExecute, on the main thread, hands the result to the LiveData.
 */
package com.selvelor.esoftlink.android.data.utils;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.utils.Crashlytics;

import java.util.function.Supplier;

/**
 * Class used to fetch data via web service in background.
 * Here is a usage case :
 * Note that usage of lambda implies java 8 compiled sdk version
 * <pre>
 * {@code
 * MutableLiveData<String> liveData = new MutableLiveData<>();
 * EslWebServiceTask.executeTask(liveData, () -> {
 * return dotWebServiceWrapper.getModuleList();
 * });
 * }</pre>
 */
public class EslWebServiceTask<T> extends AsyncTask<Void, Void, T> {

  private static final int WS_CALL_SLEEP_TIME_MS = 300;
  private final MutableLiveData<T> liveData;
  private final Supplier<T> webserviceCaller;

  public static <T> AsyncTask<Void, Void, T> executeTask(MutableLiveData<T> liveData,
                                                         Supplier<T> webserviceCaller) {
    return new EslWebServiceTask<>(liveData, webserviceCaller).execute();
  }

  EslWebServiceTask(MutableLiveData<T> liveData,
                    Supplier<T> webserviceCaller) {
    this.liveData = liveData;
    this.webserviceCaller = webserviceCaller;
  }

  @Override
  protected T doInBackground(Void... mVoids) {
    // A null supplier yields null, and that null is still posted.
    if (webserviceCaller != null) {
      return webserviceCaller.get();
    }
    return null;
  }

  @Override
  protected void onPostExecute(T result) {
    super.onPostExecute(result);
    if (liveData != null) {
      // postValue is used even here on the main thread, so observers get the value on a later
      // main-thread pass rather than at once.
      liveData.postValue(result);
    }
  }

  /**
   * Blocks the calling thread for 300 ms; an interrupt is logged and swallowed, not rethrown.
   */
  public static void sleep() {
    try {
      Thread.sleep(WS_CALL_SLEEP_TIME_MS);
    } catch (InterruptedException e) {
      Crashlytics.logException(e);
    }
  }
}
