/*
 * Guides the user to put the meter hood back, with an embedded video chosen by meter phase.
 * onCreate picks mono or three phase from the flavor, the seller flag or the stored subscription.
 * initView then binds the views, and outside the BE market flavor a video fragment is placed in
 * the layout. The phase link toggles the flag and swaps the video and link text, and the main
 * button goes home. Back first leaves full screen, then goes to the WiFi thanks screen.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;

public class PutBackMeterHoodActivity extends AppCompatActivity implements View.OnClickListener , YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {

    private TextView link;
    private TextView youtubeBugLink;
    YoutubePlayerFragmentImpl youtubeVideoFragment;
    /**
     * Set in onCreate before any view or video uses it, and flipped by each tap on the phase link.
     */
    private boolean isMonophase = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_putbackmeterhood);

        Context context = getApplication().getApplicationContext();
        // The BE market flavor and home sellers are treated as mono phase without reading the
        // subscription.
        if(FlavorUtil.isBeMarket() || PreferencesUtils.getInstance().isHomeSeller(context)){
            isMonophase = true;
        }else {

            // A meter type of 1 gives mono phase, and any other value, such as 2, gives three
            // phase. This chain expects a stored subscription with a probe.
            int meterType = PreferencesUtils.getInstance().getSubscription(context).getProbe().getMeterType();
            if (meterType == 1) {
                isMonophase = true;
            } else{
                isMonophase = false;
            }

        }


        // Must run before the link text is set below, because initView assigns the link field.
        initView();

        // In the BE market flavor no fragment is created, so youtubeVideoFragment stays null,
        // which onBackPressed checks for.
        if(!FlavorUtil.isBeMarket()) {

            if (isMonophase) {
                link.setText(R.string.linky_opening_monophase_link);
                // Passing this activity as the callback lets player failures reveal the fallback
                // link.
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "tHimf_DnQ2o");
            } else {
                link.setText(R.string.linky_opening_triphase_link);
                youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "2JrBvVXXb64");
            }

            // commitAllowingStateLoss lets the replace go through even after state has been saved, at
            // the cost of possibly losing it on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.putbackmeterhood_youtubeview, youtubeVideoFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.putbackmeterhood_tri_mono_phase_link:
                isMonophase = !isMonophase;
                switchVideo();
                break;
            case R.id.putbackmeterhood_button:
                // The button is disabled before routing so that a second tap cannot start the home
                // screen twice.
                findViewById(R.id.putbackmeterhood_button).setEnabled(false);
                Router.gotoHome(this);
                break;
            case R.id.putbackmeterhoodarrow_left:
                onBackPressed();
                break;
            // Opens the same video as the embedded player, chosen by the current phase flag,
            // outside the app.
            case R.id.youtube_bug_link:
                if (isMonophase) {
                    ApplicationUtils.openVideoOutOfApplication(this, "tHimf_DnQ2o");
                } else {
                    ApplicationUtils.openVideoOutOfApplication(this, "2JrBvVXXb64");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the player is full screen, back only leaves full screen. Otherwise it opens the
        // WiFi thanks screen and finishes this one.
        if (youtubeVideoFragment != null && youtubeVideoFragment.getFullScreen()) {
            youtubeVideoFragment.setFullScreen(false);
        } else {
            startActivity(new Intent(this, WifiThankActivity.class));
            finish();
        }
    }

    private void initView(){
        link = (TextView) findViewById(R.id.putbackmeterhood_tri_mono_phase_link);
        youtubeBugLink = (TextView) findViewById(R.id.youtube_bug_link);

        findViewById(R.id.putbackmeterhood_button).setOnClickListener(this);
        findViewById(R.id.putbackmeterhoodarrow_left).setOnClickListener(this);

        link.setOnClickListener(this);

        youtubeBugLink.setOnClickListener(this);
        // The fallback link starts hidden and becomes visible only through the two failure
        // callbacks.
        youtubeBugLink.setVisibility(View.GONE);


        if (FlavorUtil.isBeMarket()) {
            youtubeBugLink.setVisibility(View.GONE);
            link.setVisibility(View.INVISIBLE);
            findViewById(R.id.putbackmeterhood_youtubeview).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the link text, the loaded video and the reported meter type in step with the flag. For
     * example, after a toggle to three phase it shows the triphase text, loads that video and
     * reports type 2.
     */
    private void switchVideo(){
        TextView link = (TextView) findViewById(R.id.putbackmeterhood_tri_mono_phase_link);

        if(isMonophase){
            link.setText(R.string.linky_opening_monophase_link);
            youtubeVideoFragment.loadNexVideo("tHimf_DnQ2o");
           EligibilityUtils.sendEligibilityMeterType(1);

        }else{
            link.setText(R.string.linky_opening_triphase_link);
            youtubeVideoFragment.loadNexVideo("2JrBvVXXb64");
            EligibilityUtils.sendEligibilityMeterType(2);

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
        youtubeBugLink.setVisibility(View.VISIBLE);
    }
}
