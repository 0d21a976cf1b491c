/*
 * Stores a saved Wi-Fi network as an id, an SSID and a password, and passes it between Android
 * components as a Parcelable. writeToParcelRegen writes the three fields in a fixed order, and
 * readFromParcel reads them back in the same order. The parcelableParents list follows the same
 * nesting scheme as WeekProfile, although this class has no child objects to check against it.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WifiConnection implements Serializable, Parcelable {

    private int id;
    private String ssid;
    private String password;

    public WifiConnection() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    //    <editor-fold defaultstate="collapsed" desc="Implement Parcelable Regen">
    protected List<Parcelable> parcelableParents;

    /**
     * Parcel.writeString accepts null, so no presence flag is needed here; readString hands the
     * null back.
     */
    public void writeToParcelRegen(Parcel dest, int flags) {
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<>();
        }
        if (!parcelableParents.contains(this)) {
            parcelableParents.add(this);
        }
        dest.writeInt(this.getId());
        dest.writeString(this.getSsid());
        dest.writeString(this.getPassword());
    }

    /**
     * The order must match writeToParcelRegen: id, then SSID, then password.
     */
    public void readFromParcel(Parcel source) {
        this.setId(source.readInt());
        this.setSsid(source.readString());
        this.setPassword(source.readString());
    }

    public WifiConnection(Parcel source) {
        this.readFromParcel(source);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        this.writeToParcelRegen(dest, flags);
    }

    /**
     * Called when this object is nested in another object's write. The parent list is copied in,
     * writeParcelable writes the class name and calls writeToParcel(Parcel, int), and the field is
     * reset to null afterwards. Synchronized because that field is shared during the write.
     */
    public synchronized void writeToParcel(List<Parcelable> parcelableParents,
                                           Parcel out, int flags) {
        this.parcelableParents = new ArrayList<>(parcelableParents);
        out.writeParcelable(this, flags);
        this.parcelableParents = null;
    }

    public static final Creator<WifiConnection> CREATOR = new Creator<WifiConnection>() {
        public WifiConnection createFromParcel(Parcel source) {
            return new WifiConnection(source);
        }

        public WifiConnection[] newArray(int size) {
            return new WifiConnection[size];
        }
    };
//    </editor-fold>

    @Override
    public String toString() {
        // Joins the fields with " | "; for example, id 3, SSID home and password pw give 3 | home
        // | pw.
        return getId() + " | " + getSsid() + " | " + getPassword();
    }
}
