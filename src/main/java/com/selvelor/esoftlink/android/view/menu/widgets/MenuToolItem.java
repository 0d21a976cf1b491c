/*
 * Menu entry with a title, an optional icon and a badge. configure sets the label, parsed as HTML,
 * and the icon. A caller can also attach an IMenuUpdater, which refresh calls with the same title
 * and icon views so the caller can change them later. The badge is created in init over the item
 * layout inside its parent, and is toggled by showBadge and hideBadge.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.common.EslView;

/**
 * View for displaying a tool item inside menu.
 *
 * @see R.layout#view_menu_tool_item
 */
public class MenuToolItem extends EslView {

	private static final float MENU_TOOL_BADGE_TRANSLATION_Y = 1.2f;

	/**
	 * Callback that receives this item's own title and icon views, so the owner can rewrite them
	 * on each refresh.
	 */
	public interface IMenuUpdater {
		void performUpdate(TextView menuToolTile, ImageView menuToolIcon);
	}

	private TextView menuToolTile;
	private ImageView menuToolIcon;
	private ConstraintLayout menuToolParentView;
	private ConstraintLayout menuToolItemView;
	private IMenuUpdater menuUpdater;
	private BadgeView menuToolBadgeView;

	public MenuToolItem(Context context) {
		super(context);
	}

	public MenuToolItem(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuToolItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		final View menuToolItemsViews = LayoutInflater.from(context).inflate(R.layout.view_menu_tool_item, this);
		menuToolTile = menuToolItemsViews.findViewById(R.id.menu_tool_title);
		menuToolIcon = menuToolItemsViews.findViewById(R.id.menu_tool_img);
		menuToolParentView = menuToolItemsViews.findViewById(R.id.menu_tool_layout_parent);
		menuToolItemView = menuToolItemsViews.findViewById(R.id.menu_tool_layout);
		menuToolBadgeView = new BadgeView(getContext(),
			menuToolItemView,
			menuToolParentView,
			MENU_TOOL_BADGE_TRANSLATION_Y,
			2);
	}

	public void configure(final String menuLabel, final int resId) {
		// The label is parsed as HTML, so its markup is rendered; literal angle brackets or
		// ampersands must be escaped.
		menuToolTile.setText(Html.fromHtml(menuLabel));
		// A resource id of 0 or less hides the icon. Nothing here makes it visible again, so a
		// later configure with a positive id sets the image but leaves it GONE.
		if (resId > 0) {
			menuToolIcon.setImageResource(resId);
		}
		else {
			menuToolIcon.setVisibility(GONE);
		}
	}

	public void refresh() {
		// Does nothing until setMenuUpdater has been given a non-null updater.
		if (null != menuUpdater) {
			menuUpdater.performUpdate(menuToolTile, menuToolIcon);
		}
	}

	/**
	 * Passing null detaches the updater, after which refresh has no effect.
	 */
	public void setMenuUpdater(@Nullable IMenuUpdater menuUpdater) {
		this.menuUpdater = menuUpdater;
	}

	public void showBadge() {
		if (menuToolBadgeView != null) {
			menuToolBadgeView.show();
		}
	}

	public void hideBadge() {
		if (menuToolBadgeView != null) {
			menuToolBadgeView.hide();
		}
	}
}
