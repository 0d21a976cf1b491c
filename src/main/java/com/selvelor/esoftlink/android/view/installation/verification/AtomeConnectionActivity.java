/*
 * Confirmation screen of installation step 1, whose buttons all go through one click handler. Yes
 * moves the installation on to step 2 through Router, and help opens the FAQ with a list of
 * categories to expand. Back, whether from the toolbar button or the system key, goes through
 * Router to step 1 instead of popping the activity stack.
 */
package com.selvelor.esoftlink.android.view.installation.verification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

/**
 * End of installation step 1, after the Linky opening video: the user checks that the plugged
 * Atome lights up, then goes on to step 2 (the housing questionnaire).
 */
public class AtomeConnectionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_atome_connection);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.yes_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.help:
                Intent intent = new Intent(this, SettingsFaqActivity.class);
                // This is the same int array extra that the pairing help screen sends, so both
                // open the FAQ with the same categories expanded.
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);
                break;
            case R.id.yes_button:
                Router.gotoInstallationProcessSteps(2, this);
                break;
        }
    }

    /**
     * The video screen finished itself, so back returns to step 1.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so neither back path simply finishes this activity;
        // both are replaced by the routing to step 1.
        Router.gotoInstallationProcessSteps(1, this);
    }
}
