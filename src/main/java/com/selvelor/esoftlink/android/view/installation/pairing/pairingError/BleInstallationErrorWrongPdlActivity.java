/*
 * Shows the wrong-PDL pairing error with the account details read from stored preferences, and
 * lets the user go back, open the FAQ or retry the meter search. onCreate builds the views with
 * the spinner showing and the retry button disabled. displayAccountDetails then fills pdl,
 * matricule and completeMatricule and the details text. Those three fields are what the retry
 * button forwards to the meter search, so the button is enabled only after they are set.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.pairing.BleFindLinkyActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;

public class BleInstallationErrorWrongPdlActivity extends AppCompatActivity implements View.OnClickListener {

    private String pdl;
    private String matricule;
    private String completeMatricule;
    private TextView tvDetails;
    private ProgressBar progressBar;
    private Button btnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_error_wrong_pdl);
        initFields();
        displayAccountDetails();
    }

    protected void initFields() {
        findViewById(R.id.help).setOnClickListener(this);
        tvDetails = findViewById(R.id.details);
        findViewById(R.id.back).setOnClickListener(this);
        btnNext = findViewById(R.id.find_linky_button);
        btnNext.setOnClickListener(this);
        // Stays disabled until displayAccountDetails completes; before then the pdl and matricule
        // extras sent by this button would be null.
        btnNext.setEnabled(false);

        // INVISIBLE rather than GONE keeps the text's space in the layout until it is filled and
        // shown.
        tvDetails.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.endless_spinner);
        Circle circleDrawable = new Circle();
        progressBar.setIndeterminateDrawable(circleDrawable);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.help:
                // Disabled so repeated taps cannot open several FAQ screens; it is enabled again
                // in onResume.
                v.setEnabled(false);
                Intent intent = new Intent(BleInstallationErrorWrongPdlActivity.this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);

                break;
            case R.id.find_linky_button:
                Intent intent2 = new Intent(BleInstallationErrorWrongPdlActivity.this, BleFindLinkyActivity.class);
                intent2.putExtra("EXTRA_PDL", pdl);
                intent2.putExtra("EXTRA_MATRICULE", matricule);
                intent2.putExtra("EXTRA_MATRICULE_COMPLETE", completeMatricule);
                startActivity(intent2);
                break;
        }
    }

    public void displayAccountDetails() {
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(getApplicationContext());


        // With no subscription or no probe the screen stays in its loading state: spinner visible,
        // details hidden, retry disabled.
        if (subscription == null || subscription.getProbe() == null)
            return;

        // A missing matricule becomes the three-character placeholder, which then takes the
        // short-value branch below.
        matricule = subscription.getMatricule() != null ? subscription.getMatricule() : "???";
        completeMatricule = String.format(getString(R.string.meter_verification_matricule_par), matricule);
        // Values of three characters or fewer are wrapped in a format string: the pro one when the
        // type equals "PRO", the default one otherwise. Longer values are shown unchanged.
        // Example: "123" with type "PRO" uses the pro format, while "0123456789" is kept as it is.
        if (matricule.length() <= 3) {
            if (subscription.getType() != null && subscription.getType().equals("PRO")) {
                completeMatricule = String.format(getString(R.string.meter_verification_matricule_pro), matricule);
            }
        } else {
            completeMatricule = matricule;
        }
        pdl = subscription.getProbe().getPrm() != null ? subscription.getProbe().getPrm() : "??????????????";

        // Format arguments in order are reference, user email, probe address, pdl and
        // completeMatricule. A null reference, email or address becomes an empty string; pdl and
        // the matricule already have placeholders.
        tvDetails.setText(String.format(getString(R.string.installation_error_wrong_pdl_message2),
                subscription.getReference() != null ? subscription.getReference() : "",
                PreferencesUtils.getInstance().getUserEmail(getApplicationContext()) != null ? PreferencesUtils.getInstance().getUserEmail(getApplicationContext()) : "",
                subscription.getProbe().getAddress() != null ? subscription.getProbe().getAddress() : "",
                pdl,
                completeMatricule));

        // Only reached once all the data is present, so this switches the screen from loading to
        // ready.
        btnNext.setEnabled(true);
        tvDetails.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first display, so the help button starts enabled.
        findViewById(R.id.help).setEnabled(true);
    }
}
