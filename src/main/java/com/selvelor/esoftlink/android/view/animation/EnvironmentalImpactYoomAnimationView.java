/*
 * Builds the path for the environmental-impact container after the base initMyView() resets the
 * path and loads the bitmap. The path runs right along the bottom, bends up a narrow column near
 * the right edge, then turns right along the top until it passes the edge. Its measured length and
 * middle drive the base class onDraw.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;

public class EnvironmentalImpactYoomAnimationView extends YoomAnimationView {

    public EnvironmentalImpactYoomAnimationView(Context context, int index, int containerId) {
        super(context,index,containerId);
    }

    public EnvironmentalImpactYoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnvironmentalImpactYoomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initMyView(int height, int width) {
        initMyView();

        // Starts at 80% of the width rather than at the left edge, so the bitmap first appears
        // already inside the view.
        animPath.moveTo((float) (width * 0.8), (float) (height * 0.9));
        animPath.lineTo((float) (width * 0.9), (float) (height * 0.9));
        animPath.arcTo(new RectF((float) (width * 0.9), (float) (height * 0.35), (float) (width * 0.918), (float) (height * 0.9)), 90, -90);
        animPath.lineTo((float) (width * 0.916), (float) (height * 0.1));
        animPath.arcTo(new RectF((float) (width * 0.916), (float) (height * 0.04), width, (float) (height * 0.1)), 180, 90);
        // Ends two half-widths past the right edge, so the bitmap has fully left the view before
        // distance reaches pathLength.
        animPath.lineTo(width + bm_offsetX * 2, (int) (height * 0.04));
        pathMeasure = new PathMeasure(animPath, false);
        pathLength = pathMeasure.getLength();
        // Halfway threshold compared with the bitmap's left edge; a width of 500 gives 200.
        middle = (float) (width / 2.5);
    }
}
