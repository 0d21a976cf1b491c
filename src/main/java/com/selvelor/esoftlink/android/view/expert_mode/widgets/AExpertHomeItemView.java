/*
 * Base for cards on the expert home screen. init inflates a shared card shell, nests the subclass
 * layout from getExpertViewLayoutId inside its content area, attaches a badge to the card
 * container, then passes the root view to onViewInflated so the subclass can bind its own views.
 * Subclasses may replace inflateLayout to skip the shell.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.blur.Blur;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.common.EslView;

public abstract class AExpertHomeItemView extends EslView {

    private BadgeView badgeView;

    public AExpertHomeItemView(Context context) {
        super(context);
    }

    public AExpertHomeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AExpertHomeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void init(Context context, AttributeSet attrs) {
        final View mainView = inflateLayout(context);
        // Init the common view for expert home item
        final ConstraintLayout cardContainer = mainView.findViewById(R.id.expert_home_card_layout);
        // The badge is shown and then hidden at once, so every card starts with its badge hidden.
        badgeView = new BadgeView(getContext(), cardContainer, mainView.findViewById(R.id.expert_home_card_layout), 1, -4);
        showBadge();
        hideBadge();
        // Called last, after the badge has been created.
        onViewInflated(mainView);
    }

    /**
     * Inflates the shell into this view, then the subclass layout into the shell's content
     * container; the returned root is the view handed to onViewInflated.
     */
    protected View inflateLayout(Context context) {
        View mainView = LayoutInflater.from(context).inflate(R.layout.view_abstract_expert_home_item, this);
        final ViewGroup expertViewContainer = mainView.findViewById(R.id.expert_home_content_layout);
        LayoutInflater.from(context).inflate(getExpertViewLayoutId(), expertViewContainer, true);
        return mainView;
    }

    protected abstract void onViewInflated(View mainView);

    protected abstract int getExpertViewLayoutId();

    /**
     * Delegates to the Blur helper, applied onto the given view; subclasses pass in their own
     * content container.
     */
    public void blur(ViewGroup parentView) {
        Blur.with(getContext()).onto(parentView);
    }

    public void showBadge() {
        // The null check covers calls made before init has created the badge.
        if (badgeView != null) {
            badgeView.show();
        }
    }

    public void hideBadge() {
        if (badgeView != null) {
            badgeView.hide();
        }
    }
}
