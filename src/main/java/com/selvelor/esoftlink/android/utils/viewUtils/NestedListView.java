/*
 * A ListView whose height, when the parent doesn't fix it exactly, is the total height of at most
 * the first maximumListItemsViewable items plus their dividers, three by default. onMeasure gets
 * this by building and measuring those item views straight from the adapter. The list registers
 * itself as its own scroll and touch listener. Both callbacks nudge the scroll by one pixel only
 * when the adapter holds more items than the maximum and the stored touch action is a move.
 */
package com.selvelor.esoftlink.android.utils.viewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    private static final int MAXIMUM_LIST_ITEMS_VIEWABLE = 3;

    private int maximumListItemsViewable = MAXIMUM_LIST_ITEMS_VIEWABLE;
    /**
     * Starts at -1, which matches no MotionEvent action, so the one-pixel scrolls stay off while
     * it holds that value.
     */
    private int listViewTouchAction = -1;

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
        this.setOnTouchListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getAdapter() != null) {
            if ((getAdapter().getCount() > maximumListItemsViewable) && (listViewTouchAction == MotionEvent.ACTION_MOVE)) {
                scrollBy(0, -1);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so the width, and for an EXACTLY height the height too, is already measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            final ListAdapter listAdapter = getAdapter();
            if (listAdapter != null && !listAdapter.isEmpty()) {
                int listPosition;
                for (listPosition = 0; listPosition < listAdapter.getCount() && listPosition < maximumListItemsViewable; listPosition++) {
                    // A null convert view makes the adapter create a fresh item view used only for
                    // measuring; this pass never adds it to the list.
                    View listItem = listAdapter.getView(listPosition, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    measuredHeight += listItem.getMeasuredHeight();
                }
                // One divider is counted per measured item: three 48px rows with 1px dividers give
                // 147px.
                measuredHeight += getDividerHeight() * listPosition;
            }
            // Only AT_MOST caps the total; under UNSPECIFIED the full sum is kept, and with no
            // adapter or an empty one the height stays 0.
            if (heightMode == MeasureSpec.AT_MOST && measuredHeight > heightSize && measuredHeight > heightSize) {
                measuredHeight = heightSize;
            }
        } else {
            measuredHeight = getMeasuredHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getAdapter() != null) {
            if ((getAdapter().getCount() > maximumListItemsViewable) && (listViewTouchAction == MotionEvent.ACTION_MOVE)) {
                scrollBy(0, 1);
            }
        }
        return false;
    }

    public int getMaximumListItemsViewable() {
        return maximumListItemsViewable;
    }

    public void setMaximumListItemsViewable(int maximumListItemsViewable) {
        this.maximumListItemsViewable = maximumListItemsViewable;
    }
}
