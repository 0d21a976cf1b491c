/*
 * Shows the people-count step of the installation wizard as a spinner and passes each selection to
 * WizardActivity.setPeopleCount. initFields runs from onCreateView. It wires the next button
 * through configureNextAction, the back arrow to the activity's back handling, and the spinner
 * listener. No state is kept in fields; the count lives only on the activity.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;

public class PeopleCountFragment extends WizardFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_peoplecount, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(final View view)
    {
        Spinner spinner = view.findViewById(R.id.peoplecount_spinner);

        Button btnNext = view.findViewById(R.id.peoplecount_button_next);
        configureNextAction(btnNext);

        ((ImageView) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // For example, position 0 stores a count of 1 and position 3 stores 4.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Spinner positions are zero-based, people count starts at 1
                ((WizardActivity) getActivity()).setPeopleCount(position + 1);
            }

            // When nothing is selected, the activity's last stored count is left as it is.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
    }

    @Override
    int getPositionProgressStep()
    {
        return 4;
    }

    @Override
    int getResourceProgressStep()
    {
        return R.drawable.progress_bar_2_step4;
    }

    @Override
    public void onClick(View view) {

    }
}
