/*
 * Shows an expert-mode switch in the menu, with a badge placed over the expert tool layout. init
 * inflates the layout, keeps the switch and its two on/off labels, and builds the badge. configure
 * must then be called to set the starting switch state and attach the listener. On each toggle,
 * the listener recolors the labels, queues the save worker, stores the flag in preferences and,
 * when a LiveData was given, posts the new value to it.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.data.worker.expert_mode.SaveExpertModeStatusWorker;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.common.EslView;

/**
 * View for displaying information related to expert mode inside menu.
 *
 * @see R.layout#view_menu_info_expert_mode
 */
public class MenuInfoExportMode extends EslView {

	/**
	 * Vertical translation passed to BadgeView unchanged; MenuToolItem passes the same value.
	 */
	private static final float MENU_TOOL_BADGE_TRANSLATION_Y = 1.2f;

	private SwitchCompat switchExpertMode;
	private TextView switchTextOn;
	private TextView switchTextOff;
	private BadgeView expertToolBadgeView;

	public MenuInfoExportMode(@NonNull Context context) {
		super(context);
	}

	public MenuInfoExportMode(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuInfoExportMode(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_menu_info_expert_mode, this);
		switchExpertMode = view.findViewById(R.id.menu_info_expert_mode_switch);
		switchTextOn = view.findViewById(R.id.menu_info_expert_mode_switch_on);
		switchTextOff = view.findViewById(R.id.menu_info_expert_mode_switch_off);

		ConstraintLayout menuToolParentView = view.findViewById(R.id.menu_expert_tool_layout_parent);
		ConstraintLayout menuToolItemView = view.findViewById(R.id.menu_expert_tool_layout);
		// The badge is built over the inner item layout inside its parent, and the final argument
		// 2 is passed through as-is.
		expertToolBadgeView = new BadgeView(getContext(),
			menuToolItemView,
			menuToolParentView,
			MENU_TOOL_BADGE_TRANSLATION_Y,
			2);
	}

	public void configure(@Nullable MutableLiveData<Boolean> isExpertModeLiveData, boolean isExpertMode) {
		// The state is set before the listener is attached, so this call does not queue the
		// worker, write preferences or post to the LiveData. For the same reason, the label colors
		// keep whatever the layout defines until the first toggle.
		switchExpertMode.setChecked(isExpertMode);
		switchExpertMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
			switchTextOn.setTextColor(getResources().getColor(isChecked ? R.color.primaryColor : R.color.brownish_grey));
			switchTextOff.setTextColor(getResources().getColor(isChecked ? R.color.brownish_grey : R.color.primaryColor));
			// Each toggle hands a new SaveExpertModeStatusWorker to addUniqueWork under the
			// EXPERT_MODE_STATUS work type, before the preference write below.
			EslWorkManager.getInstance().addUniqueWork(EslWorkManager.WORK_TYPE.EXPERT_MODE_STATUS, SaveExpertModeStatusWorker.newWorker());
			PreferencesUtils.getInstance().setUserExpertModeOn(getContext(), isChecked);
			// A null LiveData is allowed; the change is then stored in preferences but not
			// published.
			if (isExpertModeLiveData != null) {
				// postValue delivers to observers later on the main thread, so after rapid toggles
				// observers may only see the latest value.
				isExpertModeLiveData.postValue(isChecked);
			}
		});
	}

	public void showBadge() {
		// Guards against a call made before init has created the badge.
		if (expertToolBadgeView != null) {
			expertToolBadgeView.show();
		}
	}

	public void hideBadge() {
		if (expertToolBadgeView != null) {
			expertToolBadgeView.hide();
		}
	}
}
