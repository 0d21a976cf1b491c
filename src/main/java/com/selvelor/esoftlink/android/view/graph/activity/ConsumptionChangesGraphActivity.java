/*
 * Graph screen for consumption changes. On first creation it places a
 * ConsumptionChangesGraphFragment in the layout that GraphActivity inflated. GraphActivity
 * supplies the toolbar and calls displayInformation when the info icon is tapped, which opens a
 * text dialog about the graph.
 */
package com.selvelor.esoftlink.android.view.graph.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.graph.fragment.ConsumptionChangesGraphFragment;

public class ConsumptionChangesGraphActivity extends GraphActivity {

    private static final String FRAGMENT_LABEL = "CONSUMPTION_CHANGES_GRAPH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing graph fragment.
        if (savedInstanceState != null) {
            return;
        }

        // R.id.content is found in the layout that GraphActivity sets in its own onCreate, so the
        // super call above must run first.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
        ConsumptionChangesGraphFragment consumptionChangesGraphFragment = ConsumptionChangesGraphFragment.newInstance(FRAGMENT_LABEL);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(layout.getId(), consumptionChangesGraphFragment);
        // The transaction goes on the back stack, but GraphActivity's back handling finishes the
        // activity instead of popping it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void displayInformation() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_simple_text);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.alert_information_title);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText(R.string.consumption_changes_info_content);

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.close_img);
        closeBtn.setOnClickListener(view -> dialog.dismiss());

        Button btn = (Button) dialog.findViewById(R.id.button);
        btn.setText(R.string.understood);
        btn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();

        // The size is applied after show. On a 1080 x 1920 screen the dialog becomes 972 x 1632
        // px, which is 90% of the width by 85% of the height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.9), (int) (displayMetrics.heightPixels * 0.85));
        }
    }

}
