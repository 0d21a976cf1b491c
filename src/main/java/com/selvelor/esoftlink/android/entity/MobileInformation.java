/*
 * Gathers app and device details into a JSON object. The fields start from a fixed version string,
 * the platform name and the running device's Build values. itemToJSOn copies them under fixed
 * keys, taking the mobile id key from NotificationsWebServiceClientAdapterBase.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Build;
import android.util.Log;

import com.selvelor.esoftlink.android.data.base.NotificationsWebServiceClientAdapterBase;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileInformation {

  private final String TAG = "MobileInformation";

  public static final String JSON_MOBILE_INFORMATION = "mobileInformation";
  private final String JSON_VERSION = "version";
  private final String JSON_PHONE_OS = "phoneOS";
  private final String JSON_PHONE_OS_VERSION = "phoneOSVersion";
  private final String JSON_PHONE_BRAND = "phoneBrand";
  private final String JSON_PHONE_MODEL = "phoneModel";

  private String version = "1.25.2-RC1";
  private String phoneOS = "Android";
  private String phoneOSVersion = Build.VERSION.RELEASE;
  private String phoneBrand = Build.BRAND;
  private String phoneModel =  Build.MODEL;
  /**
   * Starts null and is filled only through setMobileId.
   */
  private String mobileId = null;


  public String getMobileId() {
    return mobileId;
  }

  public void setMobileId(String mobileId) {
    this.mobileId = mobileId;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getPhoneOS() {
    return phoneOS;
  }

  public void setPhoneOS(String phoneOS) {
    this.phoneOS = phoneOS;
  }

  public String getPhoneOSVersion() {
    return phoneOSVersion;
  }

  public void setPhoneOSVersion(String phoneOSVersion) {
    this.phoneOSVersion = phoneOSVersion;
  }

  public String getPhoneBrand() {
    return phoneBrand;
  }

  public void setPhoneBrand(String phoneBrand) {
    this.phoneBrand = phoneBrand;
  }

  public String getPhoneModel() {
    return phoneModel;
  }

  public void setPhoneModel(String phoneModel) {
    this.phoneModel = phoneModel;
  }

  public JSONObject itemToJSOn() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(JSON_VERSION, this.getVersion());
      jsonObject.put(JSON_PHONE_BRAND, this.getPhoneBrand());
      jsonObject.put(JSON_PHONE_OS, this.getPhoneOS());
      jsonObject.put(JSON_PHONE_OS_VERSION, this.getPhoneOSVersion());
      jsonObject.put(JSON_PHONE_MODEL, this.getPhoneModel());
      // org.json removes a key whose value is null, so until setMobileId is called the mobile id
      // is left out of the result.
      jsonObject.put(NotificationsWebServiceClientAdapterBase.JSON_MOBILE_ID, this.getMobileId());

    } catch (JSONException ex) {
      Log.e(TAG, ex.getMessage());
    }

    return  jsonObject;
  }
}
