/*
 * Record holding a userCaseCode string, createdAt and cguValidDate timestamps, a Wi-Fi signal
 * level and a sent flag, alongside a set of string code constants and a signal threshold.
 * Instances are copied across an Android Parcel. writeToParcelRegen writes the fields in a fixed
 * order, turning date-times into formatted strings and putting a 1 or 0 marker before each
 * nullable value. readFromParcel must read them back in exactly that order. The parcelableParents
 * list is filled by the nested writeToParcel overload for the length of one write.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EligibilityResult implements Serializable, Parcelable {
  public static final int ELIGIBILITY_WIFI_LEVEL_THRESHOLD = 4;

  public static final String ELIGIBILITY_RESULT_OK_AND_ACCEPTED = "ATOME05";
  public static final String ELIGIBILITY_NO_ELIGIBILITY_ACCOUNT_CREATION = "ATOME06";
  public static final String ELIGIBILITY_NO_ELIGIBILITY_CGU_ACCEPTED = "ATOME07";
  public static final String ELIGIBILITY_RESULT_OK_AND_REFUSED = "ATOME04";
  public static final String ELIGIBILITY_RESULT_NOK = "ATOME02";
  public static final String ELIGIBILITY_RESULT_ENERGY_MANAGER = "ATOME03";

  public static final String ELIGIBILITY_CANCELED = "ATOME01";
  public static final String ELIGIBILITY_WIFI_CONNEXION_FAILED = "ATOME08";
  public static final String ELIGIBILITY_WIFI_CONNEXION_SUCCEEDED = "ATOME09";

  private int id;
  private DateTime createdAt;
  private String userCaseCode;
  private DateTime cguValidDate;
  /**
   * -1 marks a level that was never set; the setter cannot produce it, so only this default or a
   * parcel read yields -1.
   */
  private int wifiSignalForce = -1;
  private Boolean sent;

  /**
   * A new record starts with cguValidDate set to the current time and createdAt left null.
   */
  public EligibilityResult() {
    this.setCguValidDate(new DateTime());
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public DateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(DateTime createdAt) {
    this.createdAt = createdAt;
  }

  public String getUserCaseCode() {
    return userCaseCode;
  }

  public void setUserCaseCode(String userCaseCode) {
    this.userCaseCode = userCaseCode;
  }

  public int getWifiSignalForce() {
    return wifiSignalForce;
  }

  public void setWifiSignalForce(int wifiSignalForce) {
    // Negative inputs are clamped, so setWifiSignalForce(-3) stores 0, while values from 0 upward
    // are kept as given.
    if (wifiSignalForce < 0) {
      wifiSignalForce = 0;
    }
    this.wifiSignalForce = wifiSignalForce;
  }

  public DateTime getCguValidDate() {
    return cguValidDate;
  }

  public void setCguValidDate(DateTime cguValidDate) {
    this.cguValidDate = cguValidDate;
  }

  /**
   * Boxed, so null stays distinct from false across a parcel round trip.
   */
  public Boolean isSent() {
    return sent;
  }

  public void setSent(Boolean sent) {
    this.sent = sent;
  }

  public void writeToParcelRegen(Parcel dest, int flags) {
    if (parcelableParents == null) {
      parcelableParents = new ArrayList<Parcelable>();
    }
    if (!parcelableParents.contains(this)) {
      parcelableParents.add(this);
    }
    dest.writeInt(this.getId());
    if (this.getCreatedAt() != null) {
      dest.writeInt(1);
      // The pattern has no milliseconds field, so the string carries second precision plus a
      // numeric offset.
      final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      dest.writeString(this.getCreatedAt().toString(dtf));
    } else {
      dest.writeInt(0);
    }
    if (this.getUserCaseCode() != null) {
      dest.writeInt(1);
      dest.writeString(this.getUserCaseCode());
    } else {
      dest.writeInt(0);
    }
    if (this.getCguValidDate() != null) {
      dest.writeInt(1);
      final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      dest.writeString(this.getCguValidDate().toString(dtf));
    } else {
      dest.writeInt(0);
    }
    dest.writeInt(this.getWifiSignalForce());
    // Two ints encode the three states: null writes 0, true writes 1 then 1, and false writes 1
    // then 0.
    if (this.isSent() != null) {
      dest.writeInt(1);
      if (this.isSent()) {
        dest.writeInt(1);
      } else {
        dest.writeInt(0);
      }
    } else {
      dest.writeInt(0);
    }
  }

  public void readFromParcel(Parcel in) {
    this.setId(in.readInt());
    if (in.readInt() == 1) {
      final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      this.setCreatedAt(DateTime.parse(in.readString()));
    }
    if (in.readInt() == 1) {
      this.setUserCaseCode(in.readString());
    }
    // The Parcel constructor does not run the no-arg constructor, so a 0 marker here leaves
    // cguValidDate null rather than set to the current time.
    if (in.readInt() == 1) {
      final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      this.setCguValidDate(DateTime.parse(in.readString()));
    }
    // The raw value is assigned so that an unset -1 written above reads back as -1.
    this.wifiSignalForce = in.readInt();
    // A 0 marker leaves sent null; otherwise the next int decides between true and false.
    if (in.readInt() == 1) {
      this.setSent(in.readInt() == 1);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<EligibilityResult> CREATOR = new Parcelable.Creator<EligibilityResult>() {
    @Override
    public EligibilityResult createFromParcel(Parcel in) {
      return new EligibilityResult(in);
    }

    @Override
    public EligibilityResult[] newArray(int size) {
      return new EligibilityResult[size];
    }
  };

  public EligibilityResult(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    writeToParcelRegen(dest, flags);
  }

  protected List<Parcelable> parcelableParents;

  /**
   * Copies parents, lets writeParcelable call back into writeToParcel with that list in place,
   * then clears it so the next top-level write starts empty; synchronized on this instance.
   */
  public synchronized void writeToParcel(List<Parcelable> parents, Parcel target, int flags) {
    parcelableParents = new ArrayList<Parcelable>(parents);
    target.writeParcelable(this, flags);
    parcelableParents = null;
  }
}
