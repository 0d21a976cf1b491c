/*
 * Builds the path for the price container. It enters from left of the view along the bottom, bends
 * up a short column near the left, turns right at about 56% of the height, and ends past the right
 * edge. Only the path length is measured here, so middle keeps the value the field already holds.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PriceYoomAnimationView extends YoomAnimationView {

    public PriceYoomAnimationView(Context context, int index, int containerId) {
        super(context,index,containerId);
    }

    public PriceYoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceYoomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initMyView(int height, int width) {
        initMyView();

        // Starts half a bitmap width left of the view, so the bitmap slides in from outside.
        animPath.moveTo(-bm_offsetX, (float) (height * 0.966));
        animPath.lineTo((float) (width * 0.08), (float) (height * 0.966));
        animPath.arcTo(new RectF((float) (width * 0.08), (float) (height * 0.9),bm_offsetX + (float) (width * 0.11), (float) (height * 0.966)), 90, -90);
        animPath.lineTo(bm_offsetX + (float) (width * 0.11), (float) (height * 0.65));
        animPath.arcTo(new RectF(bm_offsetX + (float) (width * 0.11), (float) (height * 0.56), (float) (width * 0.2), (float) (height * 0.65)), 180, 90);
        // Ends one half-width past the edge, so when distance reaches pathLength the bitmap's left
        // edge sits exactly at the view's right edge.
        animPath.lineTo(width + bm_offsetX, (float) (height * 0.56));
        pathMeasure = new PathMeasure(animPath, false);
        pathLength = pathMeasure.getLength();

    }
}
