/*
 * Lets the user pick the LED state seen on the box and routes each state to one of pages 6 to 11
 * through IssueResolutionToolActivity. The layout holds two LED sets. Each time the fragment
 * starts, onStart compares the stored firmware version with a threshold, shows one set and hides
 * the other. Flashing LEDs are drawn by a repeating alpha animation on the images of the set that
 * is shown. The inflated root is kept in currentView so onStart can find views, which means
 * onCreateView must run before onStart.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class IssueResolutionToolPage6Fragment extends Fragment implements View.OnClickListener {

    /**
     * Root view saved by initView so that onStart and the animation setup can look up views later;
     * it is null until onCreateView has run.
     */
    private View currentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page6, container,
                false);
        initView(view);
        return view;
    }

    /**
     * Wires the images and labels of both LED sets, whichever firmware is installed; onStart later
     * hides the set that does not apply.
     */
    private void initView(View view) {
        TextView mTitle = view.findViewById(R.id.title);
        mTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        TextView mQuestion = view.findViewById(R.id.question);
        mQuestion.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.led_green_flashing_img).setOnClickListener(this);
        view.findViewById(R.id.led_green_flashing_txt).setOnClickListener(this);
        view.findViewById(R.id.led_white_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_white_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_blue_flashing_txt).setOnClickListener(this);
        view.findViewById(R.id.led_blue_flashing_img).setOnClickListener(this);
        view.findViewById(R.id.led_red_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_red_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_yellow_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_yellow_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_blue_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_blue_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_blue_fixed_txt2).setOnClickListener(this);
        view.findViewById(R.id.led_blue_fixed_img2).setOnClickListener(this);
        view.findViewById(R.id.led_purple_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_purple_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_off_txt).setOnClickListener(this);
        view.findViewById(R.id.led_off_img).setOnClickListener(this);
        view.findViewById(R.id.led_yellow_flashing_txt).setOnClickListener(this);
        view.findViewById(R.id.led_yellow_flashing_img).setOnClickListener(this);
        view.findViewById(R.id.led_blue_flashing_txt2).setOnClickListener(this);
        view.findViewById(R.id.led_blue_flashing_img2).setOnClickListener(this);
        view.findViewById(R.id.led_red_fixed_txt2).setOnClickListener(this);
        view.findViewById(R.id.led_red_fixed_img2).setOnClickListener(this);
        view.findViewById(R.id.led_green_fixed_txt).setOnClickListener(this);
        view.findViewById(R.id.led_green_fixed_img).setOnClickListener(this);
        view.findViewById(R.id.led_red_flashing_txt).setOnClickListener(this);
        view.findViewById(R.id.led_red_flashing_img).setOnClickListener(this);
        view.findViewById(R.id.led_green_flashing_txt2).setOnClickListener(this);
        view.findViewById(R.id.led_green_flashing_img2).setOnClickListener(this);
        view.findViewById(R.id.led_off_txt2).setOnClickListener(this);
        view.findViewById(R.id.led_off_img2).setOnClickListener(this);

        currentView = view;
    }


    @Override
    public void onClick(View v) {
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // Clicks are dropped while the host is absent, finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Maps each LED state to a target page; the image and label of one LED share a case,
            // and different colours can lead to the same page, for example green flashing and
            // yellow flashing both go to page 6.
            switch (v.getId()) {
                default:
                    break;
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.led_green_flashing_img:
                case R.id.led_green_flashing_txt:
                case R.id.led_yellow_flashing_img:
                case R.id.led_yellow_flashing_txt:
                    activity.gotoPage(6);
                    break;
                case R.id.led_white_fixed_txt:
                case R.id.led_white_fixed_img:
                case R.id.led_blue_flashing_txt:
                case R.id.led_blue_flashing_img:
                case R.id.led_blue_flashing_txt2:
                case R.id.led_blue_flashing_img2:
                    // Fixed white and both blue flashing entries go to page 7.
                    activity.gotoPage(7);
                    break;
                case R.id.led_red_fixed_txt:
                case R.id.led_red_fixed_img:
                case R.id.led_red_fixed_txt2:
                case R.id.led_red_fixed_img2:
                    // Both red fixed entries go to page 8.
                    activity.gotoPage(8);
                    break;
                case R.id.led_yellow_fixed_txt:
                case R.id.led_yellow_fixed_img:
                case R.id.led_blue_fixed_txt2:
                case R.id.led_blue_fixed_img2:
                case R.id.led_green_fixed_txt:
                case R.id.led_green_fixed_img:
                case R.id.led_red_flashing_txt:
                case R.id.led_red_flashing_img:
                case R.id.led_green_flashing_txt2:
                case R.id.led_green_flashing_img2:
                    // The largest group: ten ids covering five LED states, all going to page 9.
                    activity.gotoPage(9);
                    break;
                case R.id.led_blue_fixed_txt:
                case R.id.led_blue_fixed_img:
                case R.id.led_purple_fixed_txt:
                case R.id.led_purple_fixed_img:
                    // The first blue fixed entry and purple fixed go to page 10, while the second
                    // blue fixed entry goes to page 9.
                    activity.gotoPage(10);
                    break;
                case R.id.led_off_txt:
                case R.id.led_off_img:
                case R.id.led_off_txt2:
                case R.id.led_off_img2:
                    // Both "off" entries go to page 11.
                    activity.gotoPage(11);
                    break;
            }
        }

    }

    /**
     * Shows the LED set matching the box firmware version.
     */
    @Override
    public void onStart() {
        // The stored firmware version is read on every start, so a changed version takes effect at
        // the next start; 1060001 or higher shows the new set, and anything lower, for example
        // 1060000, shows the old set.
        if (PreferencesUtils
                .getInstance()
                .getFirmwareVersion(getContext()) >= 1060001) {
            // Animations are attached only to the images of the set that is about to be shown.
            initNewFirmwareVersionView();
            currentView.findViewById(R.id.old_leds).setVisibility(View.GONE);
            currentView.findViewById(R.id.new_leds).setVisibility(View.VISIBLE);
        } else {
            initOldFirmwareVersionView();
            currentView.findViewById(R.id.old_leds).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.new_leds).setVisibility(View.GONE);
        }
        super.onStart();
    }

    /*
     * Old firmware => yellow, blue, red & green flashing
     */
    private void initOldFirmwareVersionView() {
        // Fades from fully opaque to transparent over 1000 ms, then back, without end (REVERSE
        // with INFINITE repeat), so one full blink takes two seconds.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        // The four images share one Animation instance, so they blink in step.
        currentView.findViewById(R.id.led_yellow_flashing_img).setAnimation(animation);
        currentView.findViewById(R.id.led_blue_flashing_img2).setAnimation(animation);
        currentView.findViewById(R.id.led_red_flashing_img).setAnimation(animation);
        currentView.findViewById(R.id.led_green_flashing_img2).setAnimation(animation);
    }

    /*
     * New firmware => green & blue flashing
     */
    private void initNewFirmwareVersionView() {
        // Same one-second fade-and-return cycle as the old set, shared by the two flashing images
        // of the new set.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        currentView.findViewById(R.id.led_green_flashing_img).setAnimation(animation);
        currentView.findViewById(R.id.led_blue_flashing_img).setAnimation(animation);
    }
}
