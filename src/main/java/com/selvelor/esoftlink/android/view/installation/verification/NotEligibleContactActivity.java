/*
 * Shows a contact message for users who are not eligible, and an image matching a single-phase or
 * three-phase meter. The phone number inside the message text is made tappable and starts a call.
 * Callers build the launch intent with newIntent, which stores the phase as a boolean extra read
 * back in onCreate.
 */
package com.selvelor.esoftlink.android.view.installation.verification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.CommunicationUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;

public class NotEligibleContactActivity extends ESoftLinkActivity {
    /**
     * newIntent and onCreate both use this constant, so the key text only has to stay unique among
     * the intent's extras.
     */
    public static final String EXTRA_MONOPHASE_METER_TYPE = "EXTRA_METER_TYPE";

    public static Intent newIntent(Context context, boolean isMonoPhase) {
        Intent intent = new Intent(context, NotEligibleContactActivity.class);
        intent.putExtra(EXTRA_MONOPHASE_METER_TYPE, isMonoPhase);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_not_eligible);

        // A missing extra defaults to true, which shows the single-phase image.
        initViews(getIntent().getBooleanExtra(EXTRA_MONOPHASE_METER_TYPE, true));
    }

    private void initViews(boolean isMonoPhase) {
        findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

        TextView textView = findViewById(R.id.not_eligibile_contact_message);
        String contactOffreLinky = getString(R.string.no_eligibility_contact_phone_number);

        // The number is inserted into the message and then passed again as the text to make
        // clickable, so both uses must be the same string.
        CharSequence contactTextSpannable =
                TextUtils.configureClickableSpannable(
                        getString(R.string.no_eligibility_contact_message, contactOffreLinky),
                        contactOffreLinky,
                        () -> CommunicationUtils.dialTo(this, contactOffreLinky));

        textView.setText(contactTextSpannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the clickable span in the text would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ((ImageView) findViewById(R.id.not_eligibile_linky_image)).setImageResource(isMonoPhase ? R.drawable.mono_i1i2_connected_c1c2_connected : R.drawable.tri_i1i2_connected_c1c2_connected);
    }
}
