/*
 * Animates the height of a FAQ answer between zero and its full height. expand measures the answer
 * at the parent's width or the window's width, grows it from zero, then posts a scroll that brings
 * it into view. collapse shrinks it from its last measured height and hides it. Both fix the
 * layout height only while animating and reset it to WRAP_CONTENT at the end, with a duration
 * taken from the height in dp.
 */
package com.selvelor.esoftlink.android.view.setting.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ScrollView;

/**
 * Height animations that open and close the answer of a FAQ entry.
 */
public final class FaqWidgetAnimationUtils {

    /**
     * Animation length per dp of height, so small and tall answers move at the same speed.
     */
    private static final float DURATION_MS_PER_DP = 1.5f;
    private static final long MIN_DURATION_MS = 150;
    private static final long MAX_DURATION_MS = 500;

    private FaqWidgetAnimationUtils() {
    }

    /**
     * Opens the content from a zero height to its full height, then scrolls the scroll view so
     * that the opened content is seen.
     *
     * @param window     window of the screen, whose width measures the content before it is laid
     *                   out
     * @param content    view to open
     * @param scrollView scroll view holding the content; may be null
     */
    public static void expand(Window window, View content, View scrollView) {
        // Measured first, so the target height is known before the content is shown at height 0.
        final int targetHeight = measureHeight(window, content);

        // The height is set to 0 before the content becomes visible, so it never appears at full
        // height ahead of the animation.
        content.getLayoutParams().height = 0;
        content.setVisibility(View.VISIBLE);
        content.requestLayout();

        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(animation -> {
            content.getLayoutParams().height = (int) animation.getAnimatedValue();
            content.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // back to its natural height, so later changes of the text still fit
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.requestLayout();
                if (scrollView != null) {
                    // Posted so that the scroll runs after the layout requested above has given
                    // the content its final height and position.
                    scrollView.post(() -> scrollToReveal(window, content, scrollView));
                }
            }
        });
        animator.setDuration(getDuration(content, targetHeight));
        animator.start();
    }

    /**
     * Closes the content from its current height to zero, then hides it.
     */
    public static void collapse(View content) {
        // Uses the height from the last layout pass. Content that was never laid out gives 0 and
        // shows no movement for the minimum duration.
        final int initialHeight = content.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(animation -> {
            content.getLayoutParams().height = (int) animation.getAnimatedValue();
            content.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                content.setVisibility(View.GONE);
                // measured again from its natural height on the next expand
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.requestLayout();
            }
        });
        animator.setDuration(getDuration(content, initialHeight));
        animator.start();
    }

    /**
     * Height of the content laid out at the width of its parent, or of the window while the
     * parent has no width yet.
     */
    private static int measureHeight(Window window, View content) {
        int width = 0;
        ViewParent parent = content.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            width = parentView.getWidth() - parentView.getPaddingLeft() - parentView.getPaddingRight();
        }
        // The parent's width less its padding is used first. The window's decor view width is the
        // fallback when there is no parent view or it has no width yet.
        if (width <= 0 && window != null) {
            width = window.getDecorView().getWidth();
        }
        // With no width at all, the width is left unspecified, so text is measured without
        // wrapping and the height may cover fewer lines.
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return content.getMeasuredHeight();
    }

    /**
     * Scrolls down just enough for the bottom of the content to be seen, without hiding its top.
     */
    private static void scrollToReveal(Window window, View content, View scrollView) {
        // Only a real ScrollView that contains the content is scrolled; any other view makes this
        // a no-op.
        if (!(scrollView instanceof ScrollView) || !isDescendant(content, scrollView)) {
            return;
        }
        ScrollView scroll = (ScrollView) scrollView;
        int visibleHeight = scroll.getHeight();
        if (visibleHeight <= 0 && window != null) {
            visibleHeight = window.getDecorView().getHeight();
        }
        Rect contentRect = new Rect();
        content.getDrawingRect(contentRect);
        // Converts the content's rect into the scroll view's content coordinates, the same space
        // that getScrollY uses.
        scroll.offsetDescendantRectToMyCoords(content, contentRect);

        if (contentRect.bottom > scroll.getScrollY() + visibleHeight) {
            // Example with a visible height of 800 and no scroll: content from 600 to 1100 scrolls
            // to min(600, 300) = 300, so its bottom meets the bottom edge. Content from 600 to
            // 1800 scrolls to min(600, 1000) = 600, so its top stays at the top edge.
            scroll.smoothScrollTo(0, Math.min(contentRect.top, contentRect.bottom - visibleHeight));
        }
    }

    private static boolean isDescendant(View view, View ancestor) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private static long getDuration(View content, int heightPx) {
        float density = content.getResources().getDisplayMetrics().density;
        // Pixels become dp, times 1.5 ms, then clamped. At density 2, 400 px is 200 dp and 300 ms;
        // 100 px gives 75 ms, raised to 150; 1000 px gives 750 ms, cut to 500.
        long duration = (long) (heightPx / density * DURATION_MS_PER_DP);
        return Math.max(MIN_DURATION_MS, Math.min(MAX_DURATION_MS, duration));
    }
}
