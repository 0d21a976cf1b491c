/*
 * Shows the closing screen of the installation wizard with a back arrow and a send button, both
 * handled by onClick. The send button is disabled before WizardActivity.sendAnswers is called, so
 * repeated taps cannot call it again until enabledButton turns the button back on. It extends
 * HarmonyFragment directly rather than WizardFragment, so it has no progress-step overrides and
 * does not use configureNextAction.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;

public class ThankYouFragment extends HarmonyFragment implements View.OnClickListener
{
    /**
     * The button is kept as a field so onClick and enabledButton can change its enabled state.
     */
    private Button next;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_thankyou, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(View view)
    {
        next = view.findViewById(R.id.wizard_thankyou_button);
        next.setOnClickListener(this);

        view.findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back:
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.wizard_thankyou_button:
                // getActivity() returns null when the fragment is not attached, so both the back
                // and send paths check for it before use.
                WizardActivity activity = (WizardActivity)getActivity();
                if (next != null) {
                    next.setEnabled(false);
                }
                if (activity != null)
                {
                    activity.sendAnswers();
                }
                break;
        }
    }

    /**
     * The null check covers a call made before onCreateView has set the button.
     */
    public void enabledButton(boolean enabled) {
        if (next != null) {
            next.setEnabled(enabled);
        }
    }
}
