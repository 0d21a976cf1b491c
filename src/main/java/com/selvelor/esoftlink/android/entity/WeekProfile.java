/*
 * Holds a named weekly schedule: one DayProfile for each weekday from Monday to Sunday, plus a
 * list of Period entries. It moves between Android components as a Parcelable. writeToParcelRegen
 * writes the fields in a fixed order, and readFromParcel reads them in that same order, so the two
 * must change together. The parcelableParents list tracks objects already being written. A child
 * already on that list is written as a null parcelable instead of being written again, so nested
 * or cyclic object graphs do not recurse without end.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeekProfile implements Serializable, Parcelable {

    private int          id;
    private String        name;
    private DayProfile monday;
    private DayProfile tuesday;
    private DayProfile wednesday;
    private DayProfile thursday;
    private DayProfile friday;
    private DayProfile saturday;
    private DayProfile sunday;
    /**
     * A null list and an empty list stay distinct in the parcel: null is written as a count of -1,
     * and an empty list as a count of 0.
     */
    private ArrayList<Period>       periods;

    public WeekProfile() {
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

    public DayProfile getMonday() {
        return monday;
    }

    public void setMonday(DayProfile monday) {
        this.monday = monday;
    }

    public DayProfile getTuesday() {
        return tuesday;
    }

    public void setTuesday(DayProfile tuesday) {
        this.tuesday = tuesday;
    }

    public DayProfile getWednesday() {
        return wednesday;
    }

    public void setWednesday(DayProfile wednesday) {
        this.wednesday = wednesday;
    }

    public DayProfile getThursday() {
        return thursday;
    }

    public void setThursday(DayProfile thursday) {
        this.thursday = thursday;
    }

    public DayProfile getFriday() {
        return friday;
    }

    public void setFriday(DayProfile friday) {
        this.friday = friday;
    }

    public DayProfile getSaturday() {
        return saturday;
    }

    public void setSaturday(DayProfile saturday) {
        this.saturday = saturday;
    }

    public DayProfile getSunday() {
        return sunday;
    }

    public void setSunday(DayProfile sunday) {
        this.sunday = sunday;
    }

    public ArrayList<Period> getPeriods() {
        return periods;
    }

    public void setPeriods(ArrayList<Period> periods) {
        this.periods = periods;
    }

//    <editor-fold defaultstate="collapsed" desc="Implement Parcelable Regen">
    protected List<Parcelable> parcelableParents;

    /**
     * Writes the id, then a 1/0 presence flag and the name, then the seven days from Monday to
     * Sunday, then the period count and the periods. Adds this object to parcelableParents first,
     * creating the list on a top-level write, so that any child handed the list sees this object
     * as already written.
     */
    public void writeToParcelRegen(Parcel dest, int flags) {
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<>();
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
        // A day that is null or already on the parent list becomes a null parcelable. Otherwise
        // the day writes itself with the current parent list. Either way each day fills exactly
        // one slot, which keeps readFromParcel aligned.
        if ((this.getMonday() != null)
                && !parcelableParents.contains(this.getMonday())) {
            this.getMonday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getTuesday() != null)
                && !parcelableParents.contains(this.getTuesday())) {
            this.getTuesday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getWednesday() != null)
                && !parcelableParents.contains(this.getWednesday())) {
            this.getWednesday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getThursday() != null)
                && !parcelableParents.contains(this.getThursday())) {
            this.getThursday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getFriday() != null)
                && !parcelableParents.contains(this.getFriday())) {
            this.getFriday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getSaturday() != null)
                && !parcelableParents.contains(this.getSaturday())) {
            this.getSaturday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if ((this.getSunday() != null)
                && !parcelableParents.contains(this.getSunday())) {
            this.getSunday().writeToParcel(parcelableParents, dest, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        //Write list for objects
        if (this.getPeriods() != null) {
            // Example: two periods write the count 2, then two parcelables. A period already on
            // the parent list still fills its slot, as null, so the count read back matches.
            dest.writeInt(this.getPeriods().size());
            for (Period e : this.getPeriods()) {
                if (!parcelableParents.contains(e)) {
                    e.writeToParcel(parcelableParents, dest, flags);
                } else {
                    dest.writeParcelable(null, flags);
                }
            }
        } else {
            //we write -1 when list is null to make the differents between null list and empty list
            dest.writeInt(-1);
        }
    }

    /**
     * Must read in exactly the write order. When the name flag is not 1, the name is left
     * untouched, so it stays null on a fresh object. Any day slot may come back null.
     */
    public void readFromParcel(Parcel source) {
        this.setId(source.readInt());
        if (source.readInt() == 1) {
            this.setName(source.readString());
        }
        this.setMonday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setTuesday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setWednesday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setThursday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setFriday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setSaturday((DayProfile) source.readParcelable(DayProfile.class
                .getClassLoader()));
        this.setSunday((DayProfile) source.readParcelable(DayProfile.class
                                                                  .getClassLoader()));
        int sizePeriods = source.readInt();
        // A count of -1 leaves periods null, and 0 gives an empty list. A count of n reads n
        // parcelables, any of which may be null.
        if (sizePeriods > -1) {
            ArrayList<Period> list_periods = new ArrayList<>();
            for (int i = 0; i < sizePeriods; i++) {
                list_periods.add((Period) source.readParcelable(Period.class
                                                                             .getClassLoader()));
            }
            this.setPeriods(list_periods);
        }
    }

    /**
     * CREATOR uses this constructor to rebuild an instance from a parcel.
     */
    public WeekProfile(Parcel source){
        this.readFromParcel(source);
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        this.writeToParcelRegen(dest, flags);
    }

    /**
     * Used when this object is a child of another object being written. It copies the caller's
     * parent list into the field. Parcel.writeParcelable then writes the class name and calls
     * writeToParcel(Parcel, int), which reaches writeToParcelRegen with that list in place. The
     * field is set back to null afterwards. The method is synchronized because the field is shared
     * state for the length of one write.
     */
    public synchronized void writeToParcel(List<Parcelable> parcelableParents, Parcel out, int flags) {
        this.parcelableParents = new ArrayList<>(parcelableParents);
        out.writeParcelable(this, flags);
        this.parcelableParents = null;
    }

    /**
     * Parcel.readParcelable looks up this field to recreate a WeekProfile through the Parcel
     * constructor.
     */
    public static final Creator<WeekProfile> CREATOR = new Creator<WeekProfile>() {
        public WeekProfile createFromParcel(Parcel source) {
            return new WeekProfile(source);
        }

        public WeekProfile[] newArray(int size) {
            return new WeekProfile[size];
        }
    };
//    </editor-fold>

}
