/*
 * Shows wizard progress in one of two forms: a seek bar that displays a step count but ignores
 * touches, or an image loaded from a drawable resource. Every constructor leads to initView, which
 * inflates the layout into this frame and caches the three child views. Each configure overload
 * shows its own form and hides the other, so the most recent call decides which one is visible.
 */
package com.selvelor.esoftlink.android.view.installation.wizard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;

public class HcWizardProgress extends FrameLayout {

    private SeekBar housingComparatorProgressSteps;
    private View installationProgressSteps;
    private ImageView installationProgressImg;

    public HcWizardProgress(@NonNull Context context) {
        this(context, null);
    }

    public HcWizardProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HcWizardProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_hc_wizard_progress, this);
        housingComparatorProgressSteps = view.findViewById(R.id.hc_wizard_seekbar);
        // Returning true consumes every touch event, so the SeekBar never handles a drag and the
        // user cannot move it.
        housingComparatorProgressSteps.setOnTouchListener((view1, motionEvent) -> true);
        installationProgressSteps = view.findViewById(R.id.progress_steps);
        installationProgressImg = view.findViewById(R.id.ins_wizard_progress);
    }

    public void configure(int progress, int max) {
        // A SeekBar clamps progress to its current max, so setMax has to run before the final
        // setProgress. For example, with an old max of 3, configure(4, 5) would otherwise cap the
        // progress at 3.
        housingComparatorProgressSteps.setProgress(max);
        housingComparatorProgressSteps.setMax(max);
        housingComparatorProgressSteps.setProgress(progress);
        housingComparatorProgressSteps.setVisibility(View.VISIBLE);
        installationProgressSteps.setVisibility(View.GONE);
    }

    /**
     * imageRes must be a drawable resource id; only the image form is shown afterwards.
     */
    public void configure(int imageRes) {
        installationProgressImg.setImageResource(imageRes);
        installationProgressSteps.setVisibility(View.VISIBLE);
        housingComparatorProgressSteps.setVisibility(View.GONE);

    }
}
