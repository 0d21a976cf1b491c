/*
 * Menu row showing a title and a message. Both are given as string resource ids through configure,
 * which writes them into the two TextViews cached by init.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;

/**
 * View for displaying information related to redirect inside menu.
 *
 * @see R.layout#view_menu_info_redirect_item
 */
public class MenuInfoRedirectItem extends EslView {

	private TextView titleTextView;
	private TextView msgTextView;

	public MenuInfoRedirectItem(Context context) {
		super(context);
	}

	public MenuInfoRedirectItem(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuInfoRedirectItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_menu_info_redirect_item, this);

		titleTextView = view.findViewById(R.id.menu_info_redirect_title);
		msgTextView = view.findViewById(R.id.menu_info_redirect_msg);
	}


	/**
	 * Takes resource ids, not text. setText(int) resolves each id and throws
	 * Resources.NotFoundException for an id that does not exist.
	 */
	public void configure(@StringRes int titlePart, @StringRes int msgPart){
		titleTextView.setText(titlePart);
		msgTextView.setText(msgPart);
	}
}
