/*
 * Hosts the install-and-track screen and turns the back button into a logout. Each press cancels
 * any earlier LogOutAsyncTask and starts a new one, and the default back handling is never called.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;

public class InstallAndTrackActivity extends HarmonyFragmentActivity {

    /**
     * Kept so that a repeated back press can cancel the run already in progress before starting
     * another.
     */
    private ApplicationUtils.LogOutAsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_installation_installandtrack;
    }

    @Override
    public void onBackPressed() {
        if (task!=null) {
            task.cancel(true);
        }
        task = new ApplicationUtils.LogOutAsyncTask(this);
        task.execute();
    }
}
