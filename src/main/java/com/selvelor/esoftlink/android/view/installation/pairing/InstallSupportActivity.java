/*
 * Hosts the install support screen. The base class gets its layout from getContentView, and
 * onCreate adds nothing to the base setup.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;

public class InstallSupportActivity extends HarmonyFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_installsupport;
    }

}
