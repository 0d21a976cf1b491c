/*
 * Hosts the Wi-Fi pairing error screen by supplying its layout to HarmonyFragmentActivity, and
 * makes back simply finish.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;

public class BleWifiErrorActivity extends HarmonyFragmentActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_blewifierror;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
