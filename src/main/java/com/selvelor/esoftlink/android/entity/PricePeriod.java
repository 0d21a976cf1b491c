/*
 * A priced time span with start and end, eight boolean contact flags, a Pricing and a DayProfile,
 * parcelled in a fixed order that readFromParcel must mirror. Dates travel as ISO-8601 strings
 * behind a 1 or 0 presence int, and each contact flag as its own 1 or 0 int. Pricing and
 * DayProfile travel as nested parcelables written through their parents overload.
 * parcelableParents carries the chain of objects being written, so a child already on it is
 * written as null, which stops a loop between objects that point back at each other.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class PricePeriod implements Serializable, Parcelable {
    private int id;
    private DateTime start;
    private DateTime end;
    /**
     * Eight independent flags; this class enforces no ordering or exclusion between them, and each
     * takes exactly one int in the parcel.
     */
    private boolean contact1;
    private boolean contact2;
    private boolean contact3;
    private boolean contact4;
    private boolean contact5;
    private boolean contact6;
    private boolean contact7;
    private boolean contact8;
    private Pricing pricing;
    private DayProfile dayProfile;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isContact1() {
        return contact1;
    }

    public void setContact1(boolean contact1) {
        this.contact1 = contact1;
    }

    public boolean isContact2() {
        return contact2;
    }

    public void setContact2(boolean contact2) {
        this.contact2 = contact2;
    }

    public boolean isContact3() {
        return contact3;
    }

    public void setContact3(boolean contact3) {
        this.contact3 = contact3;
    }

    public boolean isContact4() {
        return contact4;
    }

    public void setContact4(boolean contact4) {
        this.contact4 = contact4;
    }

    public boolean isContact5() {
        return contact5;
    }

    public void setContact5(boolean contact5) {
        this.contact5 = contact5;
    }

    public boolean isContact6() {
        return contact6;
    }

    public void setContact6(boolean contact6) {
        this.contact6 = contact6;
    }

    public boolean isContact7() {
        return contact7;
    }

    public void setContact7(boolean contact7) {
        this.contact7 = contact7;
    }

    public boolean isContact8() {
        return contact8;
    }

    public void setContact8(boolean contact8) {
        this.contact8 = contact8;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public DayProfile getDayProfile() {
        return dayProfile;
    }

    public void setDayProfile(DayProfile dayProfile) {
        this.dayProfile = dayProfile;
    }

    public PricePeriod(){
    }

    public PricePeriod(Parcel in) {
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
        // Created lazily when writeToParcel is called directly, so the contains checks on Pricing
        // and DayProfile never meet a null list.
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        // Adds this object to the path so a child that refers back to it is not written again.
        if (!parcelableParents.contains(this)) {
            parcelableParents.add(this);
        }
        // The id is a primitive int, so it is written with no presence marker, unlike start and
        // end.
        dest.writeInt(this.getId());

        // Writes 1 and then the ISO string when start is set, or a lone 0 otherwise. The reader
        // checks that int before reading a string.
        if (this.getStart() != null) {
            dest.writeInt(1);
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

        // Each flag becomes one int, 1 for true and 0 for false, written from contact1 to
        // contact8. For example, with only contact3 set the parcel gets 0,0,1,0,0,0,0,0.
        if (this.isContact1()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact2()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact3()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact4()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact5()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact6()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact7()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        if (this.isContact8()) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        // A null Pricing, or one already in parcelableParents, becomes a null parcelable.
        // Otherwise the current path is handed down through Pricing's parents overload.
        if (this.getPricing() != null && (!parcelableParents.contains(this.getPricing()))) {
            this.getPricing().writeToParcel(parcelableParents, dest, flag);
        } else {
            dest.writeParcelable(null, flag);
        }

        // Written after Pricing, so the reader must take Pricing first. A DayProfile that is
        // already on the path comes back null on read.
        if (this.getDayProfile() != null && (!parcelableParents.contains(this.getDayProfile()))) {
            this.getDayProfile().writeToParcel(parcelableParents, dest, flag);
        } else {
            dest.writeParcelable(null, flag);
        }
    }

    public void readFromParcel(Parcel in) {
        // Reads in exactly the order writeToParcelRegen wrote. A start or end whose presence int
        // is 0 is left unset.
        this.setId(in.readInt());

        if (in.readInt() == 1) {
            this.setStart(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
        }

        if (in.readInt() == 1) {
            this.setEnd(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
        }

        // Compared with == 1, so only the value written for true sets a flag; any other int reads
        // as false.
        this.setContact1(in.readInt() == 1);
        this.setContact2(in.readInt() == 1);
        this.setContact3(in.readInt() == 1);
        this.setContact4(in.readInt() == 1);
        this.setContact5(in.readInt() == 1);
        this.setContact6(in.readInt() == 1);
        this.setContact7(in.readInt() == 1);
        this.setContact8(in.readInt() == 1);

        // readParcelable uses the class name written by writeParcelable to find the creator, and
        // returns null for a null entry.
        this.setPricing(in.<Pricing>readParcelable(Pricing.class.getClassLoader()));

        this.setDayProfile(in.<DayProfile>readParcelable(DayProfile.class.getClassLoader()));
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PricePeriod> CREATOR = new Parcelable.Creator<PricePeriod>() {
        public PricePeriod createFromParcel(Parcel in) {
            return new PricePeriod(in);
        }

        public PricePeriod[] newArray(int size) {
            return new PricePeriod[size];
        }
    };

    /**
     * Copies the caller's path into parcelableParents, writes this object through writeParcelable
     * so writeToParcelRegen sees that path, then clears the list. The method is synchronized
     * because the list is instance state for the whole call.
     */
    public synchronized void writeToParcel(List<Parcelable> parents, Parcel dest, int flag) {
        parcelableParents = new ArrayList<Parcelable>(parents);

        dest.writeParcelable(this, flag);

        parcelableParents = null;
    }

    /**
     * Prints parcelableParents as well, which is null before any write and after a
     * parents-overload write finishes. Pricing and dayProfile appear through their own toString.
     */
    @Override
    public String toString() {
        return "PricePeriod{" +
                "parcelableParents=" + parcelableParents +
                ", id=" + id +
                ", start=" + start +
                ", end=" + end +
                ", contact1=" + contact1 +
                ", contact2=" + contact2 +
                ", contact3=" + contact3 +
                ", contact4=" + contact4 +
                ", contact5=" + contact5 +
                ", contact6=" + contact6 +
                ", contact7=" + contact7 +
                ", contact8=" + contact8 +
                ", pricing=" + pricing +
                ", dayProfile=" + dayProfile +
                '}';
    }
}
