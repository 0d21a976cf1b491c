/*
 * Holds a named special day, given by optional day, month and year numbers, together with the day
 * profile that applies to it, and converts it to and from an Android Parcel. writeToParcelRegen
 * and readFromParcel must agree on field order, and each nullable field is preceded by a 1 or 0
 * marker. The linked DayProfile is written as a nested parcelable through its parent-aware
 * writeToParcel. That call receives this object's parcelableParents list, so a reference back up
 * the chain is cut off.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DaySpecial implements Serializable, Parcelable {

    private int id;
    private String name;
    /**
     * Boxed so that a missing part of the date can be held as null and still be null after a
     * parcel round trip.
     */
    private Integer day;
    private Integer month;
    private Integer year;
    private DayProfile dayProfile;

    public DaySpecial() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public DayProfile getDayProfile() {
        return dayProfile;
    }

    public void setDayProfile(DayProfile dayProfile) {
        this.dayProfile = dayProfile;
    }

    public void writeToParcelRegen(Parcel dest, int flags) {
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        if (!parcelableParents.contains(this)) {
            parcelableParents.add(this);
        }
        dest.writeInt(this.getId());
        if (this.getName() != null) {
            dest.writeInt(1);
            dest.writeString(this.getName());
        } else {
            dest.writeInt(0);
        }
        // A null day writes only 0 and the reader skips the value; a day of 5 writes 1 and then 5.
        if (this.getDay() != null) {
            dest.writeInt(1);
            dest.writeInt(this.getDay());
        } else {
            dest.writeInt(0);
        }
        if (this.getMonth() != null) {
            dest.writeInt(1);
            dest.writeInt(this.getMonth());
        } else {
            dest.writeInt(0);
        }
        if (this.getYear() != null) {
            dest.writeInt(1);
            dest.writeInt(this.getYear());
        } else {
            dest.writeInt(0);
        }
        // A profile that is null or already among the parents is written as a null parcelable,
        // which readFromParcel turns back into a null profile.
        if (this.getDayProfile() != null && !parcelableParents.contains(this.getDayProfile())) {
            this.getDayProfile().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
    }

    public void readFromParcel(Parcel in) {
        this.setId(in.readInt());
        if (in.readInt() == 1 ) {
            this.setName(in.readString());
        }
        if (in.readInt() == 1) {
            this.setDay(in.readInt());
        }
        if (in.readInt() == 1) {
            this.setMonth(in.readInt());
        }
        if (in.readInt() == 1) {
            this.setYear(in.readInt());
        }
        // readParcelable uses DayProfile's class loader to load the class named in the parcel and
        // find its CREATOR.
        this.setDayProfile((DayProfile) in.readParcelable(DayProfile.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DaySpecial> CREATOR = new Creator<DaySpecial>() {
        @Override
        public DaySpecial createFromParcel(Parcel in) {
            return new DaySpecial(in);
        }

        @Override
        public DaySpecial[] newArray(int size) {
            return new DaySpecial[size];
        }
    };

    public DaySpecial(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelRegen(dest, flags);
    }

    protected List<Parcelable> parcelableParents;

    /**
     * Called by a parent that is itself being written. writeToParcelRegen sees the copied list
     * while writeParcelable runs, and resetting the field to null afterwards lets the next
     * top-level write start fresh.
     */
    public synchronized void writeToParcel(List<Parcelable> parents, Parcel target, int flags) {
        parcelableParents = new ArrayList<Parcelable>(parents);
        target.writeParcelable(this, flags);
        parcelableParents = null;
    }

}
