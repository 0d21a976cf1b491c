/*
 * Waiting screen that MeterDetectionActivity shows when the ERL state is RECONNECTED. It renders
 * an HTML-formatted paragraph. Tapping that paragraph flags a connection reset and a
 * reconfiguration in preferences, opens the installation steps screen with step 3 as an extra, and
 * finishes the host activity.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;

public class MeterDetectionErlStateWaitingFragment extends Fragment {

    public static MeterDetectionErlStateWaitingFragment newInstance() {
        return new MeterDetectionErlStateWaitingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meterdetectiondevice_erl_state_waiting,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView p2View = view.findViewById(R.id.erl_state_wait_p2);
        // Html.fromHtml turns the string's markup into spans, and the text is stored as SPANNABLE.
        p2View.setText(Html.fromHtml(getString(R.string.meter_detection_waiting_atome_connexion_p2)),
                TextView.BufferType.SPANNABLE);

        p2View.setOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity != null) {
                // Both preference flags are written before the installation screen starts, so they
                // are already set when it runs.
                PreferencesUtils.getInstance().setHasResettedConnection(activity, true);
                Intent intent = new Intent(activity, InstallationStepsInfoActivity.class);
                PreferencesUtils.getInstance().setIsReconfigurationProcess(activity, true);
                intent.putExtra("EXTRA_STEP", 3);
                startActivity(intent);
                // Finishing the host takes the meter detection flow off the back stack, so back
                // from the installation screen does not return to it.
                activity.finish();
            }
        });
    }
}
