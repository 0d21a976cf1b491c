/*
 * Holds one integer, maxPower, read from a web service response.
 */
package com.selvelor.esoftlink.android.data.max_power;

/**
 * Class use to map web service response
 */
public class MaxPower {

  public int maxPower;
}
