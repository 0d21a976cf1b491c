/*
 * Carries five numbered sets of on and off time bounds plus a deviceToRecognize value, all filled
 * from a web service response, with toString for logging.
 */
package com.selvelor.esoftlink.android.data.meter_detection;

/**
 * Class used to map web service response (Meter detection offsets)
 */
public class MeterDetectionOffsets {

  /**
   * Boxed Long so each bound can stay null when the response leaves it out; toString then prints
   * null instead of failing.
   */
  public Long timeOnStart1;
  public Long timeOnEnd1;
  public Long timeOffStart1;
  public Long timeOffEnd1;
  public Long timeOnStart2;
  public Long timeOnEnd2;
  public Long timeOffStart2;
  public Long timeOffEnd2;
  public Long timeOnStart3;
  public Long timeOnEnd3;
  public Long timeOffStart3;
  public Long timeOffEnd3;
  public Long timeOnStart4;
  public Long timeOnEnd4;
  public Long timeOffStart4;
  public Long timeOffEnd4;
  public Long timeOnStart5;
  public Long timeOnEnd5;
  public Long timeOffStart5;
  public Long timeOffEnd5;
  /**
   * Primitive int, so it is 0 when not set, unlike the nullable time bounds.
   */
  public int deviceToRecognize;

  @Override
  public String toString() {
    // Prints deviceToRecognize first, then the bounds for sets 1 to 5 in order, each as on start,
    // on end, off start, off end.
    return "MeterDetectionOffsets{" +
      "deviceToRecognize=" + deviceToRecognize +
      ", timeOnStart1=" + timeOnStart1 +
      ", timeOnEnd1=" + timeOnEnd1 +
      ", timeOffStart1=" + timeOffStart1 +
      ", timeOffEnd1=" + timeOffEnd1 +
      ", timeOnStart2=" + timeOnStart2 +
      ", timeOnEnd2=" + timeOnEnd2 +
      ", timeOffStart2=" + timeOffStart2 +
      ", timeOffEnd2=" + timeOffEnd2 +
      ", timeOnStart3=" + timeOnStart3 +
      ", timeOnEnd3=" + timeOnEnd3 +
      ", timeOffStart3=" + timeOffStart3 +
      ", timeOffEnd3=" + timeOffEnd3 +
      ", timeOnStart4=" + timeOnStart4 +
      ", timeOnEnd4=" + timeOnEnd4 +
      ", timeOffStart4=" + timeOffStart4 +
      ", timeOffEnd4=" + timeOffEnd4 +
      ", timeOnStart5=" + timeOnStart5 +
      ", timeOnEnd5=" + timeOnEnd5 +
      ", timeOffStart5=" + timeOffStart5 +
      ", timeOffEnd5=" + timeOffEnd5 +
      '}';
  }
}
