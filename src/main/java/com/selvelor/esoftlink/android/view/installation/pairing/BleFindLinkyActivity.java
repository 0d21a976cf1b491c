/*
 * Screen that shows the user where to find the meter's identifiers, filling three text views from
 * intent extras and highlighting each identifier inside its sentence. onCreate reads the extras
 * once and binds the views; onResume rebuilds the texts each time the screen is shown, falling
 * back to placeholder characters when a value is absent. The next button moves on to the
 * unplug-key error screen and closes this one.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorUnplugKeyActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleFindLinkyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys; the caller passes each value as a string under these names, and any
     * missing one reads back as null.
     */
    public static final String EXTRA_PDL = "EXTRA_PDL";
    public static final String EXTRA_MATRICULE = "EXTRA_MATRICULE";
    public static final String EXTRA_MATRICULE_COMPLETE = "EXTRA_MATRICULE_COMPLETE";

    private String pdl;
    private String matricule;
    private String completeMatricule;

    TextView subtitle;
    TextView message;
    TextView number;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_find_linky);

        // Each of these is null when the caller left the extra out; onResume handles null for
        // every one.
        pdl = getIntent().getStringExtra(EXTRA_PDL);
        matricule = getIntent().getStringExtra(EXTRA_MATRICULE);
        completeMatricule = getIntent().getStringExtra(EXTRA_MATRICULE_COMPLETE);

        initFields();
    }

    protected void initFields() {
        findViewById(R.id.help).setOnClickListener(this);
        subtitle = findViewById(R.id.find_linky_subtitle);
        message = findViewById(R.id.find_linky_message);
        number = findViewById(R.id.tvNumber);

        findViewById(R.id.find_linky_next_button).setOnClickListener(BleFindLinkyActivity.this);
        findViewById(R.id.back).setOnClickListener(BleFindLinkyActivity.this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the help icon that onClick disables, so the FAQ can be reopened after
        // returning.
        findViewById(R.id.help).setEnabled(true);

        String bodySubTitle = String.format(getString(R.string.find_linky_subtitle), completeMatricule);
        // A missing PDL shows as question marks in the message and a missing full matricule as X
        // characters in the number; with a null PDL, putInRedBold returns the message without any
        // highlight.
        String bodyMessage = String.format(getString(R.string.find_linky_message), pdl != null ? pdl : "??????????????");
        String bodyNumber = completeMatricule != null ? completeMatricule : "XXXXXXXXXXXX";

        // The short matricule is highlighted inside the subtitle and the full number, while the
        // PDL is highlighted in the message.
        subtitle.setText(putInRedBold(bodySubTitle, matricule));
        message.setText(putInRedBold(bodyMessage, pdl));
        number.setText(putInRedBold(bodyNumber, matricule));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.help:
                // Disabled against double taps; onResume enables it again.
                view.setEnabled(false);
                Intent faqIntent = new Intent(this, SettingsFaqActivity.class);
                faqIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(faqIntent);
                break;
            case R.id.find_linky_next_button:
                Intent intent = new Intent(this, BleInstallationErrorUnplugKeyActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so back from the next screen
                // skips it.
                finish();
                break;
        }

    }

    /**
     * Returns the text with the first occurrence of replaceString coloured in the accent colour
     * and set in the font from FontUtils; e.g. base "Meter 123456" with "3456" gives start 8 and
     * end 12. Only the first match is styled, and a null or absent value returns the plain span.
     */
    private Spannable putInRedBold(String baseString, String replaceString) {
        Spannable span = new SpannableString(baseString);

        // nothing to highlight when the value is missing or not in the text
        if (replaceString == null) {
            return span;
        }
        final int start = baseString.indexOf(replaceString);
        if (start < 0) {
            return span;
        }
        final int end = start + replaceString.length();

        // INCLUSIVE_EXCLUSIVE means text inserted at the start of the range takes the style, while
        // text inserted at its end does not.
        span.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.accent_color, null)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

}
