/*
 * Shows the devices the user can pick for a test, with the list hidden behind a loading view until
 * the shared MeterDetectionTestViewModel delivers detection parameters. In onActivityCreated the
 * fragment fetches the activity-scoped view model, observes the parameters and then asks for a
 * refresh. A non-empty device list fills the RecyclerView and stores the waiting time in the view
 * model. A null or empty result instead shows a dialog that cannot be cancelled and that finishes
 * the activity. Taps reach the host through OnListFragmentInteractionListener, which the host must
 * implement or onAttach throws.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

public class MeterDetectionDeviceListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; it is handed to the adapter, so rows report to the
     * host.
     */
    @Nullable private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private View meterDetectionLoading;
    /**
     * The activity-scoped instance, the same one MeterDetectionActivity and
     * MeterDetectionTestFragment use.
     */
    private MeterDetectionTestViewModel meterDetectionTestViewModel;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MeterDetectionDeviceListFragment() {
    }

    public static MeterDetectionDeviceListFragment newInstance() {
        return new MeterDetectionDeviceListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meterdetectiondevice_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.meter_detection_list);
        meterDetectionLoading = view.findViewById(R.id.meter_detection_loading);
        // Starting state: the loading view shows and the list stays hidden until parameters
        // arrive.
        recyclerView.setVisibility(View.GONE);
        meterDetectionLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // It is scoped to the activity rather than the fragment, so values written here, such as
        // the waiting time, are still there for the test screen.
        meterDetectionTestViewModel = new ViewModelProvider(requireActivity()).get(
                MeterDetectionTestViewModel.class.getName(),
                MeterDetectionTestViewModel.class);
        // Bound to the view lifecycle, so the callback cannot run after the views it touches are
        // destroyed.
        meterDetectionTestViewModel.observeMeterDetectionParameters().observe(
                getViewLifecycleOwner(), meterDetectionParameters -> {
                    // A result whose devicesToRecognize is empty, for example, goes to the error
                    // dialog rather than showing an empty list.
                    if (meterDetectionParameters != null
                            && meterDetectionParameters.devicesToRecognize != null
                            && !meterDetectionParameters.devicesToRecognize.isEmpty()) {
                        onParametersUpdated(meterDetectionParameters);
                    } else {
                        showLoadingErrorDialog();
                    }
                });
        // The refresh is requested after the observer is registered, so its result is delivered to
        // that observer.
        meterDetectionTestViewModel.refreshDeviceList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An unsuitable host fails here, at attach time, rather than when a row is tapped later.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void onParametersUpdated(final @NonNull MeterDetectionParameters parameters) {
        Activity activity = getActivity();
        // Nothing is updated once the activity is finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                // The test fragment later reads this value back through
                // getMeterDetectionWaitingTime for its timer views.
                meterDetectionTestViewModel.setMeterDetectionWaitingTime(parameters.waitingTime);

                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // A new adapter and layout manager are set on every update, so a second delivery
                // replaces the list.
                recyclerView.setAdapter(new MeterDetectionDeviceRecyclerViewAdapter(
                        parameters.devicesToRecognize, mListener));

                recyclerView.setVisibility(View.VISIBLE);
                meterDetectionLoading.setVisibility(View.GONE);
            });
        }
    }

    private void showLoadingErrorDialog() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Both views are hidden, so the dialog is the only thing left on screen.
            recyclerView.setVisibility(View.GONE);
            meterDetectionLoading.setVisibility(View.GONE);

            activity.runOnUiThread(() -> {
                // The dialog cannot be cancelled, so its OK button, which finishes the activity,
                // is the only way out.
                AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.meter_detection_parameters_loading_error)
                        .setTitle(R.string.alert_information_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok,
                                (dialog, which) -> activity.finish())
                        .create();
                alertDialog.show();
            });
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * MeterDetectionActivity handles this by preparing tests for the device and opening the
         * test screen.
         */
        void onListFragmentInteraction(MeterDetectionParameters.Device device);
    }
}
