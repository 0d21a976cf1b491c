package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;

/**
 * Activity to display to tell the user he needs to close the meter (and eventually open-it) before to continue and check the eligibility.
 */
public class ThankYouOrderActivity extends AppCompatActivity implements View.OnClickListener{

  //--------------------------------------------------------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------------------------------------------------------
  /** The extra needed to know if the activity is for a monophase or tri-phase meter */
  private static final String EXTRA_ISMONOPHASE = "extra_is_monophase";

  /**
   * Static method to create the intent required to open the activity
   * @param context The context
   * @param monophasic True if the meter is monophase
   * @return The intent opening ThankYouOrderActivity
   */
  public static final Intent newIntent(Context context, boolean monophasic){
    // Omitting the flag makes the screen default to monophase when it reads it.
    Intent intent = new Intent(context, ThankYouOrderActivity.class);
    intent.putExtra(EXTRA_ISMONOPHASE, monophasic);
    return intent;
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_thankyouorder);
    this.initView();
  }

  /**
   * Method to initialize view component
   */
  private void initView(){
    this.findViewById (R.id.thankyouorder_button).setOnClickListener(this);

    // Adapt the view depending on the meter that is mono or tri phase
    // Display the image according to the previous choice
    boolean isMonophase = this.getIntent().getBooleanExtra(EXTRA_ISMONOPHASE, true);

    // Monophase shows its image with text aligned to the top; triphase centers the text
    // vertically.
    if(isMonophase){
      ((ImageView) this.findViewById(R.id.thankyouorder_image)).setImageDrawable(this.getResources().getDrawable(R.drawable.close_meter_monophase));
      ((TextView) this.findViewById(R.id.thankyouorder_image_info)).setGravity(Gravity.TOP);
    }
    else{
      ((ImageView) this.findViewById(R.id.thankyouorder_image)).setImageDrawable(this.getResources().getDrawable(R.drawable.close_meter_triphase));
      ((TextView) this.findViewById(R.id.thankyouorder_image_info)).setGravity(Gravity.CENTER_VERTICAL);
    }

  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    switch (v.getId()){
      case R.id.thankyouorder_button:
        intent = new Intent(this, WaitEligibilityResponseActivity.class);
        break;
    }
    if(intent != null){
      this.startActivity(intent);
      // This screen is finished on leaving, so it cannot be reached again with Back.
      this.finish();
    }
  }

  /**
   * Overridden without calling super, so the system Back does nothing; the button is the only way
   * forward.
   */
  @Override
  public void onBackPressed(){
    // Back navigation is disabled on this screen
  }
}
