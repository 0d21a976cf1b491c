/*
 * Plug-key error screen that embeds a YouTube player fragment. The first video is chosen from the
 * stored subscription's meter type. The link toggles between two videos, and isMonophase keeps the
 * toggle, the embedded video and the fallback link in step. If the fragment reports a failure, the
 * player is hidden and a fallback link opens the current video outside the app. Next records the
 * installation start time and routes to installation step 3.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

import org.joda.time.DateTime;

public class BleInstallationErrorPlugKeyActivity extends AppCompatActivity implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack{


    private Button btnNext;
    private TextView youtubeBugLink;
    private View youtubeView;
    private YoutubePlayerFragmentImpl youtubeVideoFragment;
    private TextView link;
    /**
     * True when the mono video (YOUTUBE_LINK_PLUG_ATOME) is current. It is flipped by
     * updateVideoAndLink and read by the fallback link.
     */
    private boolean isMonophase = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_error_plug_key);

        initFields();

      initDisplayVideo();
    }

    /**
     * Back first leaves full screen when the player is in it. Only otherwise does it close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()){
            youtubeVideoFragment.setFullScreen(  false);
        }else {
            super.onBackPressed();
        }
    }


    /**
     * Next is disabled and the toggle link hidden until initDisplayVideo finds a probe. A view
     * left INVISIBLE takes no taps, so the link cannot be used before the fragment exists.
     */
    protected void initFields(){
        findViewById(R.id.help).setOnClickListener(this);
        link = findViewById(R.id.link);
        youtubeBugLink = findViewById(R.id.youtube_bug_link);
        youtubeView = findViewById(R.id.video_youtube_view);
        youtubeBugLink.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.next_button);
        btnNext.setOnClickListener(this);
        link.setOnClickListener(this);
        btnNext.setEnabled(false);
        link.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next_button:
                // The start time is saved before routing, so the installation flow starts timing
                // from this tap.
                PreferencesUtils.getInstance().setStartingInstallationTime(getApplicationContext(), DateTime.now());
                Router.gotoInstallationProcessSteps(3, this);
                break;
            case R.id.link:
                updateVideoAndLink();
                break;
            case R.id.youtube_bug_link:
               // Opens the same variant that is embedded, chosen by isMonophase.
               if (isMonophase) {
                   ApplicationUtils.openVideoOutOfApplication(this, Constants.YOUTUBE_LINK_PLUG_ATOME);
               }else {
                   ApplicationUtils.openVideoOutOfApplication(this, Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
               }
                break;
            case R.id.help:
                v.setEnabled(false);
                Intent intent = new Intent(this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});  // id  of category
                startActivity(intent);
                break;

        }

    }



    /**
     * Meter type 2 selects the triphase video and clears isMonophase. Any other value selects the
     * mono video. The link shows the resource for the other variant: mono sets the _tri text and
     * triphase sets the _mono text. With no subscription or no probe, no fragment is created and
     * the screen stays disabled.
     */
    public void initDisplayVideo(){
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(getApplicationContext());



        if (subscription != null && subscription.getProbe()!= null ) {

            if (subscription.getProbe().getMeterType() == 2) {
                isMonophase = false;
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
                link.setText(R.string.installation_error_unplug_key_link_mono);
            } else {
                isMonophase = true;
                link.setText(R.string.installation_error_unplug_key_link_tri);
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, Constants.YOUTUBE_LINK_PLUG_ATOME);
            }

            // commitAllowingStateLoss lets the replace go ahead even if the state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.video_youtube_view, youtubeVideoFragment).commitAllowingStateLoss();
            btnNext.setEnabled(true);
            link.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Each tap flips the variant and loads it into the existing fragment. For example, starting
     * mono, one tap sets isMonophase false, shows the _mono link text and loads the triphase
     * video. The player is shown again in case a failure had hidden it.
     */
    private void updateVideoAndLink(){
        youtubeBugLink.setVisibility(View.INVISIBLE);
        youtubeView.setVisibility(View.VISIBLE);

        isMonophase = !isMonophase;
        if (isMonophase){
            link.setText(R.string.installation_error_unplug_key_link_tri);
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME);
        }else {
            link.setText(R.string.installation_error_unplug_key_link_mono);
            youtubeVideoFragment.loadNexVideo(Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
        }
    }

    @Override
    public void onInitializationFailure() {
        // Swaps the player for the fallback link. The link opens the current variant outside the
        // app.
        youtubeBugLink.setVisibility(View.VISIBLE);
        youtubeView.setVisibility(View.INVISIBLE);
    }

    /**
     * No action is needed, because the player is already visible after initialization.
     */
    @Override
    public void onInitializationSuccess() {

    }

    @Override
    public void onPlayVideoFailure() {
        youtubeBugLink.setVisibility(View.VISIBLE);
        youtubeView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.help).setEnabled(true);
    }
}
