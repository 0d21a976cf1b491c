/*
 * Holds the status code and detected flag from a web service response, with toString for logging;
 * unset fields are 0 and false.
 */
package com.selvelor.esoftlink.android.data.meter_detection;

/**
 * Class used to map web service response (Meter detection result)
 */
public class MeterDetectionResult {

  public int statusCode;
  public boolean detected;

  @Override
  public String toString() {
    return "MeterDetectionResult{" +
      "statusCode=" + statusCode +
      ", detected=" + detected +
      '}';
  }
}
