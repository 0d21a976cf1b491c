/*
 * Displays Wi-Fi networks as RecyclerView rows and reports the tapped network to an
 * OnAtomeWifiListener. RecyclerView calls onCreateViewHolder to inflate a row, and the ViewHolder
 * looks up its four child views once. onBindViewHolder then passes the AtomeWifi at that position
 * to ViewHolder.configure, which sets the SSID text, a signal icon chosen from the RSSI, and a
 * security label. WEP and unknown security types make the row dimmed and give it a different
 * background from WPA, WPA2 and WPA3 rows.
 */
package com.selvelor.esoftlink.android.view.installation.wifi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.installation.wifi.data.AtomeWifi;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AtomeWifi}.
 */
public class AtomeWifiRecyclerViewAdapter extends RecyclerView.Adapter<AtomeWifiRecyclerViewAdapter.ViewHolder> {

    /**
     * RSSI thresholds that pick the icon: -50 or higher shows the ok icon, -80 or lower shows the
     * bad icon, and anything in between, such as -65, shows the medium icon.
     */
    private static final int WIFI_LEVEL_OK = -50;
    private static final int WIFI_LEVEL_BAD = -80;

    private final List<AtomeWifi> mValues;
    private final OnAtomeWifiListener mListener;

    /**
     * The list is stored as given, and getItemCount and binding read it directly, so changes to it
     * appear only after the adapter is notified.
     */
    public AtomeWifiRecyclerViewAdapter(List<AtomeWifi> items, OnAtomeWifiListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_atome_wifi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AtomeWifi wifi = mValues.get(position);
        holder.configure(wifi);
        // The listener is set again on every bind and captures the AtomeWifi for this position, so
        // a recycled row never reports the network it showed before; a null listener makes taps do
        // nothing.
        holder.wifiItemLayout.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the listener that an item has been selected.
                mListener.onAtomeWifiClicked(wifi);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface OnAtomeWifiListener {

        void onAtomeWifiClicked(AtomeWifi item);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout wifiItemLayout;
        final TextView securityView;
        final TextView ssidView;
        final ImageView wifiIcon;

        ViewHolder(View view) {
            super(view);
            wifiItemLayout = view.findViewById(R.id.item_wifi_layout);
            securityView = view.findViewById(R.id.device_secu);
            ssidView = view.findViewById(R.id.device_name);
            wifiIcon = view.findViewById(R.id.wifi_icon);
        }

        public void configure(AtomeWifi atomeWifi){
            // Hidden on every bind, so no row ever shows this view.
            wifiItemLayout.findViewById(R.id.device_checkwifi).setVisibility(View.GONE);

            // A null or empty SSID shows the unknown-device string instead of a blank row.
            if(TextUtils.isNullOrEmpty(atomeWifi.getSsid())){
                ssidView.setText(R.string.unknown_device);
            }else {
                ssidView.setText(atomeWifi.getSsid());
            }

            if (atomeWifi.getRssi() >= WIFI_LEVEL_OK) {
                wifiIcon.setImageResource(R.drawable.ic_wifi_ok);
            } else if (atomeWifi.getRssi() <= WIFI_LEVEL_BAD) {
                wifiIcon.setImageResource(R.drawable.ic_wifi_bad);
            } else {
                wifiIcon.setImageResource(R.drawable.ic_wifi_medium);
            }


            // Every branch sets the text, visibility, alpha and background, because a recycled
            // holder would otherwise keep the look of the network it showed before.
            switch (atomeWifi.getSecurityType()) {
                case WEP_SECURITY:
                    securityView.setText(R.string.wep);
                    securityView.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(this.ssidView, this.securityView, wifiItemLayout);
                    break;
                case WPA_SECURITY:
                case WPA2_SECURITY:
                case WPA3_SECURITY:
                    securityView.setText("");
                    // INVISIBLE rather than GONE keeps the label's space, so secured and unsecured
                    // rows keep the same layout.
                    securityView.setVisibility(View.INVISIBLE);
                    updateItemViewForValidWifiType(this.ssidView, this.securityView, wifiItemLayout);
                    break;
                case UNKNOWN:
                default:
                    securityView.setText(R.string.communal);
                    securityView.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(this.ssidView, this.securityView, wifiItemLayout);
                    break;
            }
        }

        private void updateItemViewForValidWifiType(TextView ssidView,
                                                    TextView securityView,
                                                    LinearLayout wifiItemLayout) {
            updateItemView(ssidView, securityView, wifiItemLayout, 1.0f, R.drawable.list_item_background_selector);
        }

        private void updateItemViewForNotValidWifiType(TextView ssidView,
                                                       TextView securityView,
                                                       LinearLayout wifiItemLayout) {
            updateItemView(ssidView, securityView, wifiItemLayout, 0.5f, R.drawable.list_wifi_item_background_aside_selector);
        }

        /**
         * Alpha applies only to the two text views; the icon keeps full opacity, and the layout
         * gets the background drawable instead.
         */
        private void updateItemView(TextView ssidView, TextView securityView, LinearLayout wifiItemLayout, float alpha, @DrawableRes int backgroundId) {
            if (ssidView != null) {
                ssidView.setAlpha(alpha);
            }
            if (securityView != null) {
                securityView.setAlpha(alpha);
            }
            if (wifiItemLayout != null) {
                wifiItemLayout.setBackgroundResource(backgroundId);
            }
        }
    }
}
