/*
 * Builds the path for the consumption container once the container size is known. The base
 * initMyView() supplies a fresh empty path and the bitmap. This override then adds a curve near
 * the top left, a drop down the middle column and a rise to the right edge, all as fractions of
 * height and width. The PathMeasure length tells onDraw where the run ends, and middle sets when
 * the halfway event fires.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class ConsumptionYoomAnimationView extends YoomAnimationView {

    public ConsumptionYoomAnimationView(Context context, int index, int containerId) {
        super(context,index,containerId);
    }

    public ConsumptionYoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsumptionYoomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initMyView(int height, int width) {
        // Must run first: it replaces animPath with an empty Path and loads the bitmap, so
        // bm_offsetX is set before it is read below.
        initMyView();

        // Horizontal shift for the bends: half the bitmap width when hasUserAccessToCO2 returns
        // true, otherwise 0; a 48 px wide bitmap gives 24.
        int bmOffsetX = PreferencesUtils.getInstance().hasUserAccessToCO2(getContext()) ? this.bm_offsetX : 0;
        animPath.moveTo(0, (float) (height * 0.022));
        animPath.arcTo(new RectF(0, (float) (height * 0.022), bmOffsetX + (float) (width * 0.062),(float) (height * 0.1)), 270f, 90f);
        animPath.arcTo(new RectF(bmOffsetX + (float) (width * 0.062),(float) (height * 0.28),(float) (width * 0.18), (int) (height * 0.31)), 180, -90);
        animPath.lineTo((float) (width * 0.5), (float) (height * 0.31));
        animPath.lineTo((float) (width * 0.5), (int) (height * 0.855));
        animPath.lineTo(bmOffsetX + (float) (width * 0.88), (float) (height * 0.855));
        animPath.arcTo(new RectF(bmOffsetX + (float) (width * 0.88),(float) (height * 0.755),bmOffsetX + (float) (width * 0.94), (float) (height * 0.855)), 90, -90);
        animPath.arcTo(new RectF(bmOffsetX + (float) (width * 0.94),(float) (height * 0.715), width + bmOffsetX, (float) (height * 0.755)), 180, 90);
        // Uses the field, not bmOffsetX, so the end point is always two half-widths past the right
        // edge and the bitmap is fully off screen when distance reaches pathLength.
        animPath.lineTo(width + bm_offsetX * 2, (int) (height * 0.715));

        // With forceClosed false, the measured length covers only the open path and no closing
        // segment back to the start.
        pathMeasure = new PathMeasure(animPath, false);
        pathLength = pathMeasure.getLength();
        // Threshold for the bitmap's left edge in onDraw; a width of 1000 gives 400.
        middle = (float) (width / 2.5);
    }
}
