/*
 * Feeds the meter detection device list: each row shows a device name, and tapping a row passes
 * that row's device to the listener given by the list fragment. The adapter keeps the list it is
 * given and reads it for every count and bind, so any change to that list needs a RecyclerView
 * notify call before it shows.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.meter_detection.MeterDetectionDeviceListFragment.OnListFragmentInteractionListener;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

import java.util.List;

/**
 * Shows the name of each device that can be tested; a tap hands the device to the listener.
 */
public class MeterDetectionDeviceRecyclerViewAdapter extends RecyclerView.Adapter<MeterDetectionDeviceRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is kept by reference, not copied; its current size is the item count.
     */
    private final List<MeterDetectionParameters.Device> devices;
    @Nullable private final OnListFragmentInteractionListener listener;

    public MeterDetectionDeviceRecyclerViewAdapter(List<MeterDetectionParameters.Device> devices,
                                                   @Nullable OnListFragmentInteractionListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_meterdetectiondevice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The device is stored on the holder because the click lambda reads holder.device at tap
        // time, so a recycled holder reports the device bound to it last.
        holder.device = devices.get(position);
        holder.nameView.setText(holder.device.name);

        holder.itemView.setOnClickListener(v -> {
            // The listener is null when the list outlives its activity.
            if (listener != null) {
                listener.onListFragmentInteraction(holder.device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        MeterDetectionParameters.Device device;

        ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.meter_detection_device_name);
        }
    }
}
