/*
 * Graph screen for the consumption objective. On first creation it adds a
 * ConsumptionObjectiveGraphFragment to the content layout that GraphActivity inflated. Its info
 * action, triggered from the toolbar icon set up in GraphActivity, opens a dialog with an image
 * that explains what the objective is.
 */
package com.selvelor.esoftlink.android.view.graph.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.graph.fragment.ConsumptionObjectiveGraphFragment;

public class ConsumptionObjectiveGraphActivity extends GraphActivity {

    private static final String FRAGMENT_LABEL = "CONSUMPTION_OBJECTIVE_GRAPH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing graph fragment.
        if (savedInstanceState != null) {
            return;
        }

        // Relies on GraphActivity's onCreate having already set the layout that holds
        // R.id.content.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
        ConsumptionObjectiveGraphFragment consumptionObjectiveGraphFragment = ConsumptionObjectiveGraphFragment.newInstance(FRAGMENT_LABEL);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(layout.getId(), consumptionObjectiveGraphFragment);
        // The fragment is added to the back stack, but GraphActivity's back handling finishes the
        // activity rather than popping it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void displayInformation() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_simple_text_with_image);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.what_is_consumption_objective);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText(R.string.what_is_consumption_objective_text);

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.close_img);
        closeBtn.setOnClickListener(view -> dialog.dismiss());

        Button btn = (Button) dialog.findViewById(R.id.button);
        btn.setText(R.string.understood);
        btn.setOnClickListener(view -> dialog.dismiss());
        // The button is hidden, so its text and listener have no visible effect. The close icon
        // still dismisses the dialog.
        btn.setVisibility(View.GONE);

        dialog.show();

        // Sized after show to 90% of the screen width and 85% of its height, for example 972 x
        // 1632 px on a 1080 x 1920 screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.9), (int) (displayMetrics.heightPixels * 0.85));
    }

}
