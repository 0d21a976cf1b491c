/*
 * Runs a boolean web service query in the background while an optional progress dialog is shown,
 * then reports success through a callback. onPreExecute shows the dialog on the main thread, and
 * doInBackground runs the query. onPostExecute passes the result to the callback and then
 * dismisses the dialog.
 */
package com.selvelor.esoftlink.android.data.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Simple implementation of AsyncTask that use a function type
 */
public class SimpleWebServiceTask extends AsyncTask<Void, Void, Boolean> {

  private final ProgressDialog progressDialog;
  private final Function webServiceQuery;
  private final SimpleWebServiceTaskResult simpleWebServiceTaskResult;

  //region Call to this class

  public static void newTask(ProgressDialog progressDialog,
                             Function webServiceQuery,
                             SimpleWebServiceTaskResult simpleWebServiceTaskResult) {
    new SimpleWebServiceTask(progressDialog, webServiceQuery, simpleWebServiceTaskResult).execute();
  }

  SimpleWebServiceTask(ProgressDialog progressDialog,
                       Function webServiceQuery,
                       SimpleWebServiceTaskResult simpleWebServiceTaskResult) {
    this.progressDialog = progressDialog;
    this.webServiceQuery = webServiceQuery;
    this.simpleWebServiceTaskResult = simpleWebServiceTaskResult;
  }
  //endregion

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // The isShowing check keeps show from being called on a dialog that is already on screen.
    if (progressDialog != null && !progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  @Override
  protected Boolean doInBackground(Void... mVoids) {
    // A missing query counts as failure.
    if (webServiceQuery == null) {
      return false;
    }
    return webServiceQuery.apply();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (simpleWebServiceTaskResult != null) {
      // A null result counts as failure; the callback runs on the main thread before the dialog is
      // dismissed.
      simpleWebServiceTaskResult.onResultReceived(result != null && result);
    }

    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  //region Interfaces class

  /**
   * Function type to bind a functionnality (web service query). True value mean success
   */
  public interface Function {
    /**
     * Called on the background thread; true means the query succeeded.
     */
    boolean apply();
  }

  /**
   * Callback for this class
   */
  public interface SimpleWebServiceTaskResult {
    /**
     * receive result
     *
     * @param isSuccess : True value mean the query succeed
     */
    void onResultReceived(boolean isSuccess);
  }

  //endregion
}
