/*
 * Turns SettingRowItem entries into popup rows of two kinds. getItemViewType picks the kind per
 * position, so the list view recycles a row only into a row of the same kind. Checkbox rows come
 * from a fixed layout and report taps to the handler. Label rows use the resource passed to the
 * constructor, and getItemId exposes each item's own id.
 */
package com.selvelor.esoftlink.android.view.graph.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.setting.SettingRowItem;

import java.util.List;

/**
 * Rows of a graph's tools popup. DEFAULT rows are plain labels that the popup's item click
 * handles; CHECKBOX rows report their new state to the handler with their position.
 */
public class GraphPopupListAdapter extends ArrayAdapter<SettingRowItem> {

    public interface GraphListHandler {
        void onItemChecked(int position, boolean val);
    }

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_CHECKBOX = 1;

    private final int resourceId;
    private final GraphListHandler handler;

    public GraphPopupListAdapter(Context context, int resourceId, List<SettingRowItem> items, GraphListHandler handler) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        this.handler = handler;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return, or recycled views would be handed
        // to the wrong kind of row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        SettingRowItem item = getItem(position);
        // A null item falls back to the label row type.
        return item != null && item.getType() == SettingRowItem.SettingRowItemType.CHECKBOX ? VIEW_TYPE_CHECKBOX : VIEW_TYPE_DEFAULT;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        SettingRowItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (getItemViewType(position) == VIEW_TYPE_CHECKBOX) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_action_menu_checkbox, parent, false);
            }
            // The cast needs the checkbox layout's root view to be the CheckBox.
            final CheckBox checkBox = (CheckBox) convertView;
            checkBox.setText(item.getLabel());
            checkBox.setChecked(item.isSelected());
            // A click listener, so setChecked above does not echo back to the handler.
            checkBox.setOnClickListener(v -> {
                // The listener is set anew on every bind, so a recycled checkbox reports its
                // current position. isChecked already holds the toggled state when the click
                // arrives.
                if (handler != null) {
                    handler.onItemChecked(position, checkBox.isChecked());
                }
            });
        } else {
            if (convertView == null) {
                // The resource must inflate to a TextView, which the cast below relies on.
                convertView = inflater.inflate(resourceId, parent, false);
            }
            ((TextView) convertView).setText(item != null ? item.getLabel() : null);
        }

        return convertView;
    }

    /** The item's own id, which the popup's click listener compares with its actions. */
    @Override
    public long getItemId(int position) {
        SettingRowItem item = getItem(position);
        // When there is no item, the id falls back to ArrayAdapter's, which is the position.
        return item != null ? item.getId() : super.getItemId(position);
    }
}
