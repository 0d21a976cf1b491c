/*
 * Shows one YouTube video, given by id in the starting intent, inside a YoutubePlayerFragmentImpl
 * placed in the video_youtube_view container. A text link that opens the same video outside the
 * app is made visible at start-up and again by the failure callbacks. A play failure also hides
 * the player. Back first leaves full-screen playback and finishes the activity only when the
 * player is not in full screen.
 */
package com.selvelor.esoftlink.android.view.home_seller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

/**
 * Plays a Youtube video, with a link to open it outside of the application.
 */
public class YoutubeVideoPlayerActivity extends ESoftLinkActivity implements YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {

    private static final String EXTRA_YOUTUBE_VIDEO_ID = "EXTRA_YOUTUBE_VIDEO_ID";

    private String youtubeVideoId;

    private TextView youtubeBugLink;

    private View youtubeView;

    private YoutubePlayerFragmentImpl youtubeVideoFragment;

    /**
     * The id goes under EXTRA_YOUTUBE_VIDEO_ID, the key that onCreate reads back; if the extra is
     * missing, the id is null.
     */
    public static Intent newIntent(final Context context, final String youtubeVideoId) {
        final Intent intent = new Intent(context, YoutubeVideoPlayerActivity.class);
        intent.putExtra(EXTRA_YOUTUBE_VIDEO_ID, youtubeVideoId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_player);
        final ESoftLinkToolbar toolbar = (ESoftLinkToolbar) findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        youtubeVideoId = getIntent().getStringExtra(EXTRA_YOUTUBE_VIDEO_ID);

        // initView must run before the fragment is created, because the initialization callbacks
        // use youtubeView and youtubeBugLink, which initView assigns.
        initView();

        youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, youtubeVideoId);

        // commitAllowingStateLoss lets the replace go through even if state was already saved, at the
        // cost of losing it on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.video_youtube_view, youtubeVideoFragment).commitAllowingStateLoss();
    }

    /**
     * Back pressed in full screen only leaves full screen; a second press then finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Handle Youtube on back pressed in full screen mode.
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
        } else {
            finish();
        }
    }

    private void initView() {
        youtubeView = findViewById(R.id.video_youtube_view);
        youtubeBugLink = findViewById(R.id.youtube_bug_link);
        youtubeBugLink.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        // The external link opens the same id that was handed to the player fragment.
        youtubeBugLink.setOnClickListener(v -> ApplicationUtils.openVideoOutOfApplication(YoutubeVideoPlayerActivity.this, youtubeVideoId));
        youtubeBugLink.setVisibility(View.VISIBLE);
    }

    // Youtube callback

    @Override
    public void onInitializationSuccess() {
        // Nothing to do
    }

    @Override
    public void onInitializationFailure() {
        // Display youtube link
        youtubeBugLink.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the player's space in the layout while the fallback link is
     * shown.
     */
    @Override
    public void onPlayVideoFailure() {
        // Display youtube link
        youtubeView.setVisibility(View.INVISIBLE);
        youtubeBugLink.setVisibility(View.VISIBLE);
    }


}
