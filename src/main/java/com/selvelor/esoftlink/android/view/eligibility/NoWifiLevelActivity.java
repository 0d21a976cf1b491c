package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.WorkInfo;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityWorkerFactory;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.harmony.util.ImageUtils;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

/**
 * Activity to handle the eligibility issues on the level/strength of the Internet network
 * It displays a different message according to the error type (constants in WifiStatus)
 * If possible, the application refresh the access to Internet in order to send the picture of the linky (ApplicationUtils)
 */
public class NoWifiLevelActivity extends AppCompatActivity implements View.OnClickListener, ApplicationUtils.CheckPhoneInternetAccessibilityListener{

  //--------------------------------------------------------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------------------------------------------------------
  private String wrongNetworkCase;
  /**
   * Network name chosen for the Linky, shown in the wrong-network message next to the network
   * actually in use.
   */
  private String selectedWifiSSID;
  /** Handle the way to display the message */
  private EligibilityUtils.WifiStatus errorCase = EligibilityUtils.WifiStatus.NO_ERROR;

  /**
   * Counts upload attempts started by hasInternetAccess; it is not saved, so it starts again at
   * zero with each new instance.
   */
  private int retryCount = 0;
  private static final int MAX_RETRY_FOR_PICTURE_SENDING = 5;

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_nowifilevel);

    // Retrieve the error case
    this.errorCase = (EligibilityUtils.WifiStatus) this.getIntent().getSerializableExtra("EXTRA_WIFI_LEVEL_ERROR_CASE");
    // A missing or unreadable extra falls back to UNKNOWN, which initView shows with the default
    // message.
    if(this.errorCase == null){
      this.errorCase = EligibilityUtils.WifiStatus.UNKNOWN;
    }

    // Retrieve the selected wifi SSID in order to update the view
    this.selectedWifiSSID = PreferencesUtils.getInstance().getEligibilityWifiSSID(this.getApplicationContext());

    // Retrieve the wrong network case if provided
    if(this.errorCase == EligibilityUtils.WifiStatus.ERROR_WIFI_WRONG_NETWORK){
      // Only read for the wrong-network case, since only that message formats it.
      this.wrongNetworkCase = this.getIntent().getStringExtra("EXTRA_WIFI_ACTIVE_NETWORK");
    }
    // The view must be built after errorCase and both network names are set, because initView
    // reads them.
    this.initView();
    EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP08_1);
    // Recording ATOME02 happens every time this screen is created, including after recreation.
    this.sendEligibilityStatus();
    // Checks the connection; if it is available, the callback retries the pending Linky photo
    // upload.
    ApplicationUtils.phoneHasInternetAccess(this);

    // Observes all work under the unique photo-sending name and reacts to every SUCCEEDED or
    // FAILED entry in the list on each change.
    EslWorkManager.getInstance().getWorkManager().getWorkInfosForUniqueWorkLiveData(EslWorkManager.WORK_TYPE.ELIGIBILITY_SEND_PHOTO.name())
        .observe(this, workInfoList -> {
          // When the sending work is succeeded, we can update the view to indicate the success
          for(WorkInfo info : workInfoList){
            if(info.getState() == WorkInfo.State.SUCCEEDED){
              NoWifiLevelActivity.this.onPictureSent(true);
            }
            else if(info.getState() == WorkInfo.State.FAILED){
              NoWifiLevelActivity.this.onPictureSent(false);
            }
          }
        });
  }

  /**
   * Go back to the previous screen
   */
  @Override
  public void onBackPressed(){
    // Both Retry and the back arrow lead here, so retrying means restarting from the Wi-Fi test
    // screen.
    Intent intent = new Intent(this, TestWifiActivity.class);
    this.startActivity(intent);
    this.finish();
  }

  /**
   * Initialize the view
   */
  private void initView(){
    TextView textMessage = this.findViewById(R.id.nowifilevel_message);
    Button retryButton = this.findViewById(R.id.nowifilevel_retry);
    TextView whyButton = this.findViewById(R.id.nowifilevel_why);
    retryButton.setOnClickListener(this);
    whyButton.setOnClickListener(this);
    this.findViewById(R.id.nowifilevelarrow_left).setOnClickListener(this);

    switch (this.errorCase){
      case ERROR_WIFI_DISABLED:
        textMessage.setText(R.string.nowifilevel_message_wifi_disabled);
        // INVISIBLE rather than GONE keeps the layout space of the "why" link while hiding it.
        whyButton.setVisibility(View.INVISIBLE);
        break;
      case ERROR_WIFI_NO_NETWORK:
        textMessage.setText(R.string.nowifilevel_message_wifi_no_network);
        break;
      case ERROR_WIFI_WRONG_NETWORK:
        String bodyTemplate = this.getString(R.string.nowifilevel_message_wifi_wrong_network);
        // A missing network name is shown as the literal placeholder string instead of "null".
        String messageSite = this.wrongNetworkCase != null ? this.wrongNetworkCase : "Inconu";
        String linkySite = this.selectedWifiSSID != null ? this.selectedWifiSSID : "Inconu";
        // The template takes the active network first and the Linky's network second.
        String message = String.format(bodyTemplate, messageSite, linkySite);
        textMessage.setText(message);
        break;
      default:
        textMessage.setText(R.string.nowifilevel_message_default);
        break;
    }
  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    switch (v.getId()){
      case R.id.nowifilevel_retry:
        this.onBackPressed();
        break;
      case R.id.nowifilevel_why:
        intent = new Intent(this, WhyNoWifiLevelActivity.class);
        break;
      case R.id.nowifilevelarrow_left:
        this.onBackPressed();
        break;
    }

    if(intent != null){
      this.startActivity(intent);
    }
  }

  @Override
  public void hasInternetAccess() {
    // When the phone has access to the Internet we can try again to send the pending photo (if it exists)
    if(PreferencesUtils.getInstance().getEligibilityPathOfPicture(this.getApplicationContext()) != null) {
      // Count this sending attempt
      this.retryCount++;

      // The existing work is cancelled before a new one is added so only one photo upload is
      // queued at a time.
      EslWorkManager.getInstance().cancelPendingWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_SEND_PHOTO);

      // Then, reset the existing work and create a new one to try again to upload the photo
      EslWorkManager.getInstance().addUniqueWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_SEND_PHOTO, EligibilityWorkerFactory.createEligibilityLinkyPictureWorker());
    }
  }

  @Override
  public void hasNoInternetAccess() {
    // Nothing to do here...
  }

  //--------------------------------------------------------------------------------
  // Technical methods
  //--------------------------------------------------------------------------------

  /**
   * Method to update the Eligibility result to indicate what happened
   */
  protected void sendEligibilityStatus() {
    EligibilityResult result = PreferencesUtils.getInstance().getCacheEligibilityResult();
    // ATOME02 marks the network-level failure case in the cached result before it is sent.
    result.setUserCaseCode("ATOME02");
    PreferencesUtils.getInstance().setCacheEligibilityResult(result);
    EligibilityUtils.sendEligibilityResult();
  }

  /**
   * Method to be called when the picture sending work has succeeded or failed
   * @param success A boolean indicating the success of the worker
   */
  private void onPictureSent(boolean success){
    if(success){
      // Just delete the cached picture
      PreferencesUtils.getInstance().setEligibilityPathOfPicture(this.getApplicationContext(), null);
      // The stored path is cleared before the files are deleted so a later retry does not point to
      // a removed picture.
      ImageUtils.deleteLinkyPictureFiles(this);
    }
    else{
      // Retries while fewer than five attempts have been made; the toast is shown on every
      // failure, retried or not.
      if(this.retryCount < MAX_RETRY_FOR_PICTURE_SENDING){
        this.hasInternetAccess();
      }
      Toast.makeText(this, "Upload failed", Toast.LENGTH_LONG).show();
    }
  }
}
