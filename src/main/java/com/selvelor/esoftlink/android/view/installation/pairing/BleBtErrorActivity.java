/*
 * Screen shown after a Bluetooth pairing failure; its layout comes from getContentView, and back
 * leads to the selector screen.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;

public class BleBtErrorActivity extends HarmonyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Back starts BleBtSelectorAutoActivity and finishes this one, instead of returning to the
     * previous screen in the stack.
     */
    @Override
    public void onBackPressed() {
        // Go back to the selector screen
        Intent _intent = new Intent(this, BleBtSelectorAutoActivity.class);
        this.startActivity(_intent);
        this.finish();
    }

    @Override
    protected int getContentView() { return R.layout.activity_blebterror; }

}
