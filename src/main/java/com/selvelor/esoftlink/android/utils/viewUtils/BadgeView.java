/*
 * Builds a small rounded text badge, such as a count or the default "N", that marks another view.
 * When given both a target and a ConstraintLayout, init constrains the badge above the target's
 * top and to its end, shifts it by a fraction of its own measured size so it overlaps the target's
 * corner, and adds it to that container. Otherwise it only gets FrameLayout params for a top-end
 * corner. show lazily creates and caches the background and sets the label, and restore undoes
 * whichever attachment init chose.
 */
package com.selvelor.esoftlink.android.utils.viewUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;

public class BadgeView extends AppCompatTextView {

    public static final float DEFAULT_TRANSLATION_X = 2f;
    public static final float DEFAULT_TRANSLATION_Y = 2f;

    private static final String BADGE_DEFAULT_NEW_LABEL = "N";
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_LR_PADDING_DIP = 4;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 16;

    public ConstraintLayout parentContainerLayout;

    private final View target;

    /**
     * These are divisors, not offsets: the badge is shifted by its measured size divided by them,
     * so the default 2 moves it by half its height and half its width.
     */
    private float translationX, translationY;

    /**
     * Created on the first show and reused after that, so later calls don't rebuild the shape.
     */
    private ShapeDrawable badgeBg;
    /**
     * Set only when the badge was added to a ConstraintLayout; restore uses it to choose between
     * removing and hiding.
     */
    private ViewGroup group;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        target = null;
        init();
    }

    public BadgeView(final Context context, View target, ConstraintLayout parentContainerLayout) {
        this(context, target, parentContainerLayout, DEFAULT_TRANSLATION_Y, DEFAULT_TRANSLATION_X);
    }

    public BadgeView(final Context context, View target, ConstraintLayout parentContainerLayout, float translationY, float translationX) {
        super(context, null, 0);
        // These fields must be assigned before init, which reads them to pick the layout path.
        this.target = target;
        this.translationY = translationY;
        this.translationX = translationX;
        this.parentContainerLayout = parentContainerLayout;
        init();
    }

    private void init() {
        setTypeface(FontUtils.getInstance().getMuseoSansRoundedSevenHundred());

        // Vertical padding is half the horizontal one; at density 2.0 this gives 8px left and
        // right and 4px top and bottom.
        int paddingPx = dipToPixels(getResources(), DEFAULT_LR_PADDING_DIP);
        setPadding(paddingPx, paddingPx / 2, paddingPx, paddingPx / 2);
        setTextColor(DEFAULT_TEXT_COLOR);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        if (parentContainerLayout != null && target != null) {
            applyToConstraintLayoutParent(parentContainerLayout, target);
        } else {
            applyLayoutParams();
        }
    }

    private void applyToConstraintLayoutParent(ConstraintLayout container, View target) {
        this.group = container;
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomToTop = target.getId();
        lp.endToEnd = target.getId();
        // Zero specs are UNSPECIFIED, so the badge takes its natural size; no text is set yet, so
        // that size comes from padding and line height.
        measure(0, 0);
        final int badgeWidth = getMeasuredWidth();
        // Example: a measured height of 20px with translationY 2 gives a 10px downward shift,
        // pulling the badge's bottom, which sits on the target's top, over the target.
        setTranslationY(getMeasuredHeight() / translationY);
        setTranslationX(badgeWidth / translationX);
        // -1 appends the badge as the last child
        container.addView(this, -1, lp);
        container.invalidate();
    }

    /**
     * When attached to a container, this removes the badge from that container; otherwise it only
     * hides the badge.
     */
    public void restore() {
        if (group != null && target != null) {
            group.removeView(this);
        } else {
            hide();
        }
    }

    public void show() {
        show(BADGE_DEFAULT_NEW_LABEL);
    }

    public void show(final String notificationsNumber) {
        // A background is filled in only when none is set, so one supplied by the caller is kept.
        if (getBackground() == null) {
            if (badgeBg != null) {
                setBackgroundDrawable(badgeBg);
            } else {
                badgeBg = getDefaultBackground();
                setBackgroundDrawable(badgeBg);
            }
        }
        setVisibility(View.VISIBLE);
        setText(notificationsNumber);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Returns a rounded {@link ShapeDrawable} using the accent color.
     */
    private ShapeDrawable getDefaultBackground() {
        int cornerRadiusPx = dipToPixels(getResources(), DEFAULT_CORNER_RADIUS_DIP);
        float r = cornerRadiusPx;
        // The eight values are x and y radii for each of the four corners; the null inner arrays
        // make the shape solid.
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(getResources().getColor(R.color.accent_color));
        return drawable;
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // top and end corner
        lp.gravity = Gravity.TOP | Gravity.END;
        setLayoutParams(lp);
    }

    /**
     * The cast truncates: 4dip at density 1.5 is exactly 6px, but at 1.33 it is 5.32 and becomes
     * 5px.
     */
    private static int dipToPixels(Resources resources, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }
}
