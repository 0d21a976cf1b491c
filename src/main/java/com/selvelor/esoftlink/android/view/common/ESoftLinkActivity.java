/*
 * Base activity that installs an ESoftLinkToolbar as the support action bar and keeps at most one
 * progress dialog. configureToolbar turns on the up arrow and the isNavigableUp flag.
 * onSupportNavigateUp reads that flag to finish the activity, and disableUpNavigation clears it.
 * The dialog methods post their work to the UI thread, and onPause dismisses any open dialog.
 */
package com.selvelor.esoftlink.android.view.common;

import android.app.ProgressDialog;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selvelor.esoftlink.android.R;

public class ESoftLinkActivity extends AppCompatActivity {

    /**
     * Each show dismisses the previous dialog first, so only one reference is live; dismiss resets
     * it to null.
     */
    private ProgressDialog progressDialog;

    private boolean isNavigableUp = false;

    /**
     * When the wrapper or its Toolbar is null, nothing changes and up navigation stays off. The
     * default action-bar title is hidden in favour of the toolbar view's own title.
     */
    public void configureToolbar(ESoftLinkToolbar eSoftLinkToolbar) {
        if (eSoftLinkToolbar != null) {
            Toolbar toolbar = eSoftLinkToolbar.getToolbar();

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                }

                isNavigableUp = true;
            }
        }
    }


    @Override
    protected void onPause() {
        dismissProgressDialog();

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false reports the up event as unhandled.
        if (isNavigableUp) {
            finish();
        }

        return isNavigableUp;
    }


    /**
     * Meant to run after configureToolbar; it clears the flag and hides the arrow.
     */
    protected void disableUpNavigation() {
        isNavigableUp = false;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void showProgressDialog() {
        runOnUiThread(() -> {
            dismissProgressDialog();
            showProgressDialog(getString(R.string.account_registration_send_data_title), getString(R.string.account_registration_send_data_message));
        });
    }

    public void showProgressDialog(final String title, final String message) {
        runOnUiThread(() -> {
            dismissProgressDialog();
            progressDialog = ProgressDialog.show(ESoftLinkActivity.this, title, message);
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(() -> {
            // The dialog is not dismissed once the activity is finishing or destroyed, but the
            // reference is cleared in every case.
            if (progressDialog != null && !isFinishing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        });
    }
}
