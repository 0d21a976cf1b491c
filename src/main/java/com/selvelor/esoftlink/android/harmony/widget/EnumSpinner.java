/*
 * Spinner that lists an enum's constants through an ArrayAdapter, whose rows show each constant's
 * toString text; setEnum fills the list and setSelectedItem selects a constant by its position in
 * it.
 */
package com.selvelor.esoftlink.android.harmony.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Spinner to select enum.
 */
public class EnumSpinner extends Spinner {

    private ArrayAdapter<Enum<?>> adapter;

    public EnumSpinner(Context context) {
        super(context);
        initAdapter();
    }

    public EnumSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public EnumSpinner(Context context, int mode) {
        super(context, mode);
        initAdapter();
    }

    public EnumSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdapter();
    }

    public EnumSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAdapter();
    }

    private void initAdapter() {
        setAdapter(adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item));
    }

    /**
     * Appends every constant in declaration order without clearing the adapter, so calling this
     * twice lists each constant twice, and setSelectedItem then picks the first copy.
     */
    public <T extends Enum<T>> void setEnum(Class<T> type) {
        Enum<?>[] e = type.getEnumConstants();
        for(Enum<?> i : e) {
            adapter.add(i);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The position comes from the adapter's indexOf lookup, so it is -1 for a constant that was
     * never added.
     */
    public void setSelectedItem(Enum<?> e) {
    	setSelection(adapter.getPosition(e));
	}
}
