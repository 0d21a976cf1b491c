/*
 * Custom selectable tile for wizard choices: an inflated icon and title, placed and coloured on
 * demand. configure sets the texts, moves the title above or below the icon, and applies a colour;
 * switchColor alone changes the colour of an existing tile and keeps the view's selected state in
 * step with it.
 */
package com.selvelor.esoftlink.android.view.housing_comparator.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.selvelor.esoftlink.android.R;

/**
 * Choice tile of the wizard: an icon with its title below or above it, drawn blue when chosen and
 * grey otherwise.
 */
public class HcWizardResumeItem extends LinearLayout {

    /**
     * Where the title sits relative to the icon.
     */
    public enum TitlePosition {
        TOP,
        BOTTOM
    }

    /**
     * Each state holds the color resource applied to both the icon tint and the title text.
     */
    public enum ColorState {
        GREY(R.color.icon_unselected_survey),
        BLUE(R.color.icon_selected_survey);

        private final int colorRes;

        ColorState(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    private ImageView iconView;
    private TextView titleView;

    public HcWizardResumeItem(@NonNull Context context) {
        this(context, null);
    }

    public HcWizardResumeItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Made clickable so the tile takes taps and shows its pressed state without a listener set
        // by the layout.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_hc_wizard_resume_item, this);
        iconView = findViewById(R.id.hc_wizard_item_icon);
        titleView = findViewById(R.id.hc_wizard_item_title);
    }

    public void configure(TitlePosition titlePosition, String title, @DrawableRes int icon, ColorState colorState) {
        titleView.setText(title);
        iconView.setImageResource(icon);

        // The layout holds the icon first; a title on top is moved before it.
        removeView(titleView);
        // After the removal only the icon is left, at index 0, so index 0 puts the title above it
        // and index 1 below; calling configure again moves it correctly each time.
        addView(titleView, titlePosition == TitlePosition.TOP ? 0 : 1);

        switchColor(colorState);
    }

    public void switchColor(ColorState colorState) {
        // Resolves the resource against the current theme; the same color tints the icon and the
        // title so the two always match.
        int color = ContextCompat.getColor(getContext(), colorState.colorRes);
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));
        titleView.setTextColor(color);
        // Only BLUE marks the view selected, which lets state-based backgrounds follow the colour.
        setSelected(colorState == ColorState.BLUE);
    }
}
