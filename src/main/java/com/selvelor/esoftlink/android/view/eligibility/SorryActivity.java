package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;

/**
 * Activity to display a message when the eligibility is KO for the user.
 */
public class SorryActivity extends AppCompatActivity implements View.OnClickListener {

  //--------------------------------------------------------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------------------------------------------------------
  /** Boolean indicating if we have to process for a mono-phase or tri-phase meter */
  private boolean isMonophase = true;

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_sorry);

    // Defaults to monophase, so a caller that omits the flag gets the monophase back step.
    this.isMonophase = this.getIntent().getBooleanExtra(OpenLinkyActivity.EXTRA_MONOPHASE_METER_TYPE, true);

    this.initView();
  }


  @Override
  public void onBackPressed(){
    // Get to the previous step (different according to the meter type)
    Intent intentToStart;
    // Back must match the meter type to reopen the I1-I2 step that led here.
    if(this.isMonophase){
      intentToStart = new Intent(this, MonophaseMeterConnectionI1I2Activity.class);
    }
    else{
      intentToStart = new Intent(this, TriphaseMeterConnectionI1I2Activity.class);
    }

    this.startActivity(intentToStart);
    this.finish();
  }

  private void initView(){
    // Set OnClickListener for the button to sign out
    this.findViewById(R.id.sorry_button).setOnClickListener(this);
    this.findViewById(R.id.sorryarrow_left).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()){
      case R.id.sorry_button:
        // Sign out the current user in background
        ApplicationUtils.LogOutAsyncTask logoutAsyncTask = new ApplicationUtils.LogOutAsyncTask(this);
        // Logging out happens in an async task; this screen stays open until that task acts.
        logoutAsyncTask.execute();
        break;
      case R.id.sorryarrow_left:
        this.onBackPressed();
        break;
    }
  }
}
