/*
 * Binds a list of WifiAp entries to list rows and tracks at most one selected row by its index in
 * pos. refresh refills the adapter's own list in place, then finds the previously selected network
 * again by SSID, so the selection follows that network to its new index. getView reuses or
 * inflates a row, shows the check mark only on the pos row, and passes the entry to
 * ViewHolder.configure. configure sets the name and picks full or half opacity and a background
 * from the entry's security value.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<WifiAp> {



    private List<WifiAp> wifiList;
    private Context context;

    /**
     * Index of the checked row in wifiList, or null when no row is checked. It is set directly by
     * setSelectedItem and recomputed by refresh.
     */
    private Integer pos = null;



    public WifiListAdapter(List<WifiAp> objects, Context context){
        super(context,android.R.layout.simple_list_item_1,objects);
        this.wifiList = objects;
        this.context = context;
    }



    /**
     * Returns the new index of the previously selected SSID, or null if it is absent. For example,
     * if pos is 2 and that entry's SSID is "Home", and the new list has "Home" at index 0, then
     * pos becomes 0 and 0 is returned.
     */
    public Integer refresh(List<WifiAp> list ){
        // The SSID is read before the list is cleared. The bounds check skips a pos that no longer
        // fits the old list.
        String idWifi = (wifiList!= null && pos != null && pos >= 0 && pos<wifiList.size()) ? wifiList.get(pos).getSSID():null;
        if (wifiList == null ){
            wifiList = new ArrayList<>();
        }
        wifiList.clear();
        if (list != null) {
            wifiList.addAll(list);
        }
        // Reset first, so a network missing from the new list leaves no row checked.
        pos = null;
        if (wifiList != null && !wifiList.isEmpty()){
            for (int  i =0; i < wifiList.size();i++){
              // An entry with a null SSID never matches. When idWifi is null no entry matches and pos
              // stays null.
              if (idWifi != null && idWifi.equals(wifiList.get(i).getSSID()) ){
                  pos = i;
                  break;
              }
            }
        }
        // Redraws the rows and the check mark from the new contents.
        notifyDataSetChanged();
        return pos;
    }

    /**
     * This does not redraw the list, so the check mark moves only on the next getView pass, for
     * example after refresh or notifyDataSetChanged.
     */
    public void setSelectedItem(Integer pos) {
        this.pos = pos;
    }

    @Override
    public int getCount() {
        // Counts wifiList, the list that refresh clears and refills.
        return wifiList.size();
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         // A recycled row is reused as it is. Only a missing row is inflated.
         if (convertView == null){
            convertView = View.inflate(context, R.layout.item_wifi_device,null);
         }
         ViewHolder holder = new ViewHolder();
        holder.deviceSecu = convertView.findViewById(R.id.device_secu);
        holder.deviceName = convertView.findViewById(R.id.device_name);
        holder.wifiItemLayout = convertView.findViewById(R.id.item_wifi_layout);

        // Both branches set the visibility, because a recycled row may still show the mark from
        // the entry it held before.
        if( pos != null && position == pos ){
            convertView.findViewById(R.id.device_checkwifi).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.device_checkwifi).setVisibility(View.GONE);
        }

        holder.configure(wifiList.get(position));
        return convertView;
    }



    public static class ViewHolder{
        TextView deviceName;
        TextView deviceSecu;
        LinearLayout wifiItemLayout;
        /**
         * Security 1 and 2 get full opacity with the label hidden. Security 3 and any other value
         * get half opacity, the label shown and the alternate background.
         */
        public void configure(WifiAp objet){

           // A null or empty SSID shows the unknown_device string instead of a blank name.
           if (TextUtils.isNullOrEmpty(objet.getSSID())){
               deviceName.setText(R.string.unknown_device);
           }else {
               deviceName.setText(objet.getSSID());
           }
            switch (objet.getSecurity()){

                case 2:
                    deviceSecu.setText(R.string.eap);
                    deviceSecu.setVisibility(View.INVISIBLE);
                    updateItemViewForValidWifiType(deviceName,deviceSecu,wifiItemLayout);
                    break;

                case 3:
                    deviceSecu.setText(R.string.wep);
                    deviceSecu.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(deviceName,deviceSecu,wifiItemLayout);
                    break;
                case 1:
                    deviceSecu.setText(R.string.psk);
                    deviceSecu.setVisibility(View.INVISIBLE);
                    updateItemViewForValidWifiType(deviceName,deviceSecu,wifiItemLayout);
                    break;
                default:
                    deviceSecu.setText(R.string.communal);
                    deviceSecu.setVisibility(View.VISIBLE);
                    updateItemViewForNotValidWifiType(deviceName,deviceSecu,wifiItemLayout);
                    break;
            }
        }

        private void updateItemViewForValidWifiType(TextView deviceName, TextView deviceSecu, LinearLayout wifiItemLayout){
            updateItemView(deviceName,deviceSecu,wifiItemLayout, 1f, R.drawable.list_item_background_selector);
        }

        private void updateItemViewForNotValidWifiType(TextView deviceName, TextView deviceSecu, LinearLayout wifiItemLayout) {
            updateItemView(deviceName,deviceSecu,wifiItemLayout, 0.5f, R.drawable.list_wifi_item_background_aside_selector);
        }

        /**
         * Each view is null-checked, so a row layout lacking one of these ids still gets the
         * others updated.
         */
        private void updateItemView(TextView deviceName, TextView deviceSecu, LinearLayout wifiItemLayout, float alpha, int backgroundRessource){
            if(deviceName != null){
                deviceName.setAlpha(alpha);
            }
            if(deviceSecu != null ){
                deviceSecu.setAlpha(alpha);
            }
            if(wifiItemLayout != null){
                wifiItemLayout.setBackgroundResource(backgroundRessource);
            }
        }
    }
}
