/*
 * Builds a tutorial page entirely from a caller-supplied gravity and resource ids, and sends its
 * button and close icon back to the hosting TutorialActivity. newInstance stores the five values
 * in the arguments Bundle. initFields then applies them to the views the base class has already
 * looked up.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;

import com.selvelor.esoftlink.android.R;

public class GenericTutorialFragment extends ATutorialFragment implements View.OnClickListener {

    /**
     * Keys shared by newInstance, which writes them, and initFields, which reads them.
     */
    private final static String EXTRA_TUTO_PARAM_GRAVITY = "EXTRA_TUTO_PARAM_GRAVITY";
    private final static String EXTRA_TUTO_PARAM_TITLE = "EXTRA_TUTO_PARAM_TITLE";
    private final static String EXTRA_TUTO_PARAM_MESSAGE = "EXTRA_TUTO_PARAM_MESSAGE";
    private final static String EXTRA_TUTO_PARAM_IMG = "EXTRA_TUTO_PARAM_IMG";
    private final static String EXTRA_TUTO_NEXT_BUTTON_MESSAGE = "EXTRA_TUTO_NEXT_BUTTON_MESSAGE";

    public GenericTutorialFragment(){}

    /**
     * Shortcut that labels the action button with R.string.next.
     */
    public static GenericTutorialFragment newInstance(int gravity,
                                                      @StringRes int titleResId,
                                                      @StringRes int textResId,
                                                      @DrawableRes int backgroundDrawableResId) {
        return newInstance(gravity, titleResId, textResId, R.string.next, backgroundDrawableResId);
    }

    /**
     * All five values are always written, so initFields never finds a key missing when the
     * fragment is built here. The gravity goes to manageDialogPosition, where only an exact CENTER
     * or BOTTOM adds a bottom margin.
     */
    public static GenericTutorialFragment newInstance(int gravity,
                                                      @StringRes int titleResId,
                                                      @StringRes int textResId,
                                                      @StringRes int nextButtonTextResId,
                                                      @DrawableRes int backgroundDrawableResId) {
        GenericTutorialFragment fragment = new GenericTutorialFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TUTO_PARAM_GRAVITY, gravity);
        args.putInt(EXTRA_TUTO_PARAM_TITLE, titleResId);
        args.putInt(EXTRA_TUTO_PARAM_MESSAGE, textResId);
        args.putInt(EXTRA_TUTO_PARAM_IMG, backgroundDrawableResId);
        args.putInt(EXTRA_TUTO_NEXT_BUTTON_MESSAGE, nextButtonTextResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initFields() {
        final Bundle args = getArguments();
        // With no arguments, for example when the fragment is constructed directly, the page keeps
        // its inflated content and neither button responds.
        if(args != null) {
            final int gravity = args.getInt(EXTRA_TUTO_PARAM_GRAVITY);
            final int titleResId = args.getInt(EXTRA_TUTO_PARAM_TITLE);
            final int textResId = args.getInt(EXTRA_TUTO_PARAM_MESSAGE);
            final int bgResId = args.getInt(EXTRA_TUTO_PARAM_IMG);
            final int nextButtonResId = args.getInt(EXTRA_TUTO_NEXT_BUTTON_MESSAGE);

            manageDialogPosition(gravity);
            dialogTitle.setText(titleResId);
            dialogText.setText(textResId);
            // AppCompatResources loads the image, which also resolves vector drawables on older
            // platform versions. requireContext is reached only from onViewCreated, while the
            // fragment is attached.
            imgView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), bgResId));
            actionButton.setText(nextButtonResId);
            actionButton.setOnClickListener(this);
            crossView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // As with the index-based pages, the host must be a TutorialActivity, and a detached
        // fragment ignores the click.
        TutorialActivity context = (TutorialActivity) getActivity();
        switch (v.getId()) {
            case R.id.tuto_button_action:
                if (context!=null) {
                    context.pageNext();
                }
                break;

            case R.id.iw_cross:
                if (context!=null) {
                    context.displayConfimQuitDialog();
                }
                break;

            default:
                break;
        }

    }
}
