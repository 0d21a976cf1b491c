/*
 * Shows contact options and picks the pro or the standard text, phone number and email address.
 * The choice depends on whether the stored subscription type equals "PRO". onCreate checks it for
 * the text, and each click checks it again for the call and email buttons.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.CommunicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class SettingsContactActivity extends ESoftLinkActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));

        TextView contactText = findViewById(R.id.contact_text);
        Button contactCall = findViewById(R.id.contact_call);
        Button contactEmail = findViewById(R.id.contact_email);
        String subscriptionType = PreferencesUtils.getInstance().getSubscriptionType(getApplicationContext());
        // A null or any other value keeps the layout's default text.
        if(subscriptionType != null && subscriptionType.equals("PRO")) {
            contactText.setText(R.string.contact_pro_text);
        }
        contactCall.setOnClickListener(this);
        contactEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on every click instead of being kept from onCreate, so the buttons use the type
        // stored at tap time.
        String subscriptionType = PreferencesUtils.getInstance().getSubscriptionType(getApplicationContext());
        switch (v.getId()) {
            case R.id.contact_call:
                if (subscriptionType != null && subscriptionType.equals("PRO")) {
                    // The number comes from string resources chosen by subscription type and is
                    // passed to dialTo.
                    CommunicationUtils.dialTo(this,getResources().getString(R.string.support_pro_number));
                } else {
                    CommunicationUtils.dialTo(this,getResources().getString(R.string.support_number));
                }
                break;
            case R.id.contact_email:
                if (subscriptionType != null && subscriptionType.equals("PRO")) {
                    // getText returns a CharSequence, so String.valueOf turns the chosen address
                    // into the String that sendMailTo takes.
                    CommunicationUtils.sendMailTo(this, String.valueOf(getResources().getText(R.string.contact_pro_emailadress)));
                } else {
                    CommunicationUtils.sendMailTo(this, String.valueOf(getResources().getText(R.string.contact_emailadress)));
                }
                break;
        }
    }
}
