/*
 * Binds a list of WifiAp items to rows that show the SSID, a signal icon picked from the level and
 * a security label, and reports row taps to an OnWifiListener. Each row is styled in configure:
 * security codes 1 and 2 get full opacity and the normal background, while 3 and any other code
 * are dimmed to half opacity with an alternate background. The fragment builds a new adapter for
 * each scan result.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;

import java.util.List;

/**
 * Wifi list recycler adapter
 */
public class WifiRecyclerAdapter extends RecyclerView.Adapter<WifiRecyclerAdapter.ViewHolder> {

    /**
     * A level at or above -50 gives the good icon and one at or below -80 the bad icon; for
     * example -65 falls between them and gives the medium icon.
     */
    private static final int WIFI_LEVEL_OK = -50;
    private static final int WIFI_LEVEL_BAD = -80;

    /**
     * Stored as given, without a copy; it may be null, which getItemCount treats as zero rows.
     */
    private final List<WifiAp> mValues;
    private final OnWifiListener mListener;

    public WifiRecyclerAdapter(List<WifiAp> items, OnWifiListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_wifi_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final WifiAp wifiAp = mValues.get(position);
        holder.configure(wifiAp);
        // Set on every bind so a recycled row reports the item now at its position, replacing the
        // listener from its previous item.
        holder.wifiItemLayout.setOnClickListener((View view) -> {
            // With no listener, taps are ignored.
            if (null != mListener) {
                mListener.onWifiClicked(wifiAp);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    public interface OnWifiListener {
        void onWifiClicked(WifiAp wifiAp);
    }

    /**
     * Looks up the row's views once when the row is created, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout wifiItemLayout;
        final TextView ssidView;
        final TextView securityView;
        final ImageView wifiIcon;

        ViewHolder(View view) {
            super(view);
            wifiItemLayout = view.findViewById(R.id.item_wifi_layout);
            securityView = view.findViewById(R.id.device_secu);
            ssidView = view.findViewById(R.id.device_name);
            wifiIcon = view.findViewById(R.id.wifi_icon);
        }

        /**
         * Every branch sets the text, icon, label visibility, alpha and background, so nothing
         * from a recycled row's previous item remains.
         */
        void configure(WifiAp wifiAp) {
            // A null or empty SSID shows the unknown device label.
            if (TextUtils.isEmpty(wifiAp.getSSID())) {
                ssidView.setText(R.string.unknown_device);
            } else {
                ssidView.setText(wifiAp.getSSID());
            }

            if (wifiAp.getLevel() >= WIFI_LEVEL_OK) {
                wifiIcon.setImageResource(R.drawable.ic_wifi_ok);
            } else if (wifiAp.getLevel() <= WIFI_LEVEL_BAD) {

                wifiIcon.setImageResource(R.drawable.ic_wifi_bad);
            } else {
                wifiIcon.setImageResource(R.drawable.ic_wifi_medium);
            }
            // Codes 1 and 2 hide their label with INVISIBLE, which keeps its space so the row
            // layout does not shift; 3 and any other code, including 0, show their label and are
            // dimmed.
            switch (wifiAp.getSecurity()) {
                case 3:
                    securityView.setText(R.string.wep);
                    securityView.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(ssidView, securityView, wifiItemLayout);
                    break;
                case 1:
                    securityView.setText(R.string.psk);
                    securityView.setVisibility(View.INVISIBLE);
                    updateItemViewForValidWifiType(ssidView, securityView, wifiItemLayout);
                    break;
                case 2:
                    securityView.setText(R.string.eap);
                    securityView.setVisibility(View.INVISIBLE);
                    updateItemViewForValidWifiType(ssidView, securityView, wifiItemLayout);
                    break;
                default:
                    securityView.setText(R.string.communal);
                    securityView.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(ssidView, securityView, wifiItemLayout);
            }
        }

        /**
         * Full opacity with the normal selector background.
         */
        private void updateItemViewForValidWifiType(TextView ssidView, TextView securityView, LinearLayout wifiItemLayout) {
            updateItemView(ssidView, securityView, wifiItemLayout, 1f, R.drawable.list_item_background_selector);
        }

        /**
         * Half opacity with the alternate selector background, so these rows look set aside while
         * staying tappable.
         */
        private void updateItemViewForNotValidWifiType(TextView ssidView, TextView securityView, LinearLayout wifiItemLayout) {
            updateItemView(ssidView, securityView, wifiItemLayout, 0.5f, R.drawable.list_wifi_item_background_aside_selector);
        }

        /**
         * The null checks let a row layout that lacks one of these views still bind.
         */
        private void updateItemView(TextView ssidView, TextView securityView, LinearLayout wifiItemLayout, float itemAlpha, int backgroundDrawable) {
            if (ssidView != null) {
                ssidView.setAlpha(itemAlpha);
            }
            if (securityView != null) {
                securityView.setAlpha(itemAlpha);
            }
            if (wifiItemLayout != null) {
                wifiItemLayout.setBackgroundResource(backgroundDrawable);
            }
        }
    }

}
