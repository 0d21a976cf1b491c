/*
 * One collapsible FAQ entry made of a question title and an answer text. Tapping the title toggles
 * between expand and collapse, with the title's selected flag as the open state. Once the widget
 * is laid out, opening and closing are animated by FaqWidgetAnimationUtils using the window and
 * scroll view from configure; before that, the answer's visibility is set at once.
 */
package com.selvelor.esoftlink.android.view.setting.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;

/**
 * One question of the FAQ: tapping the question opens or closes its answer with the FAQ
 * animations. The title's selected state tells whether the answer is open.
 */
public class FaqWidget extends LinearLayout implements View.OnClickListener {

    private TextView titleView;
    private TextView contentView;

    /**
     * Both stay null until configure is called. FaqWidgetAnimationUtils checks them for null, and
     * without a scroll view it opens the answer without scrolling.
     */
    private Window window;
    private View scrollView;

    public FaqWidget(@NonNull Context context) {
        this(context, null);
    }

    public FaqWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflated with this widget as the root, so the layout's views become its children and can
        // be found by id just below.
        LayoutInflater.from(context).inflate(R.layout.view_faq_widget, this);
        titleView = findViewById(R.id.faq_widget_title);
        contentView = findViewById(R.id.faq_widget_content);
        // The answer may hold clickable parts (links to videos, contact, ...).
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setOnClickListener(this);
    }

    /**
     * Window and scroll view of the screen, used to measure the answer and to scroll to it once
     * opened.
     */
    public void configure(Window window, View scrollView) {
        this.window = window;
        this.scrollView = scrollView;
    }

    /** Sets the question and its answer; may be called again to replace them. */
    public void build(String question, Spannable answer) {
        titleView.setText(question);
        contentView.setText(answer);
    }

    public void expand() {
        titleView.setSelected(true);
        if (isLaidOut()) {
            FaqWidgetAnimationUtils.expand(window, contentView, scrollView);
        } else {
            // Not on screen yet: opened at once, there is nothing to animate.
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void collapse() {
        titleView.setSelected(false);
        // Only an answer that is laid out and visible is animated. In every other case, including
        // a second collapse in a row, it is hidden at once.
        if (isLaidOut() && contentView.getVisibility() == View.VISIBLE) {
            FaqWidgetAnimationUtils.collapse(contentView);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (titleView.isSelected()) {
            collapse();
        } else {
            expand();
        }
    }
}
