/*
 * Shows a video page in the resolution tool with a link that toggles between the mono-phase and
 * tri-phase video. The embedded player fragment is created the first time the page becomes visible
 * to the user. It is reused with a new video when the meter type changes, and quit and dropped
 * whenever the page is hidden. A click on the toggle flips isMonoPhase, tells the host activity,
 * and reloads or creates the player. When the player reports a failure while the page is shown,
 * the player area is hidden and a link that opens the same video outside the app takes its place.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;

public class IssueResolutionToolPage14Fragment extends Fragment implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {

    /**
     * Container the player fragment is added into; hidden when a player failure is reported.
     */
    private View youtubeView;
    /**
     * Stays true until setMeterType or the toggle link says otherwise; it picks the video URL, the
     * link text and the reported meter type.
     */
    private boolean isMonoPhase = true;
    /**
     * Null whenever the page is not shown to the user: set on the first visible hint, cleared
     * after quit when the page is hidden.
     */
    YoutubePlayerFragmentImpl youtubeVideoFragment;
    private TextView link;
    private TextView message;
    private TextView youtubeBugLink;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View result = pInflater.inflate(R.layout.fragment_home_issue_resolution_tool_page14, pContainer, false);
        initView(result);
        return result;
    }

    private void initView(View pRoot) {
        TextView title = pRoot.findViewById(R.id.title);
        title.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        pRoot.findViewById(R.id.back).setOnClickListener(this);
        pRoot.findViewById(R.id.next_button).setOnClickListener(this);

        youtubeView = pRoot.findViewById(R.id.youtubeview);
        message = pRoot.findViewById(R.id.message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        link = pRoot.findViewById(R.id.tri_mono_phase_link);
        youtubeBugLink = pRoot.findViewById(R.id.youtube_bug_link);
        link.setOnClickListener(this);
        youtubeBugLink.setOnClickListener(this);
        link.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        youtubeBugLink.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        // The external-video link stays hidden until a failure callback reveals it.
        youtubeBugLink.setVisibility(View.GONE);

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false until the fragment is added with its view attached. A hint that
        // arrives before that does not build the player; it falls to the else branch, which only
        // quits an existing one.
        if (isVisible() && isVisibleToUser) {
            if (youtubeVideoFragment == null) {
                initYoutubePlayer();
            } else {
                switchVideo();
            }
        } else {
            if (youtubeVideoFragment != null) {
                // The player is released on every hide, so coming back to the page builds a fresh
                // one through initYoutubePlayer.
                youtubeVideoFragment.quit();
                youtubeVideoFragment = null;
            }
        }
    }

    private void initYoutubePlayer() {

        if (!isMonoPhase) {
            link.setText(R.string.linky_opening_triphase_link);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
        } else {
            link.setText(R.string.linky_opening_monophase_link);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME);
        }
        // commitAllowingStateLoss lets this run from a visibility hint after the activity has
        // saved its state, where commit would throw IllegalStateException.
        getFragmentManager().beginTransaction().add(R.id.youtubeview, youtubeVideoFragment).commitAllowingStateLoss();
    }

    /* ************************************************************************ */
    /* ****************************** EVENTS ************************************ */
    /* ************************************************************************ */
    @Override
    public void onClick(View pView) {

        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        // Clicks that arrive after the activity starts finishing or is destroyed are dropped.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            switch (pView.getId()) {
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.next_button:
                    activity.gotoPage(14);
                    break;

                case R.id.tri_mono_phase_link:
                    // Example: starting mono-phase, one tap sets isMonoPhase to false, the
                    // activity is told of the tri-phase meter, and the tri-phase video is loaded.
                    isMonoPhase = !isMonoPhase;
                    activity.updateMeterType(isMonoPhase);
                    // switchVideo dereferences youtubeVideoFragment, so the player is created first
                    // when an early visibility hint left none.
                    if (youtubeVideoFragment == null) {
                        initYoutubePlayer();
                    } else {
                        switchVideo();
                    }
                    break;

                case R.id.youtube_bug_link:
                    // Opens the video for the current meter type outside the app; this is the
                    // fallback shown after a player failure.
                    if (isMonoPhase) {
                        ApplicationUtils.openVideoOutOfApplication(getActivity(), Constants.YOUTUBE_LINK_PLUG_ATOME);
                    } else {
                        ApplicationUtils.openVideoOutOfApplication(getActivity(), Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void setMeterType(int meterType) {
        // Any value other than TRIPHASE_METER_TYPE counts as mono-phase. Only the flag changes
        // here, so the video follows at the next player creation or switch.
        this.isMonoPhase = meterType != Constants.TRIPHASE_METER_TYPE;

    }

    private void switchVideo() {
        // Shows the player area again and hides the fallback link, undoing an earlier failure
        // callback; INVISIBLE keeps the link's space in the layout.
        youtubeView.setVisibility(View.VISIBLE);
        youtubeBugLink.setVisibility(View.INVISIBLE);
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME);
            // Reports 1 for mono-phase and 2 for tri-phase; initYoutubePlayer makes no such
            // report.
            EligibilityUtils.sendEligibilityMeterType(1);
        } else {
            link.setText(R.string.linky_opening_triphase_link);
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
            EligibilityUtils.sendEligibilityMeterType(2);
        }

    }

    /**
     * Returns false when the back press was used to leave full screen, true when the caller may go
     * back.
     */
    public boolean onBackPressed() {
        // With no player, as when the page is hidden, the back press is never consumed here.
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
            return false;
        }

        return true;
    }

    /* ************************************************************************ */
    /* ******************************* LISTENERS ********************************* */
    /* ************************************************************************ */

    @Override
    public void onInitializationSuccess() {
    }


    @Override
    public void onInitializationFailure() {
        // Failures reported while the page is not shown to the user leave the layout unchanged.
        if(getUserVisibleHint()){
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayVideoFailure() {
        if(getUserVisibleHint()){
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }
}
