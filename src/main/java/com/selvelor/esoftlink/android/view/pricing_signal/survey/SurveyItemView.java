/*
 * A selectable row, inflated from one layout, that shows either a fixed choice label or a
 * free-text field depending on the type passed to configure. Selection is a boolean that clicks on
 * the row toggle, or that the field's text sets for a form row. Each change recolours the row and
 * reports the new state to one listener. configure must run before the row reacts to clicks, since
 * it stores the type and installs the click handler.
 */
package com.selvelor.esoftlink.android.view.pricing_signal.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;

/** Selectable survey item row, showing either a choice label or an editable field */
public class SurveyItemView extends FrameLayout {

    /**
     * LABEL rows show surveyItemLabel and hide the edit container; FORM rows do the reverse.
     */
    enum SurveyType {
        LABEL, FORM
    }

    private TextView surveyItemLabel;

    private ViewGroup surveyEditContainer;
    private TextView surveyEditLabel;
    private EditText surveyEditField;


    private SurveyType surveyType;
    private SurveyItemSelectedListener surveyItemSelectedListener;
    /**
     * Starts false in initView and changes only through updateSelectedRowState.
     */
    private boolean isSurveyItemSelected;

    private ViewGroup viewContainer;

    /**
     * Called after every selection update, even when the state is unchanged, for example on each
     * keystroke while the form field stays non-empty.
     */
    public interface SurveyItemSelectedListener {
        void onSelectedStateChange(boolean isSelected);
    }

    public SurveyItemView(@NonNull Context context) {
        this(context, null);
    }

    public SurveyItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurveyItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Initialize view parts
     * @param context The context
     */
    private void initView(@NonNull Context context) {
        // Passing this as the root attaches the layout to this row and returns it, so the lookups
        // below search the inflated children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_signal_price_survey, this);

        //Bind item views
        surveyItemLabel = view.findViewById(R.id.sp_survey_item_label);
        surveyEditContainer = view.findViewById(R.id.sp_survey_item_edit_container);
        surveyEditLabel = view.findViewById(R.id.sp_survey_item_edit_label);
        surveyEditField = view.findViewById(R.id.sp_survey_item_edit_field);

        viewContainer = view.findViewById(R.id.sp_survey_item_layout);
        // Transparent marks the unselected state; updateSelectedRowState switches to the selection
        // blue when selected.
        viewContainer.setBackgroundColor(Color.TRANSPARENT);
        this.isSurveyItemSelected = false;
    }

    /**
     * Configure and init item view
     * @param label The item label
     * @param surveyType if item is a survey with form or a survey with choice label
     * @param surveyItemSelectedListener The item selection listener, to get callback fired when item is selected or not
     */
    public void configure(String label, @NonNull SurveyType surveyType, SurveyItemSelectedListener surveyItemSelectedListener) {
        this.surveyType = surveyType;
        // If surveyItemLabel is missing, a LABEL row gets no text or visibility change but still
        // gets the listener and click handler set below.
        if ((surveyType == SurveyType.LABEL) && surveyItemLabel != null) {
            surveyItemLabel.setText(label);
            surveyItemLabel.setVisibility(VISIBLE);
            surveyEditContainer.setVisibility(GONE);
        } else if (surveyType == SurveyType.FORM) {
            if (surveyEditLabel != null) {
                surveyEditLabel.setText(label);
                surveyItemLabel.setVisibility(GONE);
                surveyEditContainer.setVisibility(VISIBLE);
                // Ties a form row's selection to its text: typing "x" selects the row and deleting
                // it deselects it, overriding any earlier click toggle.
                surveyEditField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Not implemented
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Not implemented
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        updateSelectedRowState(!TextUtils.isEmpty(editable));
                    }
                });
            }
        }
        this.surveyItemSelectedListener = surveyItemSelectedListener;

        //On click listener
        setOnClickListener(view -> {
            // Each click flips the current state, so false becomes true and a second click returns
            // it to false.
            updateSelectedRowState(!isSurveyItemSelected);
        });
    }

    /**
     * Method used to update views when item is selected or not
     * @param isSelected The item selection state
     */
    private void updateSelectedRowState(boolean isSelected) {
        this.isSurveyItemSelected = isSelected;
        // Both labels are recoloured whatever the type, since the one hidden by configure is not
        // visible anyway.
        viewContainer.setBackgroundColor(isSurveyItemSelected ? getResources().getColor(R.color.signal_price_selection_blue) : Color.TRANSPARENT);
        surveyItemLabel.setTextColor(isSurveyItemSelected ? Color.BLACK : getResources().getColor(R.color.brownish_grey));
        surveyEditLabel.setTextColor((!isSurveyItemSelected) ? getResources().getColor(R.color.brownish_grey) : Color.BLACK);
        if (surveyItemSelectedListener != null) {
            surveyItemSelectedListener.onSelectedStateChange(isSurveyItemSelected);
        }
    }

    public boolean isSurveyItemSelected() {
        return this.isSurveyItemSelected;
    }

    /**
     * A FORM row returns the typed text, which can be empty if the row was selected by a click
     * without typing; other rows return the shown label.
     */
    public String getLabel() {
        if (surveyType == SurveyType.FORM && surveyEditField != null) {
            return surveyEditField.getText().toString();
        } else {
            return surveyItemLabel.getText().toString();
        }

    }
}
