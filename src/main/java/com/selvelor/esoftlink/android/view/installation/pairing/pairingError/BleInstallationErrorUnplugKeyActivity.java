/*
 * Unplug-key error screen with the same video logic as the plug-key screen, but it uses two
 * literal video ids. The first video is chosen from the stored subscription's meter type, and the
 * link toggles between the two ids while isMonophase keeps the toggle and the fallback link in
 * step. If the player reports a failure, a link opens the current video outside the app. The plug
 * button moves on to the plug-key error screen and closes this one.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleInstallationErrorUnplugKeyActivity extends AppCompatActivity implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {


    private Button btnNext;
    private TextView youtubeBugLink;
    private View youtubeView;
    private YoutubePlayerFragmentImpl youtubeVideoFragment;
    private TextView link;
    /**
     * True while the first literal id ("1fxqwaAHBjo") is current. It is flipped by
     * updateVideoAndLink.
     */
    private boolean isMonophase = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_error_unplug_key);

        initFields();

        initDisplayVideo();
    }

    /**
     * Back only leaves full screen when the player is in it. Otherwise it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The plug button is disabled and the link hidden until initDisplayVideo finds a probe. An
     * INVISIBLE link takes no taps, so the fragment exists before updateVideoAndLink can run.
     */
    protected void initFields() {
        findViewById(R.id.help).setOnClickListener(this);
        link = findViewById(R.id.link);
        youtubeBugLink = findViewById(R.id.youtube_bug_link);
        youtubeView = findViewById(R.id.video_youtube_view);
        youtubeBugLink.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.plug_button);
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
            case R.id.plug_button:
                startActivity(new Intent(this, BleInstallationErrorPlugKeyActivity.class));
                // This screen is finished, so back from the plug-key screen does not return here.
                finish();
                break;
            case R.id.link:
                updateVideoAndLink();
                break;
            case R.id.youtube_bug_link:
                // Opens the same id that is embedded, chosen by isMonophase.
                if (isMonophase) {
                    ApplicationUtils.openVideoOutOfApplication(this, "1fxqwaAHBjo");
                } else {
                    ApplicationUtils.openVideoOutOfApplication(this, "e5-ZBBCIVuU");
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
     * Meter type 2 picks "e5-ZBBCIVuU" and clears isMonophase. Any other value picks
     * "1fxqwaAHBjo". The link gets the resource for the other variant. Without a subscription or
     * probe, no fragment is added and the button stays disabled.
     */
    public void initDisplayVideo() {
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(getApplicationContext());
        if (subscription != null && subscription.getProbe() != null) {

            if (subscription.getProbe().getMeterType() == 2) {
                isMonophase = false;
                link.setText(R.string.installation_error_unplug_key_link_mono);
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "e5-ZBBCIVuU");
            } else {
                isMonophase = true;
                link.setText(R.string.installation_error_unplug_key_link_tri);
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "1fxqwaAHBjo");
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.video_youtube_view, youtubeVideoFragment).commitAllowingStateLoss();
            btnNext.setEnabled(true);
            link.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the variant and reloads the existing fragment. For example, from the triphase id, one
     * tap sets isMonophase true, shows the _tri text and loads "1fxqwaAHBjo". The player is made
     * visible again after any earlier failure.
     */
    private void updateVideoAndLink() {
        youtubeBugLink.setVisibility(View.INVISIBLE);
        youtubeView.setVisibility(View.VISIBLE);

        isMonophase = !isMonophase;
        if (isMonophase) {
            link.setText(R.string.installation_error_unplug_key_link_tri);
            youtubeVideoFragment.loadNexVideo("1fxqwaAHBjo");
        } else {
            link.setText(R.string.installation_error_unplug_key_link_mono);
            youtubeVideoFragment.loadNexVideo("e5-ZBBCIVuU");
        }
    }

    @Override
    public void onInitializationFailure() {
        youtubeBugLink.setVisibility(View.VISIBLE);
        youtubeView.setVisibility(View.INVISIBLE);
    }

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
