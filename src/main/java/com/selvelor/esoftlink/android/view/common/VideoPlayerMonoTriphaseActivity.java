/*
 * Activity that plays one of two YouTube videos whose links come from intent extras. It starts on
 * the mono or tri video according to the stored meter type, and a link toggles between them. The
 * player fragment is placed in the video_youtube_view container once. Toggling loads the other
 * video into that same fragment and reports the chosen meter type. On initialization or playback
 * failure, a fallback link appears that opens the current video outside the app. Back leaves full
 * screen before finishing.
 */
package com.selvelor.esoftlink.android.view.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;

public class VideoPlayerMonoTriphaseActivity extends AppCompatActivity implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {

    public static final String EXTRA_MONOPHASE_VIDEO_LINK = "EXTRA_MONOPHASE_VIDEO_LINK";

    public static final String EXTRA_TRIPHASE_VIDEO_LINK = "EXTRA_TRIPHASE_VIDEO_LINK";

    public static final String EXTRA_TITLE_VIDEO_LINK = "EXTRA_TITLE_VIDEO_LINK";

    private YoutubePlayerFragmentImpl youtubeVideoFragment;

    private TextView youtubeBugLink, link;

    private boolean isMonoPhase = true;

    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null when an extra
     * is absent.
     */
    private String monoVideoUrl = "", triVideoUrl = "", title = "";

    private View youtubeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_video_player_mono_tri);

        // The extras are read before initView, because initView puts title into the title view.
        monoVideoUrl = getIntent().getStringExtra(EXTRA_MONOPHASE_VIDEO_LINK);
        triVideoUrl = getIntent().getStringExtra(EXTRA_TRIPHASE_VIDEO_LINK);
        title = getIntent().getStringExtra(EXTRA_TITLE_VIDEO_LINK);
        initView();

        // Any stored meter type other than 2 starts on the mono video.
        isMonoPhase = PreferencesUtils.getInstance().getMeterType(getApplicationContext()) != 2;

        // The link label is set according to the video now playing, and the fragment is created
        // with that video's link.
        if (isMonoPhase) {
            link.setText(R.string.faq_change_video_to_tri);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(VideoPlayerMonoTriphaseActivity.this, monoVideoUrl);
        } else {
            link.setText(R.string.faq_change_video_to_mono);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(VideoPlayerMonoTriphaseActivity.this, triVideoUrl);
        }

        initView();

        // commitAllowingStateLoss commits even if the activity state was already saved, accepting
        // that the transaction may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.video_youtube_view, youtubeVideoFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // In full screen, the first back press only leaves full screen; otherwise the activity
        // finishes.
        if (youtubeVideoFragment == null || !youtubeVideoFragment.getFullScreen()) {
            finish();
        } else {
            youtubeVideoFragment.setFullScreen(false);
        }
    }

    /**
     * The fallback link starts GONE and is shown only by the failure callbacks.
     */
    private void initView() {
        youtubeView = findViewById(R.id.video_youtube_view);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        titleView.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        link = (TextView) findViewById(R.id.mono_tri_link);
        youtubeBugLink = (TextView) findViewById(R.id.youtube_bug_link);
        link.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        youtubeBugLink.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        link.setOnClickListener(this);
        youtubeBugLink.setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);

        youtubeBugLink.setVisibility(View.GONE);

        // When FlavorUtil.isBeMarket() is true, the switch link is hidden but keeps its layout
        // space.
        if (FlavorUtil.isBeMarket()) {
            findViewById(R.id.mono_tri_link).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Expects isMonoPhase to be flipped already. It hides the fallback link and reshows the
     * player, in case a prior failure hid it, then loads the new mode's video into the existing
     * fragment.
     */
    private void switchVideo() {
        youtubeBugLink.setVisibility(View.INVISIBLE);
        youtubeView.setVisibility(View.VISIBLE);

        if (isMonoPhase) {
            link.setText(R.string.faq_change_video_to_tri);
            youtubeVideoFragment.loadNexVideo(monoVideoUrl);
            // Reports 1 for mono and 2 for tri, matching onCreate, where 2 selects tri.
            EligibilityUtils.sendEligibilityMeterType(1);
        } else {
            link.setText(R.string.faq_change_video_to_mono);
            youtubeVideoFragment.loadNexVideo(triVideoUrl);
            EligibilityUtils.sendEligibilityMeterType(2);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive during teardown are ignored.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case R.id.mono_tri_link:
                isMonoPhase = !isMonoPhase;
                switchVideo();
                break;
            case R.id.youtube_bug_link:
                // The fallback opens whichever video the current mode selects.
                if (isMonoPhase) {
                    ApplicationUtils.openVideoOutOfApplication(this, monoVideoUrl);
                } else {
                    ApplicationUtils.openVideoOutOfApplication(this, triVideoUrl);
                }
                break;
            case R.id.back:
                // The on-screen back button reuses onBackPressed, so it also leaves full screen
                // first.
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onInitializationSuccess() {

    }

    @Override
    public void onInitializationFailure() {
        youtubeBugLink.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayVideoFailure() {
        // The player is hidden but keeps its space; switchVideo makes it visible again.
        youtubeView.setVisibility(View.INVISIBLE);
        youtubeBugLink.setVisibility(View.VISIBLE);
    }
}
