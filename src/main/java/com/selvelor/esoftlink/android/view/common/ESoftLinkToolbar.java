/*
 * Custom header view that inflates a layout holding a Toolbar, a title text view and an action
 * image view. The title comes from the first styleable attribute at inflation time, or later from
 * setTitle. ESoftLinkActivity.configureToolbar installs the Toolbar returned by getToolbar as the
 * action bar. addActionMenuItem sets the action icon and listener and makes the view visible, and
 * updateActionMenuItemVisibility toggles it afterwards.
 */
package com.selvelor.esoftlink.android.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;

public class ESoftLinkToolbar extends FrameLayout {

    public ESoftLinkToolbar(Context context) {
        this(context, null);
    }

    public ESoftLinkToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so inflation runs once whichever constructor the
     * framework uses.
     */
    public ESoftLinkToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's children to it, so the later
        // findViewById calls on this view find them.
        View view = LayoutInflater.from(context).inflate(R.layout.view_esl_toolbar, this);

        View titleView = view.findViewById(R.id.esl_toolbar_title);
        String title = null;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ESoftLinkToolbar);
            // First attribute of the styleable: the toolbar title
            title = typedArray.getString(0);
            // TypedArray must be recycled once read.
            typedArray.recycle();
        }

        // A missing or empty attribute keeps the title text defined in the layout.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) titleView).setText(title);
        }
    }

    public Toolbar getToolbar() {
        return findViewById(R.id.esl_toolbar_container);
    }

    public void addActionMenuItem(int drawableId, OnClickListener clickListener) {
        AppCompatImageView actionView = findViewById(R.id.esl_toolbar_action_view);
        actionView.setImageResource(drawableId);
        actionView.setOnClickListener(clickListener);
        actionView.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        TextView titleTxtView = (TextView) findViewById(R.id.esl_toolbar_title);
        titleTxtView.setText(title);
    }

    /**
     * Only goneEndMargin is zeroed, which is the end margin used when the view the title is
     * constrained to is GONE. Reassigning the params makes the change take effect.
     */
    public void removeTitleMargins() {
        TextView titleTxtView = (TextView) findViewById(R.id.esl_toolbar_title);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleTxtView.getLayoutParams();
        layoutParams.goneEndMargin = 0;
        titleTxtView.setLayoutParams(layoutParams);
    }

    public void updateActionMenuItemVisibility(boolean isVisible) {
        View actionView = findViewById(R.id.esl_toolbar_action_view);
        // Hiding uses INVISIBLE rather than GONE, so the action view keeps its space.
        actionView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }
}
