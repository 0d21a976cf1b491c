/*
 * Carries the outcome of one measure poll in one of three forms: a measure, an error without a
 * measure, or the offline flag with both fields null.
 */
package com.selvelor.esoftlink.android.data.repository;

import com.selvelor.esoftlink.android.entity.Measure;

/**
 * Result of a power measure request
 */
public class PowerMeasure {

  public Measure measure;
  public String error;
  public boolean isOffline;

  public PowerMeasure(Measure measure, String error) {
    this.measure = measure;
    this.error = error;
    this.isOffline = false;
  }

  public PowerMeasure(boolean offline) {
    this.isOffline = offline;
    this.measure = null;
    this.error = null;
  }

  @Override
  public String toString() {
    return "PowerMeasure{" + "measure=" + measure + ", error='" + error + '\'' + ", isOffline=" + isOffline + '}';
  }
}
