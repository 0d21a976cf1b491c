/*
 * Waits for the user to reset the connection. On creation it marks the user as outside the main
 * part of the app. It then offers two choices: a logout, or a reset that sets the reconfiguration
 * flags and opens the installation steps screen with an EXTRA_STEP of 3.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;

public class WaitResetConnectionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_wait_reconfiguration);

        // Cleared each time the activity is created, before the views are set up.
        PreferencesUtils.getInstance().setConnectedToMainPartOfApp(this, false);

        initView();
    }

    @Override
    public void onBackPressed() {

        // Back does not close this screen directly. It starts the logout task in place of the
        // default back handling.
        ApplicationUtils.LogOutAsyncTask logOutAsyncTask = new ApplicationUtils.LogOutAsyncTask(this);
        logOutAsyncTask.execute();
    }

    private void initView(){
        TextView textView = (TextView) findViewById(R.id.wait_reset_connection_text);
        TextView logout = (TextView) findViewById(R.id.logout_link);

        textView.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        logout.setTypeface(FontUtils.getInstance().getGothamRoundedBold());

        logout.setOnClickListener(this);
        findViewById(R.id.reset_connection_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        switch(view.getId()){
            case R.id.logout_link:
                // The logout link reuses the back path, so both routes log out the same way.
                onBackPressed();
                break;
            case R.id.reset_connection_button:
                // Both preference flags are saved before the intent starts, so they are in place
                // by the time the steps screen is created.
                PreferencesUtils.getInstance().setHasResettedConnection(this, true);
                intent = new Intent(this, InstallationStepsInfoActivity.class);
                PreferencesUtils.getInstance().setIsReconfigurationProcess(this, true);
                intent.putExtra("EXTRA_STEP", 3);
                break;
        }

        // The activity starts the next screen and finishes only on the reset path. The logout path
        // leaves this activity to the logout task.
        if(intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
