/*
 * Holds one probe record (identifiers, location, rate, connectivity and firmware details, and its
 * Subscription) and encodes it into an Android Parcel; it is also Java-serializable. writeToParcel
 * hands off to writeToParcelRegen, which writes fields in a fixed order with a 0/1 presence flag
 * before each nullable value, then writes the subscription through its own list-taking
 * writeToParcel. readFromParcel must read that exact order back. parcelableParents tracks the
 * objects already being written, so a subscription that leads back to an ancestor is cut off
 * instead of being written again.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Probe implements java.io.Serializable, Parcelable {

    /**
     * Objects already on the current write path, this one included. The list overload of
     * writeToParcel sets it for one nested write and resets it to null afterwards.
     */
    protected List<Parcelable> parcelableParents;

    private int id;
    private String prm;
    private String building;
    private String housing;
    private String level;
    private int area;
    private String zipcode;
    /**
     * Nullable, so it is parceled behind a presence flag, unlike the primitive int fields.
     */
    private Integer rate;
    private Subscription subscription;
    private int firmwareVersion;
    private String firmwareUpdatedAt;
    private int hardwareVersion;
    private int meterType;
    private String address;
    private String userProfileAddress;
    /**
     * The parcel keeps all three states (null, true and false) by using two ints.
     */
    private Boolean wifi;
    private int rssi;
    private boolean validated_meter;

    public Probe() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBuilding() {
        return this.building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getHousing() {
        return this.housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public int getArea() {
        return this.area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public String getZipcode() {
        return this.zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareUpdatedAt() {
        return firmwareUpdatedAt;
    }

    public void setFirmwareUpdatedAt(String firmwareUpdatedAt) {
        this.firmwareUpdatedAt = firmwareUpdatedAt;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getMeterType() {
        return meterType;
    }

    public void setMeterType(int meterType) {
        this.meterType = meterType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserProfileAddress() {
        return userProfileAddress;
    }

    public void setUserProfileAddress(String userProfileAddress) {
        this.userProfileAddress = userProfileAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isValidated_meter() {
        return validated_meter;
    }

    public void setValidated_meter(boolean validated_meter) {
        this.validated_meter = validated_meter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcelRegen(Parcel parcel, int flags) {
        // A top-level write has no ancestor list yet, so one is created here. A nested write
        // arrives with a copy made by writeToParcel(List, Parcel, int).
        if (null == parcelableParents) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        // Adding this object lets the subscription detect a cycle back to it. contains uses
        // equals, which Probe does not override, so the check is by identity.
        if (!parcelableParents.contains(this)) parcelableParents.add(this);
        parcel.writeInt(this.getId());
        // Each nullable field is written as a 1 followed by the value, or as a lone 0. With prm
        // null and building "B", the parcel gets 0, 1, "B".
        if (this.getPrm() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getPrm());
        } else {
            parcel.writeInt(0);
        }
        if (this.getBuilding() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getBuilding());
        } else {
            parcel.writeInt(0);
        }
        if (this.getHousing() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getHousing());
        } else {
            parcel.writeInt(0);
        }
        if (this.getLevel() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getLevel());
        } else {
            parcel.writeInt(0);
        }
        // area is a primitive and cannot be null, so it is written bare and read back with a
        // single readInt.
        parcel.writeInt(this.getArea());
        if (this.getZipcode() != null) {
            parcel.writeInt(1);
            parcel.writeString(this.getZipcode());
        } else {
            parcel.writeInt(0);
        }
        if (this.getRate() != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.getRate());
        } else {
            parcel.writeInt(0);
        }
        // null writes a single 0, true writes 1, 1, and false writes 1, 0. The reader reads the
        // second int only after a leading 1.
        if (this.isWifi() != null) {
            parcel.writeInt(1);
            if (this.isWifi()) {
                parcel.writeInt(1);
            } else {
                parcel.writeInt(0);
            }
        } else {
            parcel.writeInt(0);
        }
        // A subscription already being written higher up is written as null to break cycles
        if (this.getSubscription() != null) {
            // The cycle cut and a missing subscription both write a null Parcelable. The reader
            // cannot tell them apart and gets null in either case.
            if (!parcelableParents.contains(this.getSubscription())) {
                this.getSubscription().writeToParcel(parcelableParents, parcel, flags);
            } else {
                parcel.writeParcelable(null, flags);
            }
        } else {
            parcel.writeParcelable(null, flags);
        }
    }

    /**
     * Mirrors writeToParcelRegen step for step. A field whose flag is not 1 keeps its current
     * value, which is null on a new object.
     */
    public void readFromParcel(Parcel parcel) {
        this.setId(parcel.readInt());
        int i = parcel.readInt();
        if (i == 1) {
            this.setPrm(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setBuilding(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setHousing(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setLevel(parcel.readString());
        }
        this.setArea(parcel.readInt());
        if (parcel.readInt() == 1) {
            this.setZipcode(parcel.readString());
        }
        if (parcel.readInt() == 1) {
            this.setRate(parcel.readInt());
        }
        if (parcel.readInt() == 1) {
            this.setWifi(parcel.readInt() == 1 ? true : false);
        }
        // readParcelable returns null for a null marker. Otherwise it resolves the written class
        // name with the Subscription class loader and builds the object through that class's
        // CREATOR.
        this.setSubscription((Subscription) parcel.readParcelable(Subscription.class.getClassLoader()));

    }

    /**
     * Used by CREATOR; readFromParcel fills the object entirely.
     */
    public Probe(Parcel parcel) {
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
     * Copies the caller's ancestors into the shared field, then writeParcelable writes the class
     * name and calls back into writeToParcel(Parcel, int). It is synchronized because that field
     * is set and cleared around the call.
     */
    public synchronized void writeToParcel(List<Parcelable> parcelableParents, Parcel parcel, int flags) {
        this.parcelableParents = new ArrayList<Parcelable>(parcelableParents);
        parcel.writeParcelable(this, flags);
        this.parcelableParents = null;
    }

    /**
     * Android looks up this field to rebuild a Probe from a parcel, including when another entity
     * calls readParcelable.
     */
    public static final Creator<Probe> CREATOR = new Creator<Probe>() {
        @Override
        public Probe createFromParcel(Parcel parcel) {
            return new Probe(parcel);
        }

        @Override
        public Probe[] newArray(int i) {
            return new Probe[i];
        }
    };


    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public String getPrm() {
        return prm;
    }

    public void setPrm(String prm) {
        this.prm = prm;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Boolean isWifi() {
        return wifi;
    }

    public void setWifi(Boolean wifi) {
        this.wifi = wifi;
    }
}
