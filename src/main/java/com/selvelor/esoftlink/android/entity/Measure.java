/*
 * Holds one measured reading: an id, time and relatedAt timestamps, last, min and max values,
 * subscribed and custom bounds, and a connection flag. It is copied across an Android Parcel.
 * writeToParcelRegen writes the id, then each timestamp as an ISO string behind a 1 or 0 marker,
 * then six doubles and the flag. readFromParcel reads them back in the same order. The
 * parcelableParents list is filled by the nested writeToParcel overload for the length of one
 * write.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Measure implements Serializable, Parcelable {
  /* Class members ============================================================================== */
  private int id; // measure id

  private DateTime time;

  private DateTime relatedAt;

  private double last; // last value

  private double min;

  private double max;

  private double subscribed;

  private double customMin;

  private double customMax;

  private int timeLimitBeforePowerFailure;

  /**
   * Boxed and may stay null; getConnected treats null as false.
   */
  private Boolean isConnected;

  public Measure() {

  }

  /**
   * Returns true only when the flag is set and true, so an unset flag reads as false.
   */
  public boolean getConnected() {
    if (isConnected != null && isConnected) {
      return true;
    } else {
      return false;
    }
  }

  public void setConnected(boolean connected) {
    this.isConnected = connected;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public DateTime getTime() {
    return time;
  }

  public void setTime(DateTime time) {
    this.time = time;
  }

  public DateTime getRelatedAt() {
    return relatedAt;
  }

  public void setRelatedAt(DateTime relatedAt) {
    this.relatedAt = relatedAt;
  }

  public double getLast() {
    return last;
  }

  public void setLast(double last) {
    this.last = last;
  }

  public double getMin() {
    return min;
  }

  public void setMin(double min) {
    this.min = min;
  }

  public double getMax() {
    return max;
  }

  public void setMax(double max) {
    this.max = max;
  }

  public double getCustomMin() {
    return customMin;
  }

  public void setCustomMin(double customMin) {
    this.customMin = customMin;
  }

  public double getCustomMax() {
    return customMax;
  }

  public void setCustomMax(double customMax) {
    this.customMax = customMax;
  }

  public double getSubscribed() {
    return subscribed;
  }

  public void setSubscribed(double subscribed) {
    this.subscribed = subscribed;
  }

  public int getTimeLimitBeforePowerFailure() {
    return timeLimitBeforePowerFailure;
  }

  public void setTimeLimitBeforePowerFailure(int timeLimitBeforePowerFailure) {
    this.timeLimitBeforePowerFailure = timeLimitBeforePowerFailure;
  }

  public void writeToParcelRegen(Parcel dest, int flags) {
    if (parcelableParents == null) {
      parcelableParents = new ArrayList<Parcelable>();
    }
    if (!parcelableParents.contains(this)) {
      parcelableParents.add(this);
    }
    dest.writeInt(this.getId());
    if (this.getTime() != null) {
      dest.writeInt(1);
      // ISODateTimeFormat.dateTime prints milliseconds and the zone offset, so the timestamp keeps
      // millisecond precision.
      dest.writeString(ISODateTimeFormat.dateTime().print(this.getTime()));
    } else {
      dest.writeInt(0);
    }
    if (this.getRelatedAt() != null) {
      dest.writeInt(1);
      dest.writeString(ISODateTimeFormat.dateTime().print(this.getRelatedAt()));
    } else {
      dest.writeInt(0);
    }
    // The six doubles go out in the order last, min, max, customMin, customMax, subscribed;
    // readFromParcel must keep that order, or values land in the wrong fields.
    dest.writeDouble(this.getLast());
    dest.writeDouble(this.getMin());
    dest.writeDouble(this.getMax());
    dest.writeDouble(this.getCustomMin());
    dest.writeDouble(this.getCustomMax());
    dest.writeDouble(this.getSubscribed());
    // An unset flag writes 0, so a null isConnected comes back as false after a round trip.
    dest.writeInt(this.getConnected() ? 1 : 0);
  }

  public void readFromParcel(Parcel in) {
    this.setId(in.readInt());
    if (in.readInt() == 1) {
      // withOffsetParsed keeps the offset found in the string as the DateTime's zone instead of
      // converting to the default zone.
      setTime(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
    }
    if (in.readInt() == 1) {
      setRelatedAt(
          ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
    }
    setLast(in.readDouble());
    setMin(in.readDouble());
    setMax(in.readDouble());
    setCustomMin(in.readDouble());
    setCustomMax(in.readDouble());
    setSubscribed(in.readDouble());
    setConnected(in.readInt() == 1);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Measure> CREATOR = new Parcelable.Creator<Measure>() {
    @Override
    public Measure createFromParcel(Parcel in) {
      return new Measure(in);
    }

    @Override
    public Measure[] newArray(int size) {
      return new Measure[size];
    }
  };

  public Measure(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    writeToParcelRegen(dest, flags);
  }

  protected List<Parcelable> parcelableParents;

  /**
   * Copies parents, lets writeParcelable call back into writeToParcel with that list in place,
   * then clears it; synchronized on this instance.
   */
  public synchronized void writeToParcel(List<Parcelable> parents, Parcel target, int flags) {
    parcelableParents = new ArrayList<Parcelable>(parents);
    target.writeParcelable(this, flags);
    parcelableParents = null;
  }

  @NonNull
  @Override
  public String toString() {
    // Prints the raw Boolean, so an unset flag shows here as null even though getConnected would
    // report false.
    return getId() + " | " + getLast() + " | " + String.valueOf(isConnected);
  }
}
