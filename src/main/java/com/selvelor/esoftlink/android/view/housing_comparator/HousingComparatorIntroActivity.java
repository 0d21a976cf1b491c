/*
 * Shows an introduction to the housing comparator and chains two screens. Its button opens the
 * housing questionnaire for a result; a successful answer opens HousingComparatorActivity with the
 * result forwarded and finishes this screen, so whatever the comparator returns reaches the screen
 * that opened the intro. A cancelled questionnaire leaves the user on the intro.
 */
package com.selvelor.esoftlink.android.view.housing_comparator;

import android.content.Intent;
import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;

/**
 * Housing comparator intro, opened by the home screen (request 534) while the housing
 * questionnaire is not up to date. It explains the comparator; its button opens the
 * questionnaire, and once that is answered the comparator itself, whose result (show a graph)
 * goes straight back to the home screen.
 */
public class HousingComparatorIntroActivity extends ESoftLinkActivity {

    /**
     * Request code for the questionnaire opened from the start button; onActivityResult acts only
     * on this code.
     */
    private static final int REQUEST_CODE_HOUSING_QUESTIONNAIRE = 535;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_housing_comparator_intro);
        ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        findViewById(R.id.hc_intro_start).setOnClickListener(v -> startActivityForResult(
                WizardActivity.newIntent(this, WizardActivity.WizardOrigin.HOUSING_COMPARATOR),
                REQUEST_CODE_HOUSING_QUESTIONNAIRE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The questionnaire sets RESULT_OK once the answers are saved.
        if (requestCode == REQUEST_CODE_HOUSING_QUESTIONNAIRE && resultCode == RESULT_OK) {
            Intent comparatorIntent = new Intent(this, HousingComparatorActivity.class);
            // This screen finishes right away, so the flag passes the comparator's result to the
            // activity that started the intro instead of to this one.
            comparatorIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(comparatorIntent);
            // Finishing removes the intro from the back stack, so back from the comparator does
            // not return here.
            finish();
        }
    }
}
