/*
 * Holds one settings row. The id, label and layout type are fixed at construction, and only the
 * selected flag can change afterwards. The switch row writes that flag, and so does the activity
 * when the push state comes back.
 */
package com.selvelor.esoftlink.android.view.setting;

public class SettingRowItem {
	
	public enum SettingRowItemType {DEFAULT, NEXT, SWITCH, CHECKBOX};
	private final String label;
	private final SettingRowItemType type;
	private final int id;
	private boolean isSelected;
	
	/**
	 * Starts unselected.
	 */
	public SettingRowItem(int id, String label, SettingRowItemType type) {
		this(id, label, type, false);
	}
	
	public SettingRowItem(int id, String label, SettingRowItemType type, boolean isSelected) {
		this.id = id;
		this.label = label;
		this.type = type;
		this.isSelected = isSelected;
	}
	
	public String getLabel() {
		return label;
	}
	
	public SettingRowItemType getType() {
		return type;
	}
	
	public int getId() {
		return id;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

}
