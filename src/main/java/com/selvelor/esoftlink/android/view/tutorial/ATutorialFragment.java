/*
 * Base for one tutorial page. It inflates the shared tutorial layout, stores its views in
 * package-visible fields and picks the image scale type from the screen's aspect ratio. It then
 * calls initFields so a subclass can fill in the title, text, image and listeners. Subclasses call
 * manageDialogPosition from there to place the text box.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;

public abstract class ATutorialFragment extends Fragment {

    /**
     * Height-to-width threshold. A 2340x1080 screen gives about 2.17 and crops the image to fill;
     * 1920x1080 gives about 1.78 and stretches it with FIT_XY.
     */
    private static final float RATIO_BIG_SCREEN = 1.8F;

    private LinearLayout dialog;
    Button actionButton;
    TextView dialogTitle;
    TextView dialogText;
    ImageView imgView;
    ImageView crossView;

    public ATutorialFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuto, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenRatio = (float)displayMetrics.heightPixels / (float)displayMetrics.widthPixels;
        dialog = view.findViewById(R.id.LL_frag_tuto);
        actionButton = view.findViewById(R.id.tuto_button_action);
        dialogTitle = view.findViewById(R.id.tuto_title);
        dialogText = view.findViewById(R.id.tuto_message);
        imgView = view.findViewById(R.id.LL_frag_tuto_img);
        crossView = view.findViewById(R.id.iw_cross);

        // Manage scale type for image
        imgView.setScaleType(screenRatio >= RATIO_BIG_SCREEN ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);

        // Delegate initialization to child fragment
        initFields();
    }

    /**
     * Called after every view field has been assigned, so implementations can use the fields
     * directly.
     */
    protected abstract void initFields();

    /**
     * The box's layout params are cast to RelativeLayout.LayoutParams, so its parent in the layout
     * must be a RelativeLayout. If the box is missing, this does nothing.
     */
    void manageDialogPosition(final int DialogGravity){
        if (dialog!=null) {
            // Gravity
            dialog.setGravity(DialogGravity);

            // Bottom margin
            ((RelativeLayout.LayoutParams)dialog.getLayoutParams())
                    .bottomMargin = (int)getDialogMarginBottomForGravity(DialogGravity);
        }
    }

    /**
     * Only an exact CENTER gives 64 dp and only an exact BOTTOM gives 12 dp; TOP or combined flags
     * give 0. The dp value is converted to pixels at the screen density and truncated by the
     * caller, so 64 dp at density 2.75 becomes 176 px.
     */
    private float getDialogMarginBottomForGravity(int gravity){
        float marginBottom = 0;

        if(gravity == Gravity.CENTER){
            marginBottom = 64;
        } else if(gravity == Gravity.BOTTOM){
            marginBottom = 12;
        }

        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, marginBottom, getResources().getDisplayMetrics());
    }
}
