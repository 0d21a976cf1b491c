/*
 * Spinner adapter that styles both the closed item and the dropdown rows with one custom font,
 * 12sp text and a brownish grey color. In the dropdown, the row at a caller-given index is
 * replaced by an empty View, while the closed spinner still renders that item's text through
 * getView. Dropdown rows for the CO2 and energy unit labels also show a badge until the matching
 * preference flag records that it has been shown.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;

import java.util.List;

/**
 * Custom adapter to set bg color and fonts on spinner
 * Optionnaly, can take an indexToHide For spinner that contains "select values" item
 *
 */
@SuppressWarnings("all")
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * -1 matches no position, so the two-argument constructor hides nothing.
     */
    private int indexToHide = -1;

    public CustomSpinnerAdapter(Context context, List<String> items, int indexToHide) {
        super(context, R.layout.simple_spinner_item_custom, items);
        this.indexToHide = indexToHide;
    }

    public CustomSpinnerAdapter(Context context, List<String> items) {
        this(context, items, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only a missing one is inflated; the styling is applied
        // again on every call either way.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.simple_spinner_item_custom, null, true);
        }

        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setTypeface(FontUtils.getInstance().getMuseoSansRoundedSevenHundred());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.brownish_grey, null));
        tv.setText(getItem(position));
        return convertView;
    }

    @Nullable
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // An empty View is returned instead of the row layout, so the hidden entry shows no text
        // in the list.
        if (position == indexToHide) {
            return new View(getContext());
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row is inflated on every call, and the badge found in it is stored as the
            // view's tag.
            convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item_custom, null, true);
            if (convertView.getTag() != null) {
                ((BadgeView) convertView.getTag()).restore();
            }

            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setTypeface(FontUtils.getInstance().getMuseoSansRoundedSevenHundred());
            tv.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.brownish_grey, null));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setText(getItem(position));
            // The match ignores case and compares against the localized string resources, so the
            // badge appears only when the item equals one of those labels and its preference flag
            // is still unset.
            if ((getContext().getString(R.string.co2_unit_label).equalsIgnoreCase(getItem(position))
                    && !PreferencesUtils.getInstance().hasShownLinkyCo2GraphBadge(getContext()))
                    || (getContext().getString(R.string.energy_unit_label).equalsIgnoreCase(getItem(position))
                    && !PreferencesUtils.getInstance().hasShownEnergyGraphBadge(getContext()))) {
                BadgeView badge = convertView.findViewById(R.id.spinnerBadgeView);
                if (badge != null) {
                    badge.show();
                }
                convertView.setTag(badge);
            }
            return convertView;
        }
    }
}
