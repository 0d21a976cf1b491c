/*
 * Shows a video on how to open the meter for a mono-phase or tri-phase meter and leads to the
 * matching connection step. The isMonoPhase flag is read from the intent and then flipped by the
 * link; it chooses the link text, the video ID, the meter type reported and the next screen. If
 * the player fails to start or play, a hidden link appears that opens the same video outside the
 * app.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;

/**
 * Activity showing how to open the linky, for the monophase or triphase meters
 */
public class OpenLinkyActivity extends AppCompatActivity implements View.OnClickListener, YoutubePlayerFragmentImpl.YoutubeInitializationCallBack {
  /** Extra to get the current meter type */
  public static final String EXTRA_MONOPHASE_METER_TYPE = "EXTRA_METER_TYPE";
  /** The mono-phase link component */
  TextView link;
  /** The youtube bug link */
  TextView youtubeBugLink;
  /** The Module Youtube Fragment */
  YoutubePlayerFragmentImpl youtubeVideoFragment;
  boolean isMonoPhase = true;

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_openlinky);
    // If the extra is missing, the screen starts in mono-phase mode.
    this.isMonoPhase = this.getIntent().getBooleanExtra(EXTRA_MONOPHASE_METER_TYPE, true);
    this.initView();
    if(this.isMonoPhase){
      this.link.setText(R.string.linky_opening_monophase_link);
      this.youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "VPiNCnGLOFk");
    }else{
      this.link.setText(R.string.linky_opening_triphase_link);
      this.youtubeVideoFragment = YoutubePlayerFragmentImpl.newInstance(this, "7HTKVcbsDEQ");
    }
    // After the activity is recreated, the fragment manager has already restored the player
    // fragment. Reusing it, and dropping the one just built, avoids stacking a second player in
    // the same container.
    Object restoredFragment = this.getSupportFragmentManager().findFragmentById(R.id.openlinky_youtubeview);
    if(restoredFragment instanceof YoutubePlayerFragmentImpl){
      this.youtubeVideoFragment = (YoutubePlayerFragmentImpl) restoredFragment;
    }else{
      // commitAllowingStateLoss does not throw if the state has already been saved; the add is
      // simply not kept in that saved state.
      this.getSupportFragmentManager().beginTransaction().add(R.id.openlinky_youtubeview, this.youtubeVideoFragment).commitAllowingStateLoss();
    }
  }

  @Override
  public void onBackPressed(){
    // The first back press while the video is full screen only leaves full screen; a later press
    // leaves the screen.
    if(this.youtubeVideoFragment.getFullScreen()){
      this.youtubeVideoFragment.setFullScreen(false);
    }else{
      // Stores meter type 0 before going back to the meter type choice.
      PreferencesUtils.getInstance().setMeterType(this, 0);
      Intent intent = new Intent(this, MeterTypeActivity.class);
      this.startActivity(intent);
      this.finish();
    }
  }

  private void initView(){
    TextView next = this.findViewById(R.id.openlinky_next);
    this.link = this.findViewById(R.id.tri_mono_phase_link2);
    this.youtubeBugLink = this.findViewById(R.id.youtube_bug_link);
    this.link.setOnClickListener(this);
    this.youtubeBugLink.setOnClickListener(this);
    next.setOnClickListener(this);
    this.findViewById(R.id.openlinkyarrow_left).setOnClickListener(this);
    // Hidden until the player reports a failure through onInitializationFailure or
    // onPlayVideoFailure.
    this.youtubeBugLink.setVisibility(View.GONE);
  }

  /**
   * Called just after the flag is flipped, so it reads the new mode. It reloads the video in the
   * existing fragment and reports meter type 1 for mono-phase or 2 for tri-phase.
   */
  private void switchVideo(){
    if(this.isMonoPhase){
      this.link.setText(R.string.linky_opening_monophase_link);
      this.youtubeVideoFragment.loadNexVideo("VPiNCnGLOFk");
      EligibilityUtils.sendEligibilityMeterType(1);
    }else{
      this.link.setText(R.string.linky_opening_triphase_link);
      this.youtubeVideoFragment.loadNexVideo("7HTKVcbsDEQ");
      EligibilityUtils.sendEligibilityMeterType(2);
    }
  }

  @Override
  public void onClick(View v) {
    // Ignores clicks that arrive once the activity is finishing, for example a second tap after
    // next has already started navigation.
    if(!isDestroyed() && !isFinishing()) {
      Intent intent = null;
      switch (v.getId()) {
        case R.id.tri_mono_phase_link2:
          this.isMonoPhase = !this.isMonoPhase;
          this.switchVideo();
          break;
        case R.id.youtube_bug_link:
          if(this.isMonoPhase){
            ApplicationUtils.openVideoOutOfApplication(this, "VPiNCnGLOFk");
          }else{
            ApplicationUtils.openVideoOutOfApplication(this, "7HTKVcbsDEQ");
          }
          break;
        case R.id.openlinky_next:
          // Go to the meter connection step matching the meter type
          EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP10);
          if (this.isMonoPhase) {
            intent = new Intent(this, MonophaseMeterConnectionC1C2Activity.class);
          } else {
            intent = new Intent(this, TriphaseMeterConnectionC1C2Activity.class);
          }
          break;
        case R.id.openlinkyarrow_left:
          this.onBackPressed();
          break;
      }
      // Only the next button sets an intent; the toggle and back cases handle themselves and leave
      // it null.
      if (intent != null) {
        this.startActivity(intent);
        this.finish();
      }
    }
  }

  @Override
  public void onInitializationFailure() {
    this.youtubeBugLink.setVisibility(View.VISIBLE);
  }

  /**
   * Nothing is needed here because the fallback link is already hidden.
   */
  @Override
  public void onInitializationSuccess() {

  }


  @Override
  public void onPlayVideoFailure() {
    this.youtubeBugLink.setVisibility(View.VISIBLE);
  }
}
