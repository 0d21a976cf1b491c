package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;

/**
 * Activity handling the place for network connection.
 * The user can go to the next step (ActivationWifiActivity) or back to the eligibility main screen.
 */
public class TestWifiActivity extends AppCompatActivity implements View.OnClickListener{

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_testwifi);
    this.initView();
  }

  @Override
  public void onBackPressed(){
    // Get back to the eligibility main screen
    Intent intent = new Intent (this, LinkyActivity.class);
    this.startActivity(intent);
    this.finish();
  }

  /**
   * Method to initialize view component
   */
  private void initView(){
    // Set OnClickListener to the button and the navigation arrow linking to the next/previous screen
    this.findViewById(R.id.testwifi_connection).setOnClickListener(this);
    // Both listeners share onClick, which dispatches on the view ID.
    this.findViewById(R.id.testwifiarrow_left).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    switch (v.getId()){
      // Go to the next screen (ActivationWifiActivity)
      case R.id.testwifi_connection:
        // The phase is sent before navigation so EL_STEP03 is recorded once the user moves
        // forward.
        EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP03);
        intent = new Intent(this, ActivationWifiActivity.class);
        break;
      // Go back to the previous screen
      case R.id.testwifiarrow_left:
        this.onBackPressed();
        break;
    }

    // Only the forward button sets an intent; the back arrow finishes through onBackPressed.
    if(intent != null){
      this.startActivity(intent);
      this.finish();
    }
  }
}
