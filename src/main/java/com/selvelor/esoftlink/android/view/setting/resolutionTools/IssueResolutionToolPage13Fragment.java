/*
 * Drives one wizard step whose second message, link text and embedded video depend on a
 * mono/three-phase flag. The host sets the flag through setMeterType, and the link toggles it and
 * reports the change via updateMeterType. The player fragment is created when the view is made or
 * when the page becomes visible again, switched to the other video when the flag changes, and quit
 * and dropped when the page is hidden. If the player fails to start or to play, the video area is
 * hidden and a link that opens the same video outside the app is shown instead.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;

public class IssueResolutionToolPage13Fragment extends Fragment implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {
    /**
     * Defaults to mono-phase until setMeterType or the toggle link changes it; every choice of
     * text and video reads this flag.
     */
    private boolean isMonoPhase = true;
    private TextView link;
    private TextView message;
    private TextView message2;
    private View youtubeView;
    private TextView youtubeBugLink;
    private YoutubePlayerFragmentImpl youtubeVideoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page13, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ((TextView) view.findViewById(R.id.title)).setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);

        youtubeView = view.findViewById(R.id.youtubeview2);
        message = (TextView) view.findViewById(R.id.message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        message2 = (TextView) view.findViewById(R.id.message2);
        message2.setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        // We display a different message for old and new firmware
        if(PreferencesUtils.getInstance().getFirmwareVersion(getActivity()).intValue() >= 1060001) {
            message.setText(R.string.resolution_tool_step4_page13_message_new);
        } else {
            message.setText(R.string.resolution_tool_step4_page13_message_old);
        }

        link = (TextView) view.findViewById(R.id.tri_mono_phase_link);
        youtubeBugLink = (TextView) view.findViewById(R.id.youtube_bug_link);
        link.setOnClickListener(this);
        youtubeBugLink.setOnClickListener(this);
        link.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        youtubeBugLink.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        // The fallback link starts hidden. The failure callbacks show it, and switchVideo hides it
        // again.
        youtubeBugLink.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The player is added only once the view hierarchy exists, because the transaction places
        // it in the youtubeview2 container.
        initYoutubePlayer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ViewPager calls this as the pages change; isVisible() filters out calls made before the
        // view exists. Leaving the page quits the player, so hidden pages do not keep one running.
        if (isVisible() && isVisibleToUser) {
            // A null player means it was quit on an earlier hide, so it is rebuilt; otherwise the
            // existing player just loads the video for the current flag.
            if (youtubeVideoFragment == null) {
                initYoutubePlayer();
            } else {
                switchVideo();
            }
        } else {
            if (youtubeVideoFragment != null) {
                youtubeVideoFragment.quit();
                youtubeVideoFragment = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
                activity.onBackPressed();
                break;
            case R.id.next_button:
                activity.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_14);
                break;
            case R.id.tri_mono_phase_link:
                // Flips the flag and sends the matching code to the host, which writes it back
                // into this page through setMeterType before switchVideo runs.
                isMonoPhase = !isMonoPhase;
                activity.updateMeterType(isMonoPhase);
                switchVideo();
                break;
            case R.id.youtube_bug_link:
                if (isMonoPhase) {
                    // Opens the video for the current flag outside the app, as the fallback for
                    // when the embedded player has failed.
                    ApplicationUtils.openVideoOutOfApplication(getActivity(), "1fxqwaAHBjo");
                } else {
                    ApplicationUtils.openVideoOutOfApplication(getActivity(), "e5-ZBBCIVuU");
                }
                break;
            default:
                break;
        }
    }

    private void initYoutubePlayer() {
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            message2.setText(R.string.resolution_tool_step4_page13_message_mono);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "1fxqwaAHBjo");
        } else {
            link.setText(R.string.linky_opening_triphase_link);
            message2.setText(R.string.resolution_tool_step4_page13_message_tri);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "e5-ZBBCIVuU");

        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().add(R.id.youtubeview2, youtubeVideoFragment);
        // commitAllowingStateLoss lets this run from setUserVisibleHint even after the state has
        // been saved, at the cost of losing the add if that state is later restored.
        transaction.commitAllowingStateLoss();
    }

    public void setMeterType(int meterType) {
        // Any value other than three-phase counts as mono-phase.
        isMonoPhase = (meterType != Constants.TRIPHASE_METER_TYPE);
    }

    /**
     * Used only when a player already exists. It shows the video area again, hides the fallback
     * link, refreshes the texts and reports code 1 or 2 through EligibilityUtils.
     */
    private void switchVideo() {
        youtubeView.setVisibility(View.VISIBLE);
        youtubeBugLink.setVisibility(View.INVISIBLE);
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            message2.setText(R.string.resolution_tool_step4_page13_message_mono);
            youtubeVideoFragment.loadNexVideo("1fxqwaAHBjo");
            EligibilityUtils.sendEligibilityMeterType(1);
        } else {
            link.setText(R.string.linky_opening_triphase_link);
            message2.setText(R.string.resolution_tool_step4_page13_message_tri);
            youtubeVideoFragment.loadNexVideo("e5-ZBBCIVuU");
            EligibilityUtils.sendEligibilityMeterType(2);
        }
    }

    public boolean onBackPressed() {
        // Returns false when it only left full screen, so the host stays put; true lets the host
        // go back to RESOLUTION_TOOL_PAGE_6.
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
            return false;
        }
        return true;
    }

    @Override
    public void onInitializationSuccess() {
    }

    @Override
    public void onInitializationFailure() {
        // The fallback link replaces the video only while this page is the one the user sees, so a
        // failure on a hidden page changes nothing.
        if (getUserVisibleHint()) {
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayVideoFailure() {
        // Applies the same fallback as a failed initialization, under the same visibility check.
        if (getUserVisibleHint()) {
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }


}
