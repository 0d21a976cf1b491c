/*
 * Builds the path for the power container: a curve near the bottom left, a straight run right, and
 * a small step down before leaving past the right edge. Coordinates are fractions of the container
 * size plus the bitmap half-width. Only the length is measured here; middle is not assigned in
 * this class.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class PowerYoomAnimationView extends YoomAnimationView {

    public PowerYoomAnimationView(Context context, int index, int containerId) {
        super(context,index,containerId);
    }

    public PowerYoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PowerYoomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initMyView(int height, int width) {
        initMyView();

        // Minus half the bitmap width when hasUserAccessToCO2 returns true, so the path starts
        // left of the view and the bitmap slides in; otherwise 0.
        int bmOffsetX = PreferencesUtils.getInstance().hasUserAccessToCO2(getContext()) ? -this.bm_offsetX : 0;

        animPath.moveTo(bmOffsetX, (float) (height * 0.805));
        // Only the start point of this arc uses bmOffsetX; every later point adds the field
        // bm_offsetX, so those points shift right whatever the check returned.
        animPath.arcTo(new RectF(bmOffsetX, (int) (height * 0.805),bm_offsetX + (int) (width * 0.06),(float) (height * 0.905)), 270f, 90f);
        animPath.arcTo(new RectF(bm_offsetX + (int) (width * 0.06),(float) (height * 0.875),(float) (width * 0.15), (int) (height * 0.925)), 180, -90);
        animPath.lineTo(bm_offsetX + (float) (width * 0.87), (float) (height * 0.925));

        animPath.arcTo(new RectF(bm_offsetX + (float) (width * 0.87),(float) (height * 0.925),(float) (width * 0.883), (int) (height * 0.955)), 270, 90);
        animPath.arcTo(new RectF(bm_offsetX + (float) (width * 0.885),(int) (height * 0.955),(float) (width * 0.92), (int) (height * 0.975)), 180, -90);
        // Ends two half-widths past the right edge, so the bitmap is fully off screen before the
        // run ends.
        animPath.lineTo(width + bm_offsetX * 2, (float) (height * 0.975));
        pathMeasure = new PathMeasure(animPath, false);
        // middle is not set here, so it keeps the value the field already holds, 0 by default, and
        // the halfway event fires once the bitmap's left edge passes x = 0.
        pathLength = pathMeasure.getLength();
    }
}
