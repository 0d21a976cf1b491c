package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

/**
 * Activity to handle the second step for the Linky eligibility to check the connection between the linky, the board and the monophase meter.
 * It displays the following question : with the opened Linky + the monophase meter and plugging/unplugging wires either on C1-C2 or I1-I2 terminals,
 * the link appears on Linky ?
 */
public class MonophaseMeterConnectionI1I2Activity extends AppCompatActivity implements View.OnClickListener, EligibilityUtils.AnswersSentListener {

  //--------------------------------------------------------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------------------------------------------------------
  private static final String EXTRA_C1C2_CONNECTED = "extra_c1c2_connected";

  /**
   * Both answer panels and their labels are kept as fields so each click can restyle one as
   * selected and the other as unselected.
   */
  private View layoutConnected;
  private View layoutDisconnected;
  private TextView txtConnected;
  private TextView txtDisconnected;
  private Button btnNext;

  /**
   * Starts true, but Next stays disabled until the user taps a panel, so this default is only sent
   * if a panel click sets it first.
   */
  private boolean connected = true;

  /**
   * Static method to create the intent required to open the activity
   * @param context The context
   * @param c1c2Connected True if c1c2 has been choosen by user
   * @return The intent opening MonophaseMeterConnectionI1I2Activity
   */
  public static Intent newIntent(Context context, boolean c1c2Connected){
    Intent intent = new Intent(context, MonophaseMeterConnectionI1I2Activity.class);
    intent.putExtra(EXTRA_C1C2_CONNECTED, c1c2Connected);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_monophase_i1i2);
    this.initView();
  }

  @Override
  public void onBackPressed(){
    // Back always reopens the C1-C2 step as a new activity instead of returning through the back
    // stack.
    Intent meterConnectionIntent = new Intent(this, MonophaseMeterConnectionC1C2Activity.class);
    this.startActivity(meterConnectionIntent);
    this.finish();
  }

  /**
   * Method to initialize view component
   */
  private void initView(){
    this.layoutConnected = this.findViewById(R.id.connected_layout);
    this.layoutConnected.setOnClickListener(this);
    this.layoutDisconnected = this.findViewById(R.id.disconnected_layout);
    this.layoutDisconnected.setOnClickListener(this);
    this.txtConnected = this.findViewById(R.id.connected);
    this.txtDisconnected = this.findViewById(R.id.disconnected);
    this.findViewById(R.id.back).setOnClickListener(this);
    btnNext = this.findViewById(R.id.mono_i1i2_next_button);
    this.btnNext.setOnClickListener(this);
    // Next is disabled until one of the two answers is chosen, so no answer is sent without an
    // explicit choice.
    this.btnNext.setEnabled(false);

    this.layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
    this.layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
    this.txtConnected.setTextColor(this.getResources().getColor(R.color.brownish_grey));
    this.txtDisconnected.setTextColor(this.getResources().getColor(R.color.brownish_grey));

    // Display the image according to the previous choice
    Bundle extras = null;
    if(this.getIntent() != null){
      extras = this.getIntent().getExtras();
    }

    // With no extras, both images keep whatever the layout sets; a missing flag inside present
    // extras counts as C1-C2 not connected.
    if(extras != null){
      // If c1-c2 have been connected previously, we update the view accordingly
      if(extras.getBoolean(EXTRA_C1C2_CONNECTED, false)){
        ((AppCompatImageView) this.findViewById(R.id.disconnected_iv)).setImageResource(R.drawable.mono_i1i2_disconnected_c1c2_connected);
        ((AppCompatImageView) this.findViewById(R.id.connected_iv)).setImageResource(R.drawable.mono_i1i2_connected_c1c2_connected);
      }
      // otherwise, we have to handle c1-c2 disconnected
      else{
        ((AppCompatImageView) this.findViewById(R.id.disconnected_iv)).setImageResource(R.drawable.mono_i1i2_disconnected_c1c2_disconnected);
        ((AppCompatImageView) this.findViewById(R.id.connected_iv)).setImageResource(R.drawable.mono_i1i2_connected_c1c2_disconnected);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Read on every click, even for Back, but only used by the Next button branch.
    EligibilityResult result = PreferencesUtils.getInstance().getCacheEligibilityResult();
    switch(v.getId()){
      case R.id.back:
        this.onBackPressed();
        break;
      // User selects the connected answer
      case R.id.connected_layout:
        this.connected = true;

        this.layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
        this.layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        this.txtConnected.setTextColor(this.getResources().getColor(R.color.white));
        this.txtDisconnected.setTextColor(this.getResources().getColor(R.color.brownish_grey));
        this.btnNext.setEnabled(true);
        break;
      // User selects the disconnected answer
      case R.id.disconnected_layout:
        this.connected = false;
        this.layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        this.layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
        this.txtConnected.setTextColor(this.getResources().getColor(R.color.brownish_grey));
        this.txtDisconnected.setTextColor(this.getResources().getColor(R.color.white));
        this.btnNext.setEnabled(true);
        break;
      // Send the answers, then go to the result screen
      case R.id.mono_i1i2_next_button:
        // Send the phase matching the user's answer
        EligibilityUtils.sendEligibilityPhase(this.connected ? EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP12_2 : EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP12_1);
        // Update the request according to the user response
        if(this.connected){
          // A connected answer records ATOME03 and sends phase EL_STEP12_2; onAnswersSent then
          // routes the same answer to the sorry screen.
          result.setUserCaseCode("ATOME03");
        }
        else{
          // A disconnected answer records ATOME04 and sends phase EL_STEP12_1, then leads to the
          // congratulations screen.
          result.setUserCaseCode("ATOME04");
        }
        // The result must be stored back in the cache before sending, because the answers are sent
        // from there.
        PreferencesUtils.getInstance().setCacheEligibilityResult(result);
        // Navigation happens only in onAnswersSent, so this screen stays open until the answers
        // have gone out.
        EligibilityUtils.sendEligibilityAnswers(this, true);
        break;
    }
  }

  @Override
  public void onAnswersSent() {
    Intent intent;
    // Connected means not eligible (sorry screen); disconnected means eligible (congratulations
    // screen).
    if(this.connected){
      intent = new Intent(this, SorryActivity.class);
    }
    else{
      intent = new Intent(this, CongratulationsEligibilityActivity.class);
    }

    // Always flags a monophase meter so the next screen's back navigation returns to this
    // monophase step.
    intent.putExtra(OpenLinkyActivity.EXTRA_MONOPHASE_METER_TYPE, true);

    this.startActivity(intent);
    this.finish();
  }

}
