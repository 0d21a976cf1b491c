/*
 * Help screen whose layout comes from getContentView; back simply finishes it.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;

public class BleBtHelpActivity extends HarmonyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected int getContentView() { return R.layout.activity_blebthelp; }
}
