/*
 * Shows the list of installation steps with the current one highlighted and routes the next button
 * to that step's first screen. onCreate reads and bounds the requested step, styles the three step
 * rows, changes the button label and, for a reconfiguration, the intro text, then stores the step
 * that gotoStep reads. The back button behaves like system back, and help opens the FAQ with one
 * category expanded.
 */
package com.selvelor.esoftlink.android.view.installation;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.verification.LinkyOpeningVideoActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

/**
 * The three installation steps, with the current one ("EXTRA_STEP") highlighted: 1 plug the Atome
 * on the meter (Linky opening video), 2 the housing questionnaire, 3 the Bluetooth and Wi-Fi
 * pairing. Step 4 is the start for a user who installs without eligibility (ATOME07): the whole
 * installation from step 1. The next button opens the step's first screen.
 */
public class InstallationStepsInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra holding the step to show; values outside 1 to 3 are treated as step 1.
     */
    public static final String EXTRA_STEP = "EXTRA_STEP";

    /**
     * The step after bounding, set at the end of onCreate and read by gotoStep.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_steps_info);

        // An intent without the extra starts at step 1.
        int requestedStep = getIntent().getIntExtra(EXTRA_STEP, 1);
        // Step 4 runs the whole installation, which starts at step 1.
        int currentStep = (requestedStep < 1 || requestedStep > 3) ? 1 : requestedStep;

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        Button nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        // Only the first step gets the start label; steps 2 and 3 get the continue label.
        nextButton.setText(currentStep == 1 ? R.string.installation_steps_start : R.string.installation_steps_continue);

        // The reconfiguration wording is used only on the pairing step and only while the
        // preference marks a reconfiguration.
        if (currentStep == 3 && PreferencesUtils.getInstance().getIsReconfigurationProcess(getApplicationContext())) {
            ((TextView) findViewById(R.id.installation_steps_intro)).setText(R.string.installation_steps_reconfiguration_intro);
        }

        // Row i shows step i + 1: for step 2, the second row is bold in the primary colour and the
        // others are normal and grey.
        int[] stepViewIds = {R.id.installation_step1, R.id.installation_step2, R.id.installation_step3};
        for (int i = 0; i < stepViewIds.length; i++) {
            TextView stepView = findViewById(stepViewIds[i]);
            boolean isCurrent = i + 1 == currentStep;
            stepView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
            stepView.setTextColor(ContextCompat.getColor(this, isCurrent ? R.color.primaryColor : R.color.gray));
        }
        step = currentStep;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.help:
                Intent faqIntent = new Intent(this, SettingsFaqActivity.class);
                // The FAQ screen receives an array of category ids to open expanded.
                faqIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(faqIntent);
                break;
            case R.id.next_button:
                gotoStep();
                break;
        }
    }

    /**
     * Each step's screens come back here through Router.gotoInstallationProcessSteps, so this
     * screen does not stay under them.
     */
    private void gotoStep() {
        // Steps 2 and 3 have their own first screen; step 1, and every value bounded to 1, starts
        // with the meter opening video.
        if (step == 2) {
            Router.gotoQuestions(this, WizardActivity.WizardOrigin.INSTALLATION);
        } else if (step == 3) {
            Router.startActivity(this, new Intent(this, PairingStepsInfoActivity.class));
        } else {
            Router.startActivity(this, new Intent(this, LinkyOpeningVideoActivity.class));
        }
    }
}
