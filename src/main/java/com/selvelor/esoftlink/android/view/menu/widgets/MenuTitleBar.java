/*
 * Menu section header whose title comes from an XML attribute at inflation or from a later
 * setTitle call; empty values leave the current text in place.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;

/**
 * View for displaying the title of the section in menu.
 *
 * @see R.layout#view_menu_title_bar
 */
public class MenuTitleBar extends EslView {

	private TextView menuBarTitle;

	public MenuTitleBar(Context context) {
		super(context);
	}

	public MenuTitleBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuTitleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_menu_title_bar, this);
		menuBarTitle = view.findViewById(R.id.menu_bar_title);

		// Reads index 0 of the MenuTitleBar styleable through getStringAttribute and passes it to
		// setTitle, so a missing or empty attribute keeps the layout's own text.
		setTitle(getStringAttribute(attrs, R.styleable.MenuTitleBar, 0));
	}

	public void setTitle(String eslStr) {
		// Null or empty strings are ignored, so this method cannot clear a title; the previous
		// text stays.
		if (!TextUtils.isEmpty(eslStr)) {
			menuBarTitle.setText(eslStr);
		}
	}
}
