/*
 * Shows a fixed explanation opened from the Wi-Fi list for an open network. The arrow and the OK
 * button both go through the default onBackPressed, which finishes this activity so the list
 * beneath shows again.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;

/**
 * Explains that open (community, hotspot) Wi-Fi networks cannot be used by the Atome; back returns to the Wi-Fi list, which stays open.
 */
public class WifiCommunityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_wificommunity);
        findViewById(R.id.wificommunityarrow_left).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.wificommunity_ok).setOnClickListener(v -> onBackPressed());
    }
}
