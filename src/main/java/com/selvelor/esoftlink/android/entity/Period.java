/*
 * A named time span with start and end DateTimes and an optional WeekProfile, which it can write
 * to and read from an Android Parcel. Nullable values are written behind a 1 or 0 presence int,
 * dates as ISO-8601 strings, and the WeekProfile as a nested parcelable. readFromParcel must
 * consume these in the same order. parcelableParents tracks the objects on the current write path,
 * so a WeekProfile already on it is written as null instead of a second time.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Period implements Serializable, Parcelable {
    private int id;
    private String name;
    private DateTime start;
    private DateTime end;
    private WeekProfile weekProfile;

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

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public WeekProfile getWeekProfile() {
        return weekProfile;
    }

    public void setWeekProfile(WeekProfile weekProfile) {
        this.weekProfile = weekProfile;
    }

    public Period(){
    }

    public Period(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        writeToParcelRegen(dest, flag);
    }

    protected List<Parcelable> parcelableParents;

    /**
     * Writes the properties to the parcel.
     * @param dest The destination parcel.
     * @param flag Flags.
     */
    public void writeToParcelRegen(Parcel dest, int flag) {
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        if (!parcelableParents.contains(this)) {
            parcelableParents.add(this);
        }
        // The id is a primitive int, so it needs no presence marker, unlike the fields below.
        dest.writeInt(this.getId());

        // Each nullable field is preceded by 1 when present or 0 when absent. A null name writes
        // only the 0, and readFromParcel then reads no string and leaves name unset.
        if (this.getName() != null) {
            dest.writeInt(1);
            dest.writeString(this.getName());
        } else {
            dest.writeInt(0);
        }

        if (this.getStart() != null) {
            dest.writeInt(1);
            // Printed with ISODateTimeFormat.dateTime(), which keeps milliseconds and the zone
            // offset. The reader parses with withOffsetParsed, so an offset of +02:00 comes back
            // as +02:00 rather than being moved to the default zone.
            dest.writeString(ISODateTimeFormat.dateTime().print(this.getStart()));
        } else {
            dest.writeInt(0);
        }

        if (this.getEnd() != null) {
            dest.writeInt(1);
            dest.writeString(ISODateTimeFormat.dateTime().print(this.getEnd()));
        } else {
            dest.writeInt(0);
        }

        // A null WeekProfile, or one already in parcelableParents, is written as a null
        // parcelable, which stops a loop through objects that refer back to each other. Otherwise
        // it is written through its parents overload with the current list.
        if (this.getWeekProfile() != null && (!parcelableParents.contains(this.getWeekProfile()))) {
            this.getWeekProfile().writeToParcel(parcelableParents, dest, flag);
        } else {
            dest.writeParcelable(null, flag);
        }
    }

    public void readFromParcel(Parcel in) {

        this.setId(in.readInt());

        if (in.readInt() == 1) {
            this.setName(in.readString());
        }

        if (in.readInt() == 1) {
            // Runs only when the presence int was 1, so the string read here is always the one the
            // writer emitted.
            this.setStart(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
        }

        if (in.readInt() == 1) {
            this.setEnd(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
        }

        // readParcelable returns null for the null entry written above, so a skipped profile is
        // restored as null.
        this.setWeekProfile(in.<WeekProfile>readParcelable(WeekProfile.class.getClassLoader()));
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Period> CREATOR = new Parcelable.Creator<Period>() {
        public Period createFromParcel(Parcel in) {
            return new Period(in);
        }

        public Period[] newArray(int size) {
            return new Period[size];
        }
    };

    /**
     * Installs a copy of the caller's path, writes this object through writeParcelable (class
     * name, then writeToParcel), and resets the list to null so later plain writes start fresh.
     */
    public synchronized void writeToParcel(List<Parcelable> parents, Parcel dest, int flag) {
        parcelableParents = new ArrayList<Parcelable>(parents);

        dest.writeParcelable(this, flag);

        parcelableParents = null;
    }
}
