/*
 * Fills one page of the fixed general tutorial, chosen by the index given to newInstance, and
 * sends its button and close icon back to the hosting TutorialActivity. When the user has no CO2
 * access, pages 0 to 4 switch to green images, and some also to green text. Pages 5 to 9 always
 * use the same resources.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class CommonTutorialFragment extends ATutorialFragment implements View.OnClickListener{

    public CommonTutorialFragment(){}

    /**
     * The index is the only argument and is read back under the same "fragmentId" key in
     * initFields.
     */
    public static CommonTutorialFragment newInstance(int fragmentId) {
        CommonTutorialFragment fragment = new CommonTutorialFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentId", fragmentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initFields() {
        final Bundle args = getArguments();
        if(args != null) {
            // True when the user lacks CO2 access. It is read each time the view is created, so a
            // change in access only shows once the page's view is rebuilt.
            boolean firstColor = !PreferencesUtils.getInstance().hasUserAccessToCO2(getContext());

            // A missing key reads as 0, the intro page. An index outside 0 to 9 matches no case,
            // so the page keeps the layout's own text and image, but the listeners below are still
            // attached.
            switch (args.getInt("fragmentId")) {
                case 0:
                    // Each page sets the box position first, which also sets the bottom margin: 12
                    // dp for BOTTOM, 64 dp for CENTER and none for TOP.
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_intro_title);
                    dialogText.setText(R.string.tutoriel_intro_messsage);
                    imgView.setImageResource(firstColor ? R.drawable.bg_general_tuto_green_p1 : R.drawable.bg_general_tuto_p1);
                    break;
                case 1:
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_counter_title);
                    dialogText.setText(firstColor ? R.string.tutoriel_counter_message_green : R.string.tutoriel_counter_message);
                    imgView.setImageResource(firstColor ? R.drawable.bg_general_tuto_green_p2: R.drawable.bg_general_tuto_p2);
                    break;
                case 2:
                    manageDialogPosition(Gravity.CENTER);
                    dialogTitle.setText(R.string.tutoriel_histo_title);
                    dialogText.setText(firstColor ? R.string.tutoriel_histo_message_green : R.string.tutoriel_histo_message);
                    imgView.setImageResource(firstColor ? R.drawable.bg_general_tuto_green_p4: R.drawable.bg_general_tuto_p4);
                    break;
                case 3:
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_period_title);
                    dialogText.setText(R.string.tutoriel_period_message);
                    imgView.setImageResource( firstColor ? R.drawable.bg_general_tuto_green_p3 : R.drawable.bg_general_tuto_p3);
                    break;
                case 4:
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_yum_title);
                    dialogText.setText(R.string.tutoriel_yum_message);
                    imgView.setImageResource(firstColor ? R.drawable.bg_general_tuto_green_p5 : R.drawable.bg_general_tuto_p5);
                    break;
                case 5:
                    manageDialogPosition(Gravity.TOP);
                    dialogTitle.setText(R.string.tutoriel_power_title);
                    dialogText.setText(R.string.tutoriel_power_message);
                    imgView.setImageResource(R.drawable.bg_general_tuto_p6);
                    break;
                case 6:
                    manageDialogPosition(Gravity.CENTER);
                    dialogTitle.setText(R.string.tutoriel_power_histo_title);
                    dialogText.setText(R.string.tutoriel_power_histo_message);
                    imgView.setImageResource(R.drawable.bg_general_tuto_p7);
                    break;
                case 7:
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_power_sub_title);
                    dialogText.setText(R.string.tutoriel_power_sub_message);
                    imgView.setImageResource(R.drawable.bg_general_tuto_p8);
                    break;
                case 8:
                    manageDialogPosition(Gravity.BOTTOM);
                    dialogTitle.setText(R.string.tutoriel_price_period_title);
                    dialogText.setText(R.string.tutoriel_price_period_message);
                    imgView.setImageResource(R.drawable.bg_general_tuto_p9);
                    break;
                case 9:
                    manageDialogPosition(Gravity.TOP);
                    dialogTitle.setText(R.string.tutoriel_price_calendar_title);
                    dialogText.setText(R.string.tutoriel_price_calendar_message);
                    imgView.setImageResource(R.drawable.bg_general_tuto_p10);
                    break;
            }

            // Both views share this fragment as their listener, and onClick tells them apart by
            // view id.
            actionButton.setOnClickListener(this);
            crossView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
    	// The cast requires the host to be a TutorialActivity and throws otherwise. A null
    	// activity, after the fragment is detached, makes the click do nothing.
    	TutorialActivity context = (TutorialActivity) getActivity();
        switch (v.getId()) {
            case R.id.tuto_button_action:
                if (context!=null) {
                    // Moving to the next page is left to the activity; this fragment keeps no page
                    // position of its own.
                    context.pageNext();
                }
                break;

            case R.id.iw_cross:
                if (context!=null) {
                    // The close icon does not leave directly; it asks the activity to show a quit
                    // confirmation.
                    context.displayConfimQuitDialog();
                }
                break;

            default:
                break;
        }

    }
}
