/*
 * Holds one subscription's settings and device state and passes it between Android components as a
 * Parcelable with a hand-written layout. Writing enters through writeToParcel(Parcel, int), which
 * hands off to writeToParcelRegen. readFromParcel, called by the Parcel constructor that CREATOR
 * uses, must read the same values in the same order. Nested Probe, User and EligibilityResult
 * objects go through their own list-taking writeToParcel. The parcelableParents list carries the
 * objects already being written, so a back-reference such as a User that contains this
 * subscription is written as null instead of recursing.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a subscription of user
 *
 */
public class Subscription implements Serializable, Parcelable {

	private int id;
	private String heater;
	private int quantityPeople;
	/**
	 * Boxed Booleans and Integers here have three states: null survives a parcel round trip
	 * because each value is written behind a presence flag.
	 */
	private Boolean tutorialSeen;
	private Boolean wizardPassed;
	private Boolean wizardUpToDate;
	private Integer erlState;
	private Boolean erlPaired;
	private String customerId;
	private String serialNumber;
	private String reference;
	private Integer goal;
	private Probe probe;
	private User user;
	private String periodsAsString;
	private String signalPricesAsString;		
	private EligibilityResult eligibilityResult;
	private String orderTrackingURL;
	private String type;
	private String matricule;
	private String pairingDate;
	private String lastEligibilityResult;
	/**
	 * These flags start true and are not written by writeToParcelRegen, so a copy rebuilt from a
	 * parcel carries these initial values, not the sender's.
	 */
	private boolean isOnline = true;
	private boolean isGreen = true;
	private boolean isActive = true;
	private boolean waterHeatingElec;
	
	/**
	 * Constructor for subscription
	 */
	public Subscription() {
		super();
	}

	/**
     * Constructor for subscription
     * Parcelable
     */
    public Subscription(Parcel source){
        // Field initializers run before this call, so fields the parcel does not carry keep their
        // declared defaults.
        readFromParcel(source);
    }

	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	
	public String getHeater() {
		return heater;
	}
	
	
	public void setHeater(String heater) {
		this.heater = heater;
	}
	
	
	public int getQuantityPeople() {
		return quantityPeople;
	}
	
	
	public void setQuantityPeople(int quantityPeople) {
		this.quantityPeople = quantityPeople;
	}
	
	
	/**
	 * Returns the boxed value, which may be null; unboxing it directly throws a
	 * NullPointerException when the flag was never set.
	 */
	public Boolean isTutorialSeen() {
		return tutorialSeen;
	}

	
	public void setTutorialSeen(Boolean tutorialSeen) {
		this.tutorialSeen = tutorialSeen;
	}


	public Boolean isWizardPassed() {
		return wizardPassed;
	}

	
	public void setWizardPassed(Boolean wizardPassed) {
		this.wizardPassed = wizardPassed;
	}


	public Boolean isWizardUpToDate() {
		return wizardUpToDate;
	}
	

	public void setWizardUpToDate(Boolean wizardUpToDate) {
		this.wizardUpToDate = wizardUpToDate;
	}
	
	
	public Integer getErlState() {
		return erlState;
	}
	
	
	public void setErlState(Integer erlState) {
		this.erlState = erlState;
	}
	

	public String getCustomerId() {
		return customerId;
	}
	
	
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	
	public String getReference() {
		return reference;
	}
	
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	
	public Integer getGoal() {
		return this.goal;
	}
	
	
	public void setGoal(Integer goal) {
		this.goal = goal;
	}
	
	
	public Probe getProbe() {
		return this.probe;
	}
	
	
	public void setProbe(Probe probe) {
		this.probe = probe;
	}
	
	
	public User getUser() {
		return this.user;
	}
	
	
	public void setUser(User user) {
		this.user = user;
	}
	
	
	public String getPeriodsAsString() {
		return this.periodsAsString;
	}
	
	
	public void setPeriodsAsString(String periodsAsString) {
		this.periodsAsString = periodsAsString;
	}
	
	
	public String getSignalPricesAsString() {
		return this.signalPricesAsString;
	}
	
	
	public void setSignalPricesAsString(String signalPricesAsString) {
		this.signalPricesAsString = signalPricesAsString;
	}
	
	
	public EligibilityResult getEligibilityResult() {
		return this.eligibilityResult;
	}
	
	
	public void setEligibilityResult(EligibilityResult eligibilityResult) {
		this.eligibilityResult = eligibilityResult;
	}
	
	
	public String getOrderTrackingURL() {
		return this.orderTrackingURL;
	}
	
	
	public void setOrderTrackingURL(String orderTrackingURL) {
		this.orderTrackingURL = orderTrackingURL;
	}
	
	
	public String getType() {
		return type;
	}

	
	public void setType(String type) {
		this.type = type;
	}
	
	
	public String getMatricule() {
		return matricule;
	}
	
	
	public void setMatricule(String matricule) {
		this.matricule = matricule;
	}
	
	
	public boolean isOnline() {
		return isOnline;
	}
	
	
	public void setIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}


	public String getLastEligibilityResult() {
		return lastEligibilityResult;
	}


	public void setLastEligibilityResult(String lastEligibilityResult) {
		this.lastEligibilityResult = lastEligibilityResult;
	}


	public String getPairingDate() {
		return pairingDate;
	}


	public void setPairingDate(String pairingDate) {
		this.pairingDate = pairingDate;
	}


	public boolean isGreen() {
		return isGreen;
	}


	public void setIsGreen(boolean isGreen) {
		this.isGreen = isGreen;
	}


	public boolean isWaterHeatingElec() {
		return waterHeatingElec;
	}


	public void setWaterHeatingElec(boolean waterHeatingElec) {
		this.waterHeatingElec = waterHeatingElec;
	}


	/**
	 * Each nullable field is written as int 1 followed by its value, or as a lone int 0 when null.
	 * Nullable Booleans use two ints, so wizardPassed false gives 1,0, true gives 1,1 and null
	 * gives just 0.
	 */
	public void writeToParcelRegen(Parcel dest, int flags) {

		// When Android's writeParcelable calls this directly, the list is null, so a fresh one is
		// started with this subscription as its first entry.
		if (null == parcelableParents){
			parcelableParents = new ArrayList<Parcelable>();

		}
		// Registering this object lets nested writes see it as an ancestor; Subscription does not
		// override equals, so contains matches this exact instance.
		if (! parcelableParents.contains(this) ){
			parcelableParents.add(this);
		}

		// id and quantityPeople are primitives and are written without a presence flag.
		dest.writeInt(this.getId());
		if (null != this.getHeater()) {
			dest.writeInt(1);
			dest.writeString(this.getHeater());
		}else{
			dest.writeInt(0);
		}
		dest.writeInt(this.getQuantityPeople());
		if (null != this.isTutorialSeen()) {
			dest.writeInt(1);
			if (true == this.isTutorialSeen()) {
				dest.writeInt(1);
			}else{
				dest.writeInt(0);
			}
		}else{
			dest.writeInt(0);
		}
		if (null != this.isWizardPassed()) {
			dest.writeInt(1);
			if (true == this.isWizardPassed()) {
				dest.writeInt(1);
			}else{
				dest.writeInt(0);
			}
		}else{
			dest.writeInt(0);
		}
		if (null != this.isWizardUpToDate()) {
			dest.writeInt(1);
			if (true == this.isWizardUpToDate()) {
				dest.writeInt(1);
			}else{
				dest.writeInt(0);
			}
		}else{
			dest.writeInt(0);
		}
		if (null != this.getErlState()) {
			dest.writeInt(1);
			dest.writeInt(this.getErlState());
		}else{
			dest.writeInt(0);
		}
		if (null != this.isErlPaired()) {
			dest.writeInt(1);
			if (true == this.isErlPaired()) {
				dest.writeInt(1);
			}else{
				dest.writeInt(0);
			}
		}else{
			dest.writeInt(0);
		}
		if (null != this.getCustomerId()) {
			dest.writeInt(1);
			dest.writeString(this.getCustomerId());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getSerialNumber()) {
			dest.writeInt(1);
			dest.writeString(this.getSerialNumber());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getReference()) {
			dest.writeInt(1);
			dest.writeString(this.getReference());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getGoal()) {
			dest.writeInt(1);
			dest.writeInt(this.getGoal());
		}else{
			dest.writeInt(0);
		}
		// A probe that is null or already in the ancestor list is written as a null parcelable,
		// which readFromParcel turns back into a null probe.
		if (null != this.getProbe() && !parcelableParents.contains(this.getProbe())){
			this.getProbe().writeToParcel(parcelableParents, dest, flags);
		}else{
			dest.writeParcelable(null, flags);
		}

		// When a User parcels its subscriptions, it is already in the list it passes down. A
		// subscription whose user is that same instance therefore writes null here and comes back
		// with no user.
		if (null != this.getUser() && !parcelableParents.contains(this.getUser())){
			this.getUser().writeToParcel(parcelableParents, dest, flags);
		}else{
			dest.writeParcelable(null, flags);
		}

		// A null result is written as a null parcelable, so the reader's readParcelable still
		// finds a value in this slot.
		if (null != this.getEligibilityResult()){
			{
				if (!parcelableParents.contains(this.getEligibilityResult())) {
					this.getEligibilityResult().writeToParcel(parcelableParents, dest, flags);
				}
			}
		}else{
			dest.writeParcelable(null, flags);
		}
		if (null != this.getOrderTrackingURL()) {
			dest.writeInt(1);
			dest.writeString(this.getOrderTrackingURL());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getType()) {
			dest.writeInt(1);
			dest.writeString(this.getType());
		}else{
			dest.writeInt(0);
		}
	}

	/**
	 * Mirrors writeToParcelRegen step for step. A presence flag of 0 skips the setter, which
	 * leaves the field null on an object built by the Parcel constructor.
	 */
	public void readFromParcel(Parcel in) {
		setId(in.readInt());
		if (in.readInt() == 1) {
			setHeater(in.readString());
		}
		setQuantityPeople(in.readInt());
		if (in.readInt() == 1) {
			// The second int decides the value: 1 gives true and any other value gives false.
			setTutorialSeen((in.readInt() == 1) ? true : false);
		}
		if (in.readInt() == 1) {
			setWizardPassed((in.readInt() == 1) ? true : false);
		}
		if (in.readInt() == 1) {
			setWizardUpToDate((in.readInt() == 1) ? true : false);
		}
		if (in.readInt() == 1) {
			setErlState(in.readInt());
		}
		if (in.readInt() == 1) {
			setErlPaired((in.readInt() == 1) ? true : false);
		}
		if (in.readInt() == 1) {
			setCustomerId(in.readString());
		}
		if (in.readInt() == 1) {
			setSerialNumber(in.readString());
		}
		if (in.readInt() == 1) {
			setReference(in.readString());
		}
		if (in.readInt() == 1) {
			setGoal(in.readInt());
		}
		// readParcelable uses each class loader to find the nested type's CREATOR; a null written
		// by the writer comes back as null.
		setProbe((Probe) in.readParcelable(Probe.class.getClassLoader()));
		setUser((User) in.readParcelable(User.class.getClassLoader()));

		setEligibilityResult((EligibilityResult) in.readParcelable(EligibilityResult.class.getClassLoader()));
		if (in.readInt() == 1) {
			setOrderTrackingURL(in.readString());
		}
		if (in.readInt() == 1) {
			setType(in.readString());
		}
	}

	/**
	 * Copies the caller's ancestor list, so the entry this object adds in writeToParcelRegen does
	 * not leak back to the caller; two subscriptions of one user therefore do not block each
	 * other. dest.writeParcelable records the class name and then calls writeToParcel(Parcel,
	 * int), which continues in writeToParcelRegen with this list. synchronized stops two threads
	 * from swapping this shared field mid-write, and clearing it afterwards makes the next
	 * top-level write start fresh.
	 */
	public synchronized  void writeToParcel(List<Parcelable> parcelableParents,Parcel dest, int flags) {

		this.parcelableParents = new ArrayList<Parcelable>(parcelableParents);
		dest.writeParcelable(this, flags);
		this.parcelableParents = null;
	}

	/*
	Elements transients pour parcelable
	 */
	protected   List<Parcelable> parcelableParents;

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeToParcelRegen(dest, flags);
	}

	public Boolean isErlPaired() {
		return erlPaired;
	}

	public void setErlPaired(Boolean erlPaired) {
		this.erlPaired = erlPaired;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	//Static field used to regenerate object, individually or as arrays
	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		// Builds the object through the Parcel constructor, so reading always goes through
		// readFromParcel; User.readFromParcel reaches this when it rebuilds its subscription list.
		public Subscription createFromParcel(Parcel pc) {
			return new Subscription(pc);
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};;

}
//end of Subscription.java
