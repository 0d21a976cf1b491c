/*
 * Shows the dead end reached without the required meter, with two exits. The left arrow and system
 * back both reopen the previous question screen and finish this one. The logout button runs
 * ApplicationUtils' log-out task with this activity.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;

/**
 * Dead end of the eligibility when the user has no Linky meter: the Atome needs one. The user can
 * go back to the Linky question or sign out.
 */
public class NoLinkyActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_nolinky);
        findViewById(R.id.nolinky_logout).setOnClickListener(this);
        findViewById(R.id.nolinkyarrow_left).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The previous step is started anew and this screen finished, so moving back and forth
        // does not pile screens onto the back stack.
        startActivity(new Intent(this, LinkyActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nolinky_logout:
                new ApplicationUtils.LogOutAsyncTask(this).execute();
                break;
            case R.id.nolinkyarrow_left:
                onBackPressed();
                break;
        }
    }
}
