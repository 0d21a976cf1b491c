/*
 * Shows the eligibility success screen, where the user must tick the data-use checkbox before
 * continuing. Continuing reports phase EL_STEP13 and, for paid offers only, asks for confirmation
 * first. Confirming stores user case code ATOME05 in the cached eligibility result and sends the
 * answers. Once they are sent the thank-you screen opens; the meter type from the intent picks
 * both that screen's variant and the back destination.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class CongratulationsEligibilityActivity extends AppCompatActivity implements View.OnClickListener, EligibilityUtils.AnswersSentListener {

    /**
     * Read from EXTRA_METER_TYPE and true when the extra is missing; false selects the three-phase
     * screens.
     */
    private boolean isMonophase = true;

    /**
     * Stays null for free offers, and onClick uses that to skip the confirmation.
     */
    private AlertDialog paidOfferConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_congratulations);

        isMonophase = getIntent().getBooleanExtra("EXTRA_METER_TYPE", true);

        initView();
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        if (isMonophase) {
            intent = new Intent(this, MonophaseMeterConnectionI1I2Activity.class);
        } else {
            intent = new Intent(this, TriphaseMeterConnectionI1I2Activity.class);
        }
        startActivity(intent);
        finish();
    }

    private void initView() {
        TextView nextButton = findViewById(R.id.congratulationseligibility_button);
        nextButton.setOnClickListener(this);

        findViewById(R.id.congratulationseligibilityarrow_left).setOnClickListener(this);

        TextView paidOfferView = findViewById(R.id.congratulationseligibility_paid_offer);
        boolean isFreeOffer = PreferencesUtils.getInstance().getIsFreeOffer(getApplicationContext());
        if (isFreeOffer) {
            paidOfferView.setVisibility(View.GONE);
        } else {
            paidOfferView.setVisibility(View.VISIBLE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // Yes goes on to gotoNextScreen; No only closes the dialog and leaves the user on this
            // screen.
            dialogBuilder.setMessage(R.string.paid_offer_confirmation).setCancelable(false)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> gotoNextScreen())
                    .setNegativeButton(R.string.button_no, (dialog, id) -> { });
            paidOfferConfirmation = dialogBuilder.create();
        }

        initGdprView(nextButton);
    }

    private void initGdprView(View nextButton) {

        // The GDPR URL is put into the string resource and the result is rendered as HTML; tapping
        // the text opens the same URL in a viewer app.
        String urlText = String.format(getString(R.string.eligibility_user_data), ConfigApi.getGdprUrl());
        TextView textView = findViewById(R.id.eligibility_use_data);
        textView.setText(Html.fromHtml(urlText));

        textView.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ConfigApi.getGdprUrl())));
            } catch (SecurityException | ActivityNotFoundException e) {
                // A missing or refused viewer app is logged instead of crashing the screen.
                Crashlytics.logException(e);
            }
        });

        CheckBox checkBox = findViewById(R.id.eligibility_use_data_check);
        // The next button's enabled state follows the checkbox, so unticking it blocks the next
        // step again.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> nextButton.setEnabled(isChecked));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.congratulationseligibility_button:
                // Sent on every tap and before the confirmation, so it is reported even if the
                // user answers No.
                EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP13);
                // The finishing and destroyed checks avoid showing the dialog on a closing
                // activity. In that case, or for a free offer, the answers are sent directly.
                if (paidOfferConfirmation != null && !this.isFinishing() && !this.isDestroyed())
                    paidOfferConfirmation.show();
                else
                    gotoNextScreen();
                break;
            case R.id.congratulationseligibilityarrow_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    public void gotoNextScreen() {
        EligibilityResult result = PreferencesUtils.getInstance().getCacheEligibilityResult();
        // The code is written back to preferences before the answers are sent, so the stored
        // result already carries it.
        result.setUserCaseCode("ATOME05");
        PreferencesUtils.getInstance().setCacheEligibilityResult(result);
        EligibilityUtils.sendEligibilityAnswers(this, true, true);
    }

    @Override
    public void onAnswersSent() {
        // isMonophase is passed on so the thank-you screen matches the meter type.
        Intent intent = ThankYouOrderActivity.newIntent(CongratulationsEligibilityActivity.this, isMonophase);
        startActivity(intent);
        finish();
    }
}
