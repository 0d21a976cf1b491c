/*
 * Shows the water-heating step of the installation wizard as two text toggles, electric and other,
 * and stores the choice on WizardActivity as a boolean through setWaterType. Each toggle calls
 * swipeSelection with itself, the other toggle and a flag, which restyles the pair and writes the
 * flag. During initFields one toggle is clicked from code based on the EXTRA_WATER_TYPE_ELEC
 * extra, which defaults to electric. This means the activity holds a value before any user tap.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.housing_comparator.widgets.HcWizardResumeItem;

import java.util.ArrayList;
import java.util.List;

public class WaterTypeFragment extends WizardFragment
{
    private final List<HcWizardResumeItem> heaterTypes = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_watertype, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(View view)
    {
        TextView elec = view.findViewById(R.id.watertype_elec);
        TextView other = view.findViewById(R.id.watertype_other);
        // The same method serves both toggles by swapping the argument order. For example, tapping
        // other passes (other, elec, false), so other turns white on the selected colour and false
        // is stored.
        elec.setOnClickListener(view1 -> swipeSelection(elec, other, true));
        other.setOnClickListener(view12 -> swipeSelection(other, elec, false));
        // performClick runs the listeners set just above, so they must be attached first. With no
        // activity, the condition fails and the other toggle is chosen.
        if(getActivity() != null && getActivity().getIntent().getBooleanExtra("EXTRA_WATER_TYPE_ELEC", true))
        {
            elec.performClick();
        }
        else
        {
            other.performClick();
        }
        Button next = view.findViewById(R.id.watertype_button_next);
        configureNextAction(next);
        view.findViewById(R.id.back).setOnClickListener(view13 -> {
            WizardActivity activity = (WizardActivity) getActivity();
            if (activity != null)
            {
                activity.onBackPressed();
            }
        });
    }

    private void swipeSelection(TextView selected, TextView unselected, boolean isElec){
        // The unselected toggle gets the theme's selectableItemBackground so it keeps touch
        // feedback. With no context it falls back to a plain transparent background.
        TypedValue typedValue = new TypedValue();
        if (getContext() != null)
        {
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            unselected.setBackgroundResource(typedValue.resourceId);
        } else
        {
            unselected.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        unselected.setTextColor(getResources().getColor(R.color.brownish_grey));
        selected.setTextColor(getResources().getColor(R.color.white));
        selected.setBackgroundColor(getResources().getColor(R.color.icon_selected_survey));
        // The styling is applied even with no activity; only storing the value is skipped.
        WizardActivity activity = (WizardActivity) getActivity();
        if (activity != null)
        {
            activity.setWaterType(isElec);
        }
    }

    /**
     * This is step 5 of the progress bar.
     */
    @Override
    int getPositionProgressStep()
    {
        return 5;
    }

    @Override
    int getResourceProgressStep()
    {
        return R.drawable.progress_bar_2_step5;
    }
}
