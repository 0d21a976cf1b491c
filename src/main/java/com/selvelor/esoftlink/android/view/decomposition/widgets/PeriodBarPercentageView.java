/*
 * Draws a horizontal stacked bar with one segment per ExpertModeDecompositionData, laid left to
 * right in list order. Each segment is as wide as its percent of the view's width and filled with
 * its colour resource. onLayout stores the size and builds a rounded-rectangle path; onDraw clips
 * to that path so only the bar's outer corners are rounded. configure swaps the list and requests
 * a redraw.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.selvelor.esoftlink.android.view.decomposition.model.ExpertModeDecompositionData;

import java.util.List;

public class PeriodBarPercentageView extends EslView {

    private List<ExpertModeDecompositionData> decompositionDataList;

    private float measuredWidth;
    private float measuredHeight;
    private Paint barPaint;

    private RectF rect = new RectF(0, 0, 0,0);
    private Path rectPath = new Path();

    private float cornerRadius;

    public PeriodBarPercentageView(Context context) {
        super(context);
    }

    public PeriodBarPercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodBarPercentageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Views flagged will-not-draw skip onDraw, so this flag is cleared here.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // onDraw sets the colour before every segment, so this initial one is never painted.
        barPaint.setColor(Color.GREEN);
        barPaint.setStyle(Paint.Style.FILL);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.period_bar_corner_radius);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        measuredWidth = right - left;
        measuredHeight = bottom - top;

        rect.set(0, 0, measuredWidth,measuredHeight);
        rectPath.reset();
        rectPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (decompositionDataList != null && !decompositionDataList.isEmpty()) {
            canvas.save();
            canvas.clipPath(rectPath);
            float previousWidth = 0;
            float startX = 0;
            for (ExpertModeDecompositionData data : decompositionDataList) {
                barPaint.setColor(getResources().getColor(data.getColor()));
                // Dividing by 100f keeps the fraction; integer division would give 0 below 100.
                // With width 300 and percents 50, 30, 20, widths are 150, 90, 60 and segments
                // start at 0, 150, 240; a sum above 100 runs past the clip and is cut off.
                float width = measuredWidth * (data.getPercent() / 100f);
                startX += previousWidth;
                canvas.drawRect(startX, 0, startX + width, measuredHeight, barPaint);
                previousWidth = width;
            }
            canvas.restore();
        }
    }

    public void configure(List<ExpertModeDecompositionData> decompositionDataList) {
        this.decompositionDataList = decompositionDataList;
        invalidate();
    }
}
