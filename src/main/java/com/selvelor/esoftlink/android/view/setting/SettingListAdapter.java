/*
 * Turns a list of SettingRowItem into rows for a ListView. NEXT rows get a label-only layout, and
 * SWITCH rows get a label plus a switch. Each switch tap is written back into its item and then
 * passed to a SettingListHandler. getItemId returns each item's own id, so a click listener
 * receives that id instead of the row position.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvelor.esoftlink.android.R;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter<SettingRowItem>{

	/**
	 * Callback for switch taps; it receives the tapped item's id and the switch's new checked
	 * state.
	 */
	public interface SettingListHandler {
		public void onItemSwitch(int id, boolean state);
	}
	Context context;
	SettingListHandler handler;
			
	public SettingListAdapter(Context context, int resourceId, List<SettingRowItem> items, SettingListHandler handler) {
		super(context, resourceId, items);
		this.context = context;
		this.handler = handler;
	}
		
	private class NextViewHolder {
		TextView txtTitle;
	}
		
	/**
	 * Inflates a new view on every call instead of reusing convertView, and builds it from the
	 * item's type. Only NEXT and SWITCH rows get a layout here.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		SettingRowItem rowItem = (SettingRowItem) getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowItem.getType().equals(SettingRowItem.SettingRowItemType.NEXT)) {
			convertView = mInflater.inflate(R.layout.settings_list_item_next, parent, false);
			NextViewHolder holder = new NextViewHolder();
			holder.txtTitle = convertView.findViewById(R.id.settings_label_tv);
			holder.txtTitle.setText(rowItem.getLabel());
			convertView.setTag(holder);
		} else if (rowItem.getType().equals(SettingRowItem.SettingRowItemType.SWITCH)) {
			convertView = mInflater.inflate(R.layout.settings_list_item_switch, parent, false);
			NextViewHolder holder = new NextViewHolder();
			holder.txtTitle = convertView.findViewById(R.id.settings_label_tv);
			holder.txtTitle.setText(rowItem.getLabel());
			convertView.setTag(holder);
			final SwitchCompat mySwitch = convertView.findViewById(R.id.setting_switch);
			mySwitch.setChecked(rowItem.isSelected());
			// The item is updated before the handler runs, so a later rebuild of this row shows
			// the new state. A null handler only skips the callback.
			mySwitch.setOnClickListener(v -> {
				rowItem.setSelected(mySwitch.isChecked());
				if(handler != null) {
					handler.onItemSwitch(rowItem.getId(), mySwitch.isChecked());
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Returning the item's id lets onItemClick tell rows apart even when optional rows shift
	 * positions; a null item falls back to the base id.
	 */
	public long getItemId(int position) {
		SettingRowItem item = getItem(position);
		if(item != null) {
			return item.getId();
		} 
		return super.getItemId(position);
	}
}
