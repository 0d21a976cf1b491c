/*
 * Shows a help screen on how to identify the Atome key, with wording that depends on whether the
 * key's LED is fixed or blinking. The LED state arrives as a boolean extra written by newIntent
 * and read in initFields. Both the Back and Continue buttons close the screen, and a crash handler
 * is installed when the screen is created.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.tactfactory.esoftlink.android.view.pairing.CustomExceptionHandler;

/**
 * Allow to identify Bluetooth Atome
 */
public class BleBtHowToIdentifyAtomeKeyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key for the LED-state extra; newIntent writes it and initFields reads it, so both must use
     * this constant.
     */
    private static final String EXTRA_KEY_FIX_LED_LABEL = "EXTRA_KEY_FIX_LED_LABEL";

    /**
     * Get intent to start this activity
     *
     * @param ctx
     * @param fixLedLabel
     * @return Intent
     */
    public static Intent newIntent(final Context ctx, final boolean fixLedLabel) {
        Intent activityIntent = new Intent(ctx, BleBtHowToIdentifyAtomeKeyActivity.class);
        // Pass true to show the fixed-LED help text and false to show the blinking-LED text.
        activityIntent.putExtra(BleBtHowToIdentifyAtomeKeyActivity.EXTRA_KEY_FIX_LED_LABEL, fixLedLabel);
        return activityIntent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_how_to_identify_key);

        // Catch exception
        Thread.setDefaultUncaughtExceptionHandler(
                new CustomExceptionHandler(
                        this,
                        BleBtHowToIdentifyAtomeKeyActivity.class));

        // initFields runs after setContentView because it looks up views from that layout, and
        // those lookups would return null before it.
        this.initFields();
    }

    protected void initFields() {
        this.findViewById(R.id.btnContinue).setOnClickListener(this);
        this.findViewById(R.id.back).setOnClickListener(this);

        // Display the help text matching the LED state (fixed or blinking)
        final TextView tvAlsoVerifyList = (TextView) this.findViewById(R.id.tvAlsoVerifyList);
        // The extra defaults to false when absent, so an intent not built by newIntent shows the
        // blinking-LED text.
        if (this.getIntent().getBooleanExtra(EXTRA_KEY_FIX_LED_LABEL, false)) {
            tvAlsoVerifyList.setText(R.string.blebthelp_information_fix);
        } else {
            tvAlsoVerifyList.setText(R.string.blebthelp_information_blink);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and Continue do the same thing: finish returns to the previous screen without
            // setting a result.
            case R.id.back:
            case R.id.btnContinue:
                this.finish();
                break;
            default:
                break;
        }
    }
}
