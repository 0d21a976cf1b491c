/*
 * Wizard page that asks for an area as text and checks it when the next button is pressed. If the
 * text passes, the page hides the keyboard, hands the text to the WizardActivity and moves to the
 * next page. The view is inflated in onCreateView and wired in onViewCreated, and the back arrow
 * forwards to the activity's back handling.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;

public class AreaValueFragment extends WizardFragment implements View.OnClickListener {

    private EditText areaText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_areavalue, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wiring runs only after the view exists, since initFields looks up its children by id.
        initFields(view);
    }

    protected void initFields(View view) {
        Button nextPageButton = view.findViewById(R.id.areavalue_button_next);
        areaText = view.findViewById(R.id.areavalue);

        nextPageButton.setOnClickListener(this);

        ImageView backActionImageView = view.findViewById(R.id.back);
        backActionImageView.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // The button stays enabled; the checks happen in onClick and report problems with toasts
        // instead of disabling it.
        nextPageButton.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.areavalue_button_next) {
            if (TextUtils.isNullOrEmpty(areaText.getText().toString())) {
                Toast.makeText(getActivity(), R.string.area_value_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Values of 7 or less are rejected with the same message as zero; non-numeric or
            // out-of-range text, which the empty check above does not catch, is rejected the same way.
            int area;
            try {
                area = Integer.parseInt(areaText.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.area_value_zero, Toast.LENGTH_SHORT).show();
                return;
            }
            if (area <= 7) {
                Toast.makeText(getActivity(), R.string.area_value_zero, Toast.LENGTH_SHORT).show();
                return;
            }

            Activity activity = getActivity();
            // Stops before the WizardActivity casts below when the activity is missing, destroyed
            // or finishing.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            // setArea receives the raw text, not the parsed number, so an input of "08" passes the
            // check as 8 and is stored as "08".
            DisplayUtils.hideKeyboard(activity);
            ((WizardActivity) getActivity()).setArea(areaText.getText().toString());
            ((WizardActivity) getActivity()).pageNext();
        }
    }

    @Override
    int getPositionProgressStep() {
        // Position of this page in the wizard progress indicator, which is drawn with the step3
        // progress bar resource.
        return 3;
    }

    @Override
    int getResourceProgressStep() {
        return R.drawable.progress_bar_2_step3;
    }
}
