/*
 * Holds a named day profile with a mobile-peak flag and a list of price periods, and converts it
 * to and from an Android Parcel. writeToParcel delegates to writeToParcelRegen, which writes the
 * fields in a fixed order. readFromParcel, reached through CREATOR and the Parcel constructor,
 * must read them back in that same order. The parcelableParents list holds the objects already on
 * the current write path, so a child that points back to one of them is written as null instead of
 * recursing.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DayProfile implements Serializable, Parcelable {

    private int id;
    private String name;
    private boolean isMobilePeak;
    private ArrayList<PricePeriod> pricePeriodes;

    public DayProfile() {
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

    public boolean isIsMobilePeak() {
        return isMobilePeak;
    }

    public void setIsMobilePeak(boolean isMobilePeak) {
        this.isMobilePeak = isMobilePeak;
    }

    public ArrayList<PricePeriod> getPricePeriodes() {
        return pricePeriodes;
    }

    public void setPricePeriodes(ArrayList<PricePeriod> pricePeriodes) {
        this.pricePeriodes = pricePeriodes;
    }

    public void writeToParcelRegen(Parcel dest, int flags) {

        // A top-level write arrives with the list unset and starts it empty; a nested write
        // arrives with a copy of the caller's list.
        if (parcelableParents == null)  {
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
        if (this.isIsMobilePeak()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        // An empty list writes 0 and reads back as an empty list, while a null list writes -1 and
        // stays null on read; with two periods the parcel gets 2 followed by two parcelables.
        if (this.getPricePeriodes() != null) {

            dest.writeInt(this.getPricePeriodes().size());
            for (PricePeriod item : this.getPricePeriodes()) {
                if (!parcelableParents.contains(item)) {
                    item.writeToParcel(parcelableParents, dest, flags);
                } else {
                    // The null marker keeps the entry count intact, so the reader adds a null
                    // entry at this position.
                    dest.writeParcelable(null, flags);
                }
            }
        } else {
            dest.writeInt(- 1 );
        }
    }

    public void readFromParcel(Parcel in) {
        this.setId(in.readInt());
        if (in.readInt() == 1) {
            this.setName(in.readString());
        }
        this.setIsMobilePeak(in.readInt() == 1);
        int pricePeriodesSize = in.readInt();
        if (pricePeriodesSize > -1) {
            ArrayList<PricePeriod> pricePeriodes = new ArrayList<>();

            for (int i = 0; i < pricePeriodesSize; i++) {
                PricePeriod item = in.readParcelable(PricePeriod.class.getClassLoader());
                pricePeriodes.add(item);
            }

            this.setPricePeriodes(pricePeriodes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DayProfile> CREATOR = new Creator<DayProfile>() {
        @Override
        public DayProfile createFromParcel(Parcel in) {
            return new DayProfile(in);
        }

        @Override
        public DayProfile[] newArray(int size) {
            return new DayProfile[size];
        }
    };

    public DayProfile(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelRegen(dest, flags);
    }

    protected List<Parcelable> parcelableParents;

    /**
     * Copies the caller's parents, lets writeParcelable call back into writeToParcel while that
     * list is in place, then clears it; synchronized on this instance so concurrent writes don't
     * share the field.
     */
    public synchronized void writeToParcel(List<Parcelable> parents, Parcel target, int flags) {
        parcelableParents = new ArrayList<Parcelable>(parents);
        target.writeParcelable(this, flags);
        parcelableParents = null;
    }

}
