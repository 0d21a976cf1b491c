/*
 * Shows the legal text screen: it inflates the legal layout, wires the shared top bar through
 * configureToolbar, and applies the book weight of the rounded font from FontUtils to the legal
 * text view.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class SettingsLegalActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_legal);
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));
       ((TextView)findViewById(R.id.legal_tv)) .setTypeface(FontUtils.getInstance().getGothamRoundedBook());
    }
}
