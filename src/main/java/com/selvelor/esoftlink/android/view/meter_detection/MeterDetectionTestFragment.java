/*
 * Runs the detection test for the device chosen in the list, showing one of three widget views for
 * each cycle step that the shared view model emits. It observes two streams: steps, as pairs of a
 * cycle number and a step, and the results of the detection web call. RUN_DETECTION and FINISHED
 * start a web call. Its result then either marks detection as validated and goes home, moves to
 * the next step while cycles remain, or reports failure and goes back to the device list. Widgets
 * advance the flow through onNextStepClicked, and informationDialog keeps at most one dialog on
 * screen at a time.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.meter_detection.MeterDetectionResult;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.meter_detection.widgets.AMeterDetectionTestView;
import com.selvelor.esoftlink.android.view.meter_detection.widgets.MeterDetectionActionView;
import com.selvelor.esoftlink.android.view.meter_detection.widgets.MeterDetectionTimerView;
import com.selvelor.esoftlink.android.view.meter_detection.widgets.MeterDetectionWebCallView;

public class MeterDetectionTestFragment extends Fragment implements
        AMeterDetectionTestView.MeterDetectionTestListener {

    /**
     * The three widgets share the screen, and onNewStepObserved makes at most one of them visible
     * per step.
     */
    private MeterDetectionTimerView meterDetectionTimerView;
    private MeterDetectionActionView meterDetectionAction;
    private MeterDetectionWebCallView meterDetectionWebCall;

    private MeterDetectionTestViewModel meterDetectionTestViewModel;
    /**
     * Non-null while a dialog shows; showInformationDialog will not open another until OK clears
     * it.
     */
    private Dialog informationDialog;

    /**
     * Goes through the activity's back handling, which pops the test screen and returns to the
     * device list.
     */
    private final Runnable goBackRunnable = () -> {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.onBackPressed();
        }
    };

    public static MeterDetectionTestFragment newInstance() {
        return new MeterDetectionTestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meter_detection_test_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        meterDetectionTimerView = view.findViewById(R.id.meterDetectionTimer);
        meterDetectionAction = view.findViewById(R.id.meterDetectionAction);
        meterDetectionWebCall = view.findViewById(R.id.meterDetectionWebCall);

        // Each widget receives this fragment as its MeterDetectionTestListener, whose callback
        // here is onNextStepClicked.
        meterDetectionTimerView.configure(this);
        meterDetectionAction.configure(this);
        meterDetectionWebCall.configure(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same activity-scoped instance on which the activity called prepareNewTests, so
        // getTestedDevice returns the chosen device.
        meterDetectionTestViewModel = new ViewModelProvider(requireActivity()).get(
                MeterDetectionTestViewModel.class.getName(),
                MeterDetectionTestViewModel.class);

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed,
        // for example when the test screen is popped.
        meterDetectionTestViewModel.observeCycleLiveData().observe(
                getViewLifecycleOwner(), this::onNewStepObserved);

        meterDetectionTestViewModel.observeMeterDetectionResult().observe(
                getViewLifecycleOwner(), this::onMeterDetectionResult);
    }

    private void onNewStepObserved(Pair<Integer, MeterDetectionTestViewModel.CycleStep> step) {
        // Every widget is hidden first, so the switch below shows at most one; step.first is the
        // cycle number passed to the widgets.
        if (step != null && step.second != null) {
            meterDetectionTimerView.setVisibility(View.GONE);
            meterDetectionAction.setVisibility(View.GONE);
            meterDetectionWebCall.setVisibility(View.GONE);

            switch (step.second) {
                case INTRO:
                    // INTRO and the WAIT steps all use the timer view, with the waiting time saved
                    // by the list fragment; only the WaitType differs.
                    meterDetectionTimerView.show(meterDetectionTestViewModel.getTestedDevice(),
                            meterDetectionTestViewModel.getMeterDetectionWaitingTime(),
                            MeterDetectionTimerView.WaitType.INTRO, step.first);
                    meterDetectionTimerView.setVisibility(View.VISIBLE);
                    break;
                case RUN_DETECTION:
                    launchMeterDetection(step.first);
                    break;
                case ASK_ON:
                    meterDetectionAction.show(meterDetectionTestViewModel.getTestedDevice(),
                            MeterDetectionActionView.TurnAction.ON, step.first);
                    meterDetectionAction.setVisibility(View.VISIBLE);
                    break;
                case ASK_OFF:
                    meterDetectionAction.show(meterDetectionTestViewModel.getTestedDevice(),
                            MeterDetectionActionView.TurnAction.OFF, step.first);
                    meterDetectionAction.setVisibility(View.VISIBLE);
                    break;
                case WAIT_ON:
                case WAIT_OFF:
                    meterDetectionTimerView.show(meterDetectionTestViewModel.getTestedDevice(),
                            meterDetectionTestViewModel.getMeterDetectionWaitingTime(),
                            MeterDetectionTimerView.WaitType.CYCLE, step.first);
                    meterDetectionTimerView.setVisibility(View.VISIBLE);
                    break;
                case FINISHED:
                    // FINISHED uses the maximum cycle as the cycle number instead of step.first;
                    // with a maximum of 3, for example, the web call view shows cycle 3.
                    launchMeterDetection(meterDetectionTestViewModel.getMeterDetectionMaxCycle());
                    break;
                case SYNC_TIME_ERROR:
                    // A time sync error offers only OK, which goes back to the device list.
                    showInformationDialog(getString(R.string.meter_detection_time_sync_error),
                            goBackRunnable);
                    break;
            }
        }
    }

    private void launchMeterDetection(int currentCycle) {
        // The web call view stays visible until onMeterDetectionResult hides it when the result
        // arrives.
        meterDetectionWebCall.show(meterDetectionTestViewModel.getTestedDevice(),
                MeterDetectionWebCallView.WebCallType.METER_DETECTION, currentCycle);
        meterDetectionWebCall.setVisibility(View.VISIBLE);
        meterDetectionTestViewModel.launchMeterDetectionForDevice();
    }

    private void onMeterDetectionResult(MeterDetectionResult result) {
        Activity activity = getActivity();
        // Nothing is done without a host activity or a result.
        if (activity == null || result == null) {
            return;
        }
        meterDetectionWebCall.setVisibility(View.GONE);
        // Success requires both a successful status and a detection; the validated flag is then
        // saved, and for home sellers saved through HomeSellerUtils as well.
        if (result.statusCode == Constants.METER_DETECTION_WS_SUCCESS && result.detected) {
            PreferencesUtils.getInstance().setIsMeterDetectionValidated(activity, true);
            meterDetectionTimerView.setVisibility(View.GONE);
            meterDetectionAction.setVisibility(View.GONE);

            if (PreferencesUtils.getInstance().isHomeSeller(activity)) {
                HomeSellerUtils.setMeterDetectionValidated(activity, true);
            }
            showInformationDialog(
                    getString(R.string.meter_detection_web_call_success,
                            meterDetectionTestViewModel.getTestedDevice().name),
                    () -> {
                        // Checked again because OK may be pressed long after the dialog was built.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Router.gotoHome(activity);
                            activity.finish();
                        }

                    });
        } else if (result.statusCode == Constants.METER_DETECTION_WS_SUCCESS
                && meterDetectionTestViewModel.getCycleNumber()
                < meterDetectionTestViewModel.getMeterDetectionMaxCycle()) {
            meterDetectionTestViewModel.nextStep();
        } else {
            // A failed status, or a missed detection on the last cycle, clears the validated flag
            // and sends the user back to the list after the dialog.
            PreferencesUtils.getInstance().setIsMeterDetectionValidated(activity, false);
            showInformationDialog(
                    getString(R.string.meter_detection_web_call_failed,
                            meterDetectionTestViewModel.getTestedDevice().name),
                    goBackRunnable);
        }
    }

    @Override
    public void onNextStepClicked() {
        // The view model is null until onActivityCreated, so a click before then does nothing.
        if (meterDetectionTestViewModel != null) {
            meterDetectionTestViewModel.nextStep();
        }
    }

    private void showInformationDialog(String message, Runnable callbackRunnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(message)
                    .setTitle(R.string.alert_information_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            (dialog, which) -> {
                                // Cleared before the callback runs, so a later call can open a new
                                // dialog.
                                informationDialog = null;
                                if (callbackRunnable != null) {
                                    callbackRunnable.run();
                                }
                            });
            // While a dialog is showing, the new builder is dropped and its message is never
            // displayed.
            if (informationDialog == null) {
                informationDialog = builder.create();
                informationDialog.show();
            }
        }
    }
}
