/*
 * Base for the graph screens. onCreate inflates the shared graph layout and sets the toolbar title
 * from the EXTRA_TITLE intent extra when it is present. It also adds an info action that calls the
 * subclass's displayInformation, so subclasses must call super first.
 */
package com.selvelor.esoftlink.android.view.graph.activity;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public abstract class GraphActivity extends ESoftLinkActivity {

    public static final String EXTRA_TITLE = "ACTIVITY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        ESoftLinkToolbar toolbar = (ESoftLinkToolbar) findViewById(R.id.topbar);

        if (getIntent() != null && getIntent().hasExtra(EXTRA_TITLE)) {
            toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
        toolbar.addActionMenuItem(R.drawable.ic_info, view -> displayInformation());

        configureToolbar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity without calling super, so fragment back-stack entries are not
        // popped first.
        finish();
    }

    protected abstract void displayInformation();

}
