/*
 * Plays a how-to video for single-phase or three-phase meters, choosing the type from the meter
 * type stored with the subscription. The field isMonoPhase is shared state: onCreate sets it, the
 * toggle link flips it, and switchVideo, the fallback link and the wire-already-present shortcut
 * read it. The yes button records the installation start and moves on to the connection screen.
 * Failure callbacks from the player fragment reveal a link that opens the same video outside the
 * app.
 */
package com.selvelor.esoftlink.android.view.installation.verification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.eligibility.CheckMeterTipsActivity;

import org.joda.time.DateTime;

public class LinkyOpeningVideoActivity extends AppCompatActivity
        implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {


    private View youtubeView;
    YoutubePlayerFragmentImpl youtubeVideoFragment;
    /**
     * Defaults to single phase; onCreate overwrites it from the stored meter type.
     */
    private boolean isMonoPhase = true;
    private TextView link, subtitle, youtubeBugLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_video_opening);

        ESoftLinkApplication app = (ESoftLinkApplication) getApplication();
        Context context = app.getApplicationContext();
        if (context != null) {
            int meterType = PreferencesUtils.getInstance().getSubscription(app.getApplicationContext()).getProbe().getMeterType();
            if (meterType == Constants.MONOPHASE_METER_TYPE) {
                // Any meter type other than single phase is treated as three-phase.
                isMonoPhase = true;
            } else {
                isMonoPhase = false;
            }
        }

        // initFields must run before the branch below, which writes into link and subtitle.
        initFields();
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            subtitle.setText(R.string.linky_opening_mono_subtitle);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.
                    newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME);

        } else {
            link.setText(R.string.linky_opening_triphase_link);
            subtitle.setText(R.string.linky_opening_tri_subtitle);
            youtubeVideoFragment = YoutubePlayerFragmentImpl.
                    newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
        }
        // Puts the chosen video fragment into its container; commitAllowingStateLoss does not
        // throw if the activity state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.installlinky_youtubeview, youtubeVideoFragment).
                commitAllowingStateLoss();
        initWireAlreadyPresentView();
    }

    private void initFields() {
        subtitle = findViewById(R.id.linky_opening_subtitle);
        link = findViewById(R.id.tri_mono_phase_link);
        youtubeBugLink = findViewById(R.id.youtube_bug_link);
        findViewById(R.id.yes_button).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        link.setOnClickListener(this);
        youtubeBugLink.setOnClickListener(this);
        youtubeBugLink.setVisibility(View.GONE);
        youtubeView = findViewById(R.id.installlinky_youtubeview);
        // In this flavor the links area is INVISIBLE, keeping its space but hiding the meter-type
        // toggle.
        if (FlavorUtil.isBeMarket()) {
            findViewById(R.id.links_layout).setVisibility(View.INVISIBLE);
        }
    }

    private void initWireAlreadyPresentView() {
        TextView wireAlreadyPresentTextView = findViewById(R.id.wire_already_inserted);

        if (EligibilityUtils.isUserAllowToInstallWithoutEligibility(this)) {
            wireAlreadyPresentTextView.setVisibility(View.VISIBLE);
            // The lambda reads isMonoPhase when tapped, so it passes the type the user has toggled
            // to, not the one at setup.
            wireAlreadyPresentTextView.setOnClickListener(view ->
                    startActivity(NotEligibleContactActivity.newIntent(this, isMonoPhase)));
        } else {
            wireAlreadyPresentTextView.setVisibility(View.GONE);
        }
    }

    private void switchVideo() {
        // Looks up the same view that the link field already holds.
        TextView link = findViewById(R.id.tri_mono_phase_link);
        if (isMonoPhase) {
            link.setText(R.string.linky_opening_monophase_link);
            subtitle.setText(R.string.linky_opening_mono_subtitle);
            // Loads into the existing fragment instead of replacing it, and reports the chosen
            // type as 1 for single phase or 2 for three-phase.
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME);
            EligibilityUtils.sendEligibilityMeterType(1);
        } else {
            link.setText(R.string.linky_opening_triphase_link);
            subtitle.setText(R.string.linky_opening_tri_subtitle);
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
            EligibilityUtils.sendEligibilityMeterType(2);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.tri_mono_phase_link:
                // Flipped first so switchVideo shows and reports the newly chosen type.
                isMonoPhase = !isMonoPhase;
                switchVideo();
                break;

            case R.id.yes_button:
                // Records the installation start time and marks this as a fresh installation
                // rather than a reconfiguration. finish() keeps this screen out of the back stack.
                PreferencesUtils.getInstance().setStartingInstallationTime(getApplicationContext(), DateTime.now());
                PreferencesUtils.getInstance().setIsReconfigurationProcess(getApplicationContext(), false);
                Intent intent = new Intent(this, AtomeConnectionActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.youtube_bug_link:
                // Opens the video for the current type outside the app.
                if (isMonoPhase) {
                    ApplicationUtils.openVideoOutOfApplication(this, Constants.YOUTUBE_LINK_PLUG_ATOME);
                } else {
                    ApplicationUtils.openVideoOutOfApplication(this, Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press only leaves full-screen video. Otherwise it goes to the meter tips
        // screen when isTdeUser is true, or to step 1 of the installation steps.
        if (youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
        } else {
            if (PreferencesUtils.getInstance().isTdeUser(this)) {
                startActivity(new Intent(this, CheckMeterTipsActivity.class));
                finish();
            } else {
                Router.gotoInstallationProcessSteps(1, this);
            }
        }
    }

    @Override
    public void onInitializationSuccess() {
    }

    @Override
    public void onInitializationFailure() {
        // The player could not start, so the fallback link becomes the way to watch.
        youtubeBugLink.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayVideoFailure() {
        youtubeBugLink.setVisibility(View.VISIBLE);
        // INVISIBLE hides the player but keeps its space, so the layout does not shift.
        youtubeView.setVisibility(View.INVISIBLE);
    }
}
