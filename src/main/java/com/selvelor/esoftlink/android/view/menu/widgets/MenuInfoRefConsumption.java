/*
 * Shows the user's reference consumption in the menu, with a colored message comparing it to the
 * current total. The view starts in a loading state. updateReferenceView then picks one of three
 * states: loading when no data is given, a no-reference message when the reference is null or
 * negative, and otherwise the detail group with the formatted value and the comparison. blur can
 * be applied afterwards to blur the value text currently shown.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.MaskFilterSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.UserConsumption;
import com.selvelor.esoftlink.android.view.common.EslView;

/**
 * View for displaying information related to consumption reference inside menu.
 *
 * @see R.layout#view_menu_information_ref_consumption
 */
public class MenuInfoRefConsumption extends EslView {

	private TextView consumptionRef;
	private TextView consumptionRefMessage;
	private TextView consumptionRefDefaultMsg;
	private Group consumptionRefDetailLayout;

	public MenuInfoRefConsumption(Context context) {
		super(context);
	}

	public MenuInfoRefConsumption(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuInfoRefConsumption(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_menu_information_ref_consumption, this);

		consumptionRef = view.findViewById(R.id.conso_ref_value);
		consumptionRefDetailLayout = view.findViewById(R.id.menu_info_redirect_detail_group);
		consumptionRefDefaultMsg = view.findViewById(R.id.conso_ref_default_msg);
		consumptionRefMessage = view.findViewById(R.id.conso_ref_message);
		// Puts the view in the loading state until updateReferenceView is first called.
		setNoDataLoadingMessage();
	}

	public void updateReferenceView(UserConsumption userConsumption) {
		// Returns early, without requestLayout, if the group or the default message view was not
		// found in the layout.
		if (consumptionRefDetailLayout == null || consumptionRefDefaultMsg == null) return;

		if (userConsumption != null) {
			float consoTotal = userConsumption.getTotal();
			Float consoRefMin = userConsumption.getReference();

			// Zero counts as a valid reference; only null or negative values fall through to the
			// no-reference message.
			if (consoRefMin != null && !(consoRefMin < 0)) {
				consumptionRefDetailLayout.setVisibility(View.VISIBLE);
				consumptionRefDefaultMsg.setVisibility(View.GONE);
				// Values of 1000 or more are divided by 1000 and use the kWh format, so 2500 is
				// passed as 2.5. Smaller values use the Wh format unscaled.
				if (consoRefMin >= 1000) {
					consumptionRef.setText(String.format(getContext().getApplicationContext().getString(R.string.conso_ref_valuekWh), (consoRefMin / 1000)));
				}
				else {
					consumptionRef.setText(String.format(getContext().getApplicationContext().getString(R.string.conso_ref_valueWh), consoRefMin));
				}
				// The unscaled total is compared with the unscaled reference, using exact float
				// equality. Equal and above both get cherry, and only below gets green: a total of
				// 1200 against 1000 shows the superior message.
				if (consoTotal == consoRefMin) {
					consumptionRefMessage.setText(R.string.consoRefEqual);
					consumptionRefMessage.setTextColor(getResources().getColor(R.color.cherry));
				}
				else if (consoTotal > consoRefMin) {
					consumptionRefMessage.setText(R.string.consoRefSuperior);
					consumptionRefMessage.setTextColor(getResources().getColor(R.color.cherry));
				}
				else {
					consumptionRefMessage.setText(R.string.consoRefInferior);
					consumptionRefMessage.setTextColor(getResources().getColor(R.color.dark_grass_green));
				}
			}
			else {
				consumptionRefDetailLayout.setVisibility(View.GONE);
				consumptionRefDefaultMsg.setVisibility(View.VISIBLE);
				consumptionRefDefaultMsg.setText(R.string.conso_ref_null);
			}
		}
		else {
			setNoDataLoadingMessage();
		}
		// Runs for both the data and the no-data paths.
		consumptionRefDetailLayout.requestLayout();
	}

	public void setNoDataLoadingMessage() {
		// Same guard as in updateReferenceView, so this is safe to call even if the views were not
		// found.
		if (consumptionRefDetailLayout != null && consumptionRefDefaultMsg != null) {
			consumptionRefDetailLayout.setVisibility(View.GONE);
			consumptionRefDefaultMsg.setVisibility(View.VISIBLE);
			consumptionRefDefaultMsg.setText(R.string.conso_ref_in_progress);
		}
	}

	/**
	 * Blurs whatever value text is set now. A later updateReferenceView replaces it with plain
	 * text, so blur must then be applied again.
	 */
	public void blur(){
		// Radius 30 with NORMAL style, applied below as a span over the full length of the text.
		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(30f, BlurMaskFilter.Blur.NORMAL);
		SpannableString spannable = new SpannableString(consumptionRef.getText());
		spannable.setSpan(new MaskFilterSpan(blurMaskFilter), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		consumptionRef.setText(spannable);
	}
}
