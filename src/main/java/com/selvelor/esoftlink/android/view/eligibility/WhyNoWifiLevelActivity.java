/*
 * Shows a fixed explanation screen. Both the arrow and the OK button call onBackPressed, which is
 * left at its default, so it finishes this activity and uncovers the screen beneath.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;

/**
 * Explains why the Wi-Fi near the meter is too weak or not the chosen one, and how to improve it; back returns to the Wi-Fi level screen, which stays open.
 */
public class WhyNoWifiLevelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_whynowifilevel);
        findViewById(R.id.whynowifilevelarrow_left).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.whynowifilevel_ok).setOnClickListener(v -> onBackPressed());
    }
}
