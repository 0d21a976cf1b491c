/*
 * Sets the subclass's layout right after the base onCreate, so the fragments declared in it exist
 * from then on, and a subclass can find its views in onCreate once super has returned.
 */
package com.selvelor.esoftlink.android.harmony.view;

import android.os.Bundle;

import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;

/**
 * Base activity whose layout is given by the subclass; the fragments it holds are declared in
 * that layout.
 */
public abstract class HarmonyFragmentActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
    }

    /** Layout resource set as the content view in onCreate. */
    protected abstract int getContentView();
}
