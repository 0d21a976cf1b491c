/*
 * Arrow-driven selector that steps through an array of period labels. configurePeriodChooser must
 * run first, because redrawing indexes into periods. Left and right clicks move the index within
 * bounds, update the label, and tint the arrows gray at either end. Each move then notifies the
 * listener and sends an analytics event for positions 0 to 3.
 */
package com.selvelor.esoftlink.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;

public class EslPeriodChooser extends FrameLayout {

    /**
     * Set by configurePeriodChooser, which must run before any method that redraws the label.
     */
    private String[] periods;
    private ImageView shapeLeft, shapeRight;
    private TextView periodProfileTxt;
    /**
     * Index into periods. The click handlers keep it within 0 to periods.length - 1, but
     * setSelectedPosition stores what it is given, so callers must keep it in range.
     */
    private int selectedItemPosition = 0;
    /**
     * colorGray tints an arrow that cannot move further; colorBrownishGray tints one that can.
     */
    private int colorGray, colorBrownishGray;
    private OnPeriodChooser periodChooser;

    public EslPeriodChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public EslPeriodChooser(Context context) {
        this(context, null);
    }

    public EslPeriodChooser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_period_chooser, this);
        shapeLeft = view.findViewById(R.id.shape_left);
        shapeRight = view.findViewById(R.id.shape_right);
        periodProfileTxt = view.findViewById(R.id.period_profile);
        colorGray = ResourcesCompat.getColor(getResources(), R.color.very_light_pink, null);
        colorBrownishGray = ResourcesCompat.getColor(getResources(), R.color.brownish_grey, null);
    }

    /**
     * periods must hold at least one label, since the redraw reads periods[0]. Selection resets to
     * 0 and is redrawn without notifying the listener or sending analytics; call refresh to
     * notify.
     */
    public void configurePeriodChooser(final String[] periods, OnPeriodChooser periodChooser) {
        this.periods = periods;
        this.periodChooser = periodChooser;
        selectedItemPosition = 0;
        updatePeriodTitleView();

        shapeLeft.setOnClickListener(view -> {
            // For example, a left click at position 1 moves to 0, and the left arrow turns gray.
            if (selectedItemPosition >= 1) {
                selectedItemPosition--;
                setSelectedPosition(selectedItemPosition);
            }
        });

        shapeRight.setOnClickListener(view -> {
            // With four periods, a right click at 2 moves to 3, which equals length - 1, so the
            // right arrow turns gray and later right clicks are ignored.
            if (selectedItemPosition < periods.length - 1) {
                selectedItemPosition++;
                setSelectedPosition(selectedItemPosition);
            }
        });
    }

    /**
     * Redraws and re-notifies the current position without sending an analytics event.
     */
    public void refresh() {
        updatePeriodTitleView();
        if (periodChooser != null) {
            periodChooser.onPeriodChosen(selectedItemPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedItemPosition;
    }

    public void setSelectedPosition(int position) {
        selectedItemPosition = position;
        updatePeriodTitleView();
        if (periodChooser != null) {
            periodChooser.onPeriodChosen(selectedItemPosition);
        }
        // Analytics are sent here, so programmatic selections are tracked too, not only clicks.
        sendScreenTracker();

    }

    private void updatePeriodTitleView() {
        periodProfileTxt.setText(periods[selectedItemPosition]);
        shapeLeft.setColorFilter(selectedItemPosition == 0 ? colorGray : colorBrownishGray);
        // With a single label, both arrows are gray.
        shapeRight.setColorFilter(selectedItemPosition == (periods.length - 1) ? colorGray : colorBrownishGray);
    }

    /*
     * Send the screen analytics
     */
    private void sendScreenTracker() {
        // Only positions 0 to 3 have an event; any other position sends nothing.
        switch (selectedItemPosition) {
            case 0:
                AnalyticsUtil.sendEvent("Comparateur_de_foyer/hier", "Comparateur_foyer");
                break;
            case 1:
                AnalyticsUtil.sendEvent("Comparateur_de_foyer/semaine_derniere", "Comparateur_foyer");
                break;
            case 2:
                AnalyticsUtil.sendEvent("Comparateur_de_foyer/mois_dernier", "Comparateur_foyer");
                break;
            case 3:
                AnalyticsUtil.sendEvent("Comparateur_de_foyer/annee_derniere", "Comparateur_foyer");
                break;
        }
    }

    /**
     * Receives the index into the periods array after each selection change or refresh.
     */
    public interface OnPeriodChooser {
        void onPeriodChosen(int selectedPosition);
    }
}
