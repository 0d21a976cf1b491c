/*
 * Builds the install support view. It inflates the layout, sets typefaces and click listeners on
 * its views, and on a click either hands off to the host activity's back handling or starts the
 * splash screen.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.splashscreen.SplashScreenActivity;

public class InstallSupportFragment extends HarmonyFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installsupport, container, false);

        initFields(view);

        return view;
    }

    /**
     * Takes the inflated root so that every lookup runs against the fragment's own view, before
     * onCreateView returns it. Each id must exist in that layout, or the casts and calls below
     * fail.
     */
    protected void initFields(View view){
        TextView tvTitle = (TextView) view.findViewById(R.id.installsupport_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.installsupport_message);
        EditText etDialer = (EditText) view.findViewById(R.id.installsupport_dialer);
        Button submitButton = (Button) view.findViewById(R.id.installsupport_submit);

        tvTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        tvMessage.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        etDialer.setTypeface(FontUtils.getInstance().getGothamRoundedLight());
        submitButton.setTypeface(FontUtils.getInstance().getGothamRoundedBold());

        submitButton.setOnClickListener(this);

        view.findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // intent stays null for the back button, so only the submit button starts an activity. The
        // text typed in the dialer field is never read here.
        Intent intent = null;

        switch(view.getId()){
            case R.id.back:
                // Delegates to the host activity, so this back button acts the same as the system
                // back key.
                getActivity().onBackPressed();
                break;
            case R.id.installsupport_submit:
                intent = new Intent(getActivity(),SplashScreenActivity.class);
                break;
        }

        if(intent != null) {
            getActivity().startActivity(intent);
        }
    }
}
