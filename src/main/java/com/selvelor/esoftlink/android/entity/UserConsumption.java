/*
 * Holds one consumption reading for a user (time, price, total, goal and reference) and parcels it
 * with a hand-written flagged layout. writeToParcelRegen writes the values, and readFromParcel,
 * reached through CREATOR and the Parcel constructor, reads them back in the same order. The
 * ancestor list is kept in step with the other entities, but no nested objects are written here.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Represents the consumption of one user 
 */
public class UserConsumption implements Serializable, Parcelable {

	private int id;
	private boolean isConnected;
	private DateTime time;
	/**
	 * Boxed so it can be unset; getTotal reports an unset total as 0.
	 */
	private Float total;
	private Float price;
	private Float basicPrice;
	private int goal;
	private Float reference;
	private double co2Impact;
	private String impactVehicleType;
	private int impactVehicleKm;
	private DateTime startPeriod;
	
	
	/**
	 * Constructor for user consumption
	 */
	public UserConsumption() {
		super();
	}

	
	public int getId() {
		return id;
	}

	
	public void setId(int id) {
		this.id = id;
	}

	
	public boolean getConnected() {
		return isConnected;
	}
	
	
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	
	/**
	 * A null total reads as 0f, so the parcel carries 0f and the rebuilt object holds a non-null
	 * 0.
	 */
	public float getTotal() {
		return total == null ? 0f : total;
	}

	
	public void setTotal(float total) {
		this.total = total;
	}

	
	public Float getPrice() {
		return price;
	}
	
	
	public void setPrice(Float price) {
		this.price = price;
	}
	
	
	public Float getBasicPrice() {
		return basicPrice;
	}
	

	public void setBasicPrice(Float basicPrice) {
		this.basicPrice = basicPrice;
	}
	
	
	public int getGoal() {
		return goal;
	}
	
	
	public void setGoal(int goal) {
		this.goal = goal;
	}
	
	
	public DateTime getTime() {
		return time;
	}

	
	public void setTime(DateTime time) {
		this.time = time;
	}
	
	
	public DateTime getStartPeriod() {
		return startPeriod;
	}

	
	public void setStartPeriod(DateTime startPeriod) {
		this.startPeriod = startPeriod;
	}
	
	
	public Float getReference() {
		return reference;
	}
	
	
	public void setReference(Float reference) {
		this.reference = reference;
	}
	
	
	public double getCo2Impact() {
		return this.co2Impact;
	}
	
	
	public void setCo2Impact(double co2Impact) {
		this.co2Impact = co2Impact;
	}
	
	
	public String getImpactVehicleType() {
		return this.impactVehicleType;
	}
	
	
	public void setImpactVehicleType(String impactVehicleType) {
		this.impactVehicleType = impactVehicleType;
	}
	
	
	public int getImpactVehicleKm() {
		return impactVehicleKm;
	}
	
	
	public void setImpactVehicleKm(int impactVehicleKm) {
		this.impactVehicleKm = impactVehicleKm;
	}
	

	/**
	 * Only id, time, price, goal, reference, total and the connected flag are written; basicPrice,
	 * startPeriod and the CO2 and vehicle fields are not part of the layout.
	 */
	public void writeToParcelRegen(Parcel dest, int flags) {

		if (null == parcelableParents){
			parcelableParents = new ArrayList<Parcelable>();

		}
		if (! parcelableParents.contains(this) ){
			parcelableParents.add(this);
		}

		dest.writeInt(this.getId());
		if (null != this.getTime()) {
			dest.writeInt(1);
			// The time travels as an ISO-8601 string with milliseconds and offset, since Parcel
			// has no DateTime type.
			dest.writeString(ISODateTimeFormat.dateTime().print(this.getTime()));
		}else{
			dest.writeInt(0);
		}
		// Price and reference are boxed Floats, each preceded by a presence flag.
		if (null != this.getPrice()) {
			dest.writeInt(1);
			dest.writeFloat(this.getPrice());
		}else{
			dest.writeInt(0);
		}
		dest.writeInt(this.getGoal());
		// The id goes into the stream a second time here. readFromParcel reads it at the same
		// position, so both sides must change together.
		dest.writeInt(this.getId());
		if (null != this.getReference()) {
			dest.writeInt(1);
			dest.writeFloat(this.getReference());
		}else{
			dest.writeInt(0);
		}
		// Written without a flag because getTotal never returns null.
		dest.writeFloat(this.getTotal());
		dest.writeInt(this.getConnected() ? 1 : 0);

	}

	public void readFromParcel(Parcel in) {
		setId(in.readInt());
		if (in.readInt() == 1) {
			// withOffsetParsed keeps the offset found in the string instead of converting to the
			// default zone, so the rebuilt time shows the same wall-clock value as the one sent.
			setTime(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.readString()));
		}
		if (in.readInt() == 1) {
			setPrice(in.readFloat());
		}
		setGoal(in.readInt());
		setId(in.readInt());
		if (in.readInt() == 1) {
			setReference(in.readFloat());
		}
		setTotal(in.readFloat());
		// Any value other than 1 reads as not connected.
		setConnected(in.readInt() == 1);
	}

	public synchronized  void writeToParcel(List<Parcelable> parcelableParents,Parcel dest, int flags) {

		this.parcelableParents = new ArrayList<Parcelable>(parcelableParents);
		dest.writeParcelable(this, flags);
		this.parcelableParents = null;
	}

	/*
	Elements transients pour parcelable
	 */
	protected  List<Parcelable> parcelableParents;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
     * Parcelable
     */
    public UserConsumption(Parcel source) {
        readFromParcel(source);
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeToParcelRegen(dest, flags);
	}


	//Static field used to regenerate object, individually or as arrays
	public static final Parcelable.Creator<UserConsumption> CREATOR = new Parcelable.Creator<UserConsumption>() {
		public UserConsumption createFromParcel(Parcel pc) {
			return new UserConsumption(pc);
		}

		public UserConsumption[] newArray(int size) {
			return new UserConsumption[size];
		}
	};

	/**
	 * Builds a pipe-separated dump with two empty columns. For example, id 3, no time, price 1.5,
	 * unset total, goal 5, no reference and disconnected give "3 | null | 1.5 | 0.0 |  | 5 |  |
	 * null | false".
	 */
	@Override
	public String toString() {
		String s = "";
		s += getId() + " | ";
		s += getTime() + " | ";
		s += getPrice() + " | ";
		s += getTotal() + " | ";
		s += " | ";
		s += getGoal() + " | ";
		s += " | ";
		s += getReference() + " | ";
		s += this.isConnected;
		return s;
	}
	
	
}
//end of UserConsumption
