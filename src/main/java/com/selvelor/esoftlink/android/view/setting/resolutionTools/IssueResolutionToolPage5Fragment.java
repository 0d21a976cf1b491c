/*
 * Shows a phase-specific instruction text and an embedded YouTube video explaining how to open the
 * meter cover. The player fragment is created when setUserVisibleHint reports the page visible,
 * and it is quit and dropped when the page is hidden. The phase link flips between single-phase
 * and three-phase, tells the activity, and reloads texts and video through switchVideo. If the
 * player fails to initialise or play, the video area is hidden and a link to open the same video
 * outside the app is shown instead. onBackPressed lets a fullscreen player leave fullscreen before
 * back is handled.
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

public class IssueResolutionToolPage5Fragment extends Fragment implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {

    private TextView link;
    private TextView youtubeBugLink;
    private TextView message;
    private View youtubeView;
    /**
     * True selects the single-phase texts and video; it is flipped by the phase link and set by
     * setMeterType.
     */
    private boolean isMonoPhase = true;

    /**
     * Holds a player only while the page is visible, and is null otherwise; setUserVisibleHint and
     * switchVideo use this to tell whether a player exists.
     */
    YoutubePlayerFragmentImpl youtubeVideoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_issue_resolution_tool_page5, container,
                false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        TextView mTitle = view.findViewById(R.id.title);
        mTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        youtubeView = view.findViewById(R.id.installlinky_youtubeview);
        message = view.findViewById(R.id.message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        link = view.findViewById(R.id.tri_mono_phase_link);

        youtubeBugLink = view.findViewById(R.id.youtube_bug_link);
        link.setOnClickListener(this);
        youtubeBugLink.setOnClickListener(this);

        link.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        youtubeBugLink.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        // The fallback link stays hidden until the player reports a failure.
        youtubeBugLink.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // isVisible() ignores hints that arrive before the view is shown; a visible hint with no
        // player creates one, and a repeated visible hint with a player reloads the video for the
        // current phase.
        if (isVisible() && visible) {
            if (youtubeVideoFragment == null) {
                initYoutubePlayer();
            } else {
                switchVideo();
            }
        } else if (youtubeVideoFragment != null) {
            youtubeVideoFragment.quit();
            youtubeVideoFragment = null;
        }
    }

    /**
     * Fills the link and message texts for the current phase, picks the matching video id, then
     * adds the player into the youtube container; commitAllowingStateLoss lets the add go through
     * even after state has been saved.
     */
    private void initYoutubePlayer() {
        //init player
        if (!isMonoPhase) {
            link.setText(R.string.linky_opening_triphase_link);
            message.setText(R.string.resolution_tool_step3_remove_cover_tri);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this,
                    "7HTKVcbsDEQ");
        } else {
            link.setText(R.string.linky_opening_monophase_link);
            message.setText(R.string.resolution_tool_step3_remove_cover_mono);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this,
                    "VPiNCnGLOFk");
        }
        getFragmentManager()
                .beginTransaction()
                .add(R.id.installlinky_youtubeview, youtubeVideoFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.next_button:
                    activity.gotoPage(5);
                    break;
                case R.id.tri_mono_phase_link:
                    // Toggles the phase, reports it to the activity, then reloads texts and video;
                    // switchVideo does nothing while no player exists.
                    isMonoPhase = !isMonoPhase;
                    activity.updateMeterType(isMonoPhase);
                    switchVideo();
                    break;
                case R.id.youtube_bug_link:
                    // Opens outside the app the same video id that the player uses for the current
                    // phase.
                    if (isMonoPhase) {
                        ApplicationUtils.openVideoOutOfApplication(getActivity(),
                                "VPiNCnGLOFk");
                    } else {
                        ApplicationUtils.openVideoOutOfApplication(getActivity(),
                                "7HTKVcbsDEQ");
                    }
                    break;
            }
        }
    }

    /**
     * Takes effect on texts and video only at the next initYoutubePlayer or switchVideo call.
     */
    public void setMeterType(int meterType) {
        // Any value other than three-phase, including the initial 0, is treated as single-phase.
        isMonoPhase = meterType != Constants.TRIPHASE_METER_TYPE;
    }

    private void switchVideo() {
        // Returns early when the player or any view is missing, for example before onCreateView or
        // after the player was quit on hide.
        if (youtubeVideoFragment == null || youtubeView == null || youtubeBugLink == null || link == null || message == null) {
            return;
        }
        // Shows the player again and hides the fallback link, undoing an earlier failure display,
        // before the new video loads.
        youtubeView.setVisibility(View.VISIBLE);
        youtubeBugLink.setVisibility(View.INVISIBLE);
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            message.setText(R.string.resolution_tool_step3_remove_cover_mono);
            youtubeVideoFragment.loadNexVideo("VPiNCnGLOFk");
            // Also reports the phase as 1 or 2, the same codes the meter-type page sends.
            EligibilityUtils.sendEligibilityMeterType(1);
        } else {
            link.setText(R.string.linky_opening_triphase_link);
            message.setText(R.string.resolution_tool_step3_remove_cover_tri);
            youtubeVideoFragment.loadNexVideo("7HTKVcbsDEQ");
            EligibilityUtils.sendEligibilityMeterType(2);
        }
    }

    @Override
    public void onInitializationSuccess() {
        // nothing
    }

    /**
     * Returns false when it used the back press to leave fullscreen; true means the caller may
     * handle back normally.
     */
    public boolean onBackPressed() {
        if (youtubeVideoFragment != null) {
            if (youtubeVideoFragment.getFullScreen()) {
                youtubeVideoFragment.setFullScreen(false);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onInitializationFailure() {
        // Switches to the fallback link only while the page is marked visible to the user, so a
        // failure on a page that is not shown changes nothing.
        if (getUserVisibleHint()) {
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayVideoFailure() {
        // Same fallback as an initialization failure, used for a video that fails to play.
        if (getUserVisibleHint()) {
            youtubeView.setVisibility(View.INVISIBLE);
            youtubeBugLink.setVisibility(View.VISIBLE);
        }
    }
}
