/*
 * Holds one pricing entry (costs, display fields, validity dates and its price periods) and
 * carries it between Android components in a Parcel; it is also Java-serializable. writeToParcel
 * hands off to writeToParcelRegen, which writes every field in a fixed order with a 0/1 presence
 * flag before each nullable value, then passes each period to that period's list-taking
 * writeToParcel. readFromParcel consumes the same sequence in the same order, so the two methods
 * must always change together. The parcelableParents field carries the chain of objects already
 * being written, so nested writes can stop at cycles.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Pricing implements java.io.Serializable, Parcelable {

    /**
     * Objects already on the current write path, this one included. The list overload of
     * writeToParcel sets it for one nested write and resets it to null afterwards.
     */
    protected List<Parcelable> parcelableParents;
    private int id;
    private String name;
    private Double cost;
    private Double costTTC;
    private Integer index;
    private String color;
    private String code;
    private DateTime startAt;
    private DateTime endAt;
    /**
     * The parcel keeps null and empty apart: a null list writes a count of -1, and an empty list
     * writes 0.
     */
    private ArrayList<PricePeriod> pricePeriods;

    public Pricing() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getCost() {
        return this.cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Double getCostTTC() {
        return this.costTTC;
    }

    public void setCostTTC(Double costTTC) {
        this.costTTC = costTTC;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DateTime getStartAt() {
        return this.startAt;
    }

    public void setStartAt(DateTime startAt) {
        this.startAt = startAt;
    }

    public DateTime getEndAt() {
        return this.endAt;
    }

    public void setEndAt(DateTime endAt) {
        this.endAt = endAt;
    }

    public ArrayList<PricePeriod> getPricePeriods() {
        return this.pricePeriods;
    }

    public void setPricePeriods(ArrayList<PricePeriod> pricePeriods) {
        this.pricePeriods = pricePeriods;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void writeToParcelRegen(Parcel parcel, int flags) {
        // A top-level write starts with no ancestor list, so one is created here. A nested write
        // arrives with the list already copied in by writeToParcel(List, Parcel, int).
        if (null == parcelableParents) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        // Registering this object lets nested periods recognise it as an ancestor. contains relies
        // on equals, which this class inherits from Object, so the match is by identity.
        if (!parcelableParents.contains(this)) parcelableParents.add(this);
        parcel.writeInt(this.getId());
        // Each nullable field is written as a 1 followed by the value, or as a lone 0. For name
        // "A" and cost null, the parcel gets 1, "A", 0, and the reader skips the value read
        // whenever it sees 0.
        if (this.getName() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getName());
        } else {
            parcel.writeInt(0);
        }
        if (this.getCost() != null) {
            parcel.writeInt(1);
            parcel.writeDouble(this.getCost());
        } else {
            parcel.writeInt(0);
        }
        if (this.getCostTTC() != null) {
            parcel.writeInt(1);
            parcel.writeDouble(this.getCostTTC());
        } else {
            parcel.writeInt(0);
        }
        if (this.getIndex() != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.getIndex());
        } else {
            parcel.writeInt(0);
        }
        if (this.getColor() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getColor());
        } else {
            parcel.writeInt(0);
        }
        if (this.getCode() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getCode());
        } else {
            parcel.writeInt(0);
        }
        // Joda DateTime values go through Java serialization, which matches the readSerializable
        // cast in readFromParcel.
        if (this.getStartAt() != null) {
            parcel.writeInt(1);
            parcel.writeSerializable(this.getStartAt());
        } else {
            parcel.writeInt(0);
        }
        if (this.getEndAt() != null) {
            parcel.writeInt(1);
            parcel.writeSerializable(this.getEndAt());
        } else {
            parcel.writeInt(0);
        }
        if (this.getPricePeriods() != null) {
            // The count comes first so the reader knows how many readParcelable calls to make.
            parcel.writeInt(this.getPricePeriods().size());
            for (PricePeriod pp : this.getPricePeriods()) {
                // Periods already being written higher up are written as null to break cycles
                if (!parcelableParents.contains(pp)) pp.writeToParcel(parcelableParents, parcel, flags);
                else
                    parcel.writeParcelable(null, flags);
            }
        } else {
            // -1 marks a null list, so readFromParcel leaves pricePeriods unset.
            parcel.writeInt(-1);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcelRegen wrote them. A field whose flag is not 1
     * keeps its current value, which is null on a freshly constructed object.
     */
    public void readFromParcel(Parcel parcel) {
        this.setId(parcel.readInt());
        int i = parcel.readInt();
        if (i == 1) {
            this.setName(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setCost(parcel.readDouble());
        }
        if (parcel.readInt() == 1) {
            this.setCostTTC(parcel.readDouble());
        }
        if (parcel.readInt() == 1) {
            this.setIndex(parcel.readInt());
        }
        if (parcel.readInt() == 1) {
            this.setColor(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setCode(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setStartAt((DateTime) parcel.readSerializable());
        }
        if (parcel.readInt() == 1) {
            this.setEndAt((DateTime) parcel.readSerializable());
        }

        int size = parcel.readInt();
        // Size 0 gives an empty list, and size 3 gives three readParcelable calls. An element
        // written as null to cut a cycle comes back as a null entry in the list.
        if (size > -1) {
            ArrayList<PricePeriod> pricePeriods = new ArrayList();
            for (int j = 0; j < size; j++) {
                // readParcelable needs the period class loader to resolve the class name written
                // ahead of each element.
                pricePeriods.add((PricePeriod) parcel.readParcelable(PricePeriod.class.getClassLoader()));
            }
            this.setPricePeriods(pricePeriods);
        }
    }

    /**
     * Used by CREATOR; readFromParcel fills the object entirely.
     */
    public Pricing(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Standard Parcelable entry point. It delegates to writeToParcelRegen, so framework writes and
     * nested writes share one encoding.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        this.writeToParcelRegen(parcel, flags);
    }

    /**
     * Seeds a copy of the caller's ancestor list, then lets writeParcelable write the class name
     * and call back into writeToParcel(Parcel, int), so the nested write sees those ancestors. It
     * is synchronized because the shared parcelableParents field is set and cleared around that
     * call.
     */
    public synchronized void writeToParcel(List<Parcelable> parcelableParents, Parcel parcel, int flags) {
        this.parcelableParents = new ArrayList<Parcelable>(parcelableParents);
        parcel.writeParcelable(this, flags);
        this.parcelableParents = null;
    }

    /**
     * Android looks up this field to rebuild a Pricing from a parcel, including when another
     * entity calls readParcelable.
     */
    public static final Creator<Pricing> CREATOR = new Creator<Pricing>() {
        @Override
        public Pricing createFromParcel(Parcel parcel) {
            return new Pricing(parcel);
        }

        @Override
        public Pricing[] newArray(int i) {
            return new Pricing[i];
        }
    };

    @Override
    public String toString() {
        return "Pricing{" +
                "parcelableParents=" + parcelableParents +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", cost=" + cost +
                ", costTTC=" + costTTC +
                ", index=" + index +
                ", color='" + color + '\'' +
                ", code='" + code + '\'' +
                ", startAt=" + startAt +
                ", endAt=" + endAt +
                ", pricePeriods=" + pricePeriods +
                '}';
    }
}
