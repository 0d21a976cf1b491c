/*
 * Holds an account's identity, login and contact fields together with its list of subscriptions,
 * and parcels them with the same flagged layout as Subscription. writeToParcelRegen writes the
 * scalar fields, then the subscription count, then each subscription as a nested parcelable;
 * readFromParcel reads them back in that order. Each Subscription can point back to its User, so
 * the ancestor list passed down through writeToParcel(List, Parcel, int) makes that back-reference
 * come out as null instead of looping.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvelor.esoftlink.android.utils.roles.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a user
 */
public class User implements Serializable, Parcelable {

	private int id;
	private String customerId;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String phone;
	private ArrayList<Subscription> subscriptions;
	private String emailNotification;
	private String ntfUserPreferences;
	private String reference;
	private String userName;
	/**
	 * Starts as UNKNOWN; setUserType can still store null, which getUserType maps back to UNKNOWN.
	 */
	private Type userType = Type.UNKNOWN;	//By default, set to UNKNOWN
	private boolean areCguValidated;
	private boolean isEmailValidated;
	private boolean needToUpdatePassword;

	/**
	 * Contructor for user
	 */
	public User() {
		super();
	}

    /**
     * Parcelable
     */
    public User(Parcel source) {
        readFromParcel(source);
    }

	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}
	
	
	public String getCustomerId() {
		return customerId;
	}
	
	
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	
	public String getEmail() {
		return email;
	}

	
	public void setEmail(String email) {
		this.email = email;
	}

	
	public String getPassword() {
		return password;
	}

	
	public void setPassword(String password) {
		this.password = password;
	}

	
	public String getFirstName() {
		return firstName;
	}

	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	
	public String getLastName() {
		return lastName;
	}


	/**
	 * Never returns null: a null field gives Type.UNKNOWN.
	 */
	public Type getUserType() {
		Type userType = Type.UNKNOWN;
		
		if(this.userType != null){
			userType = this.userType;
		}
		return userType;
	}
	
	
	public void setUserType(Type userType) {
		this.userType = userType;
	}
	
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	
	public String getPhone() {
		return phone;
	}
	
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	/**
	 * Returns an arrayList of subscrition
	 */
	public ArrayList<Subscription> getSubscriptions() {
		return subscriptions;
	}
	
	
	public void setSubscriptions(ArrayList<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	
	public String getNtfUserPreferences() {
		return this.ntfUserPreferences;
	}
	
	
	public void setNtfUserPreferences(String ntfUserPreferences) {
		this.ntfUserPreferences = ntfUserPreferences;
	}
	
	
	public String getReference() {
		return this.reference;
	}
	
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	
	public String getUserName() {
		return this.userName;
	}
	
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
	public String getEmailNotification() {
		return this.emailNotification;
	}
	
	
	public void setEmailNotification(String emailNotification) {
		this.emailNotification = emailNotification;
	}
	
	
	public boolean areCguValidated() {
		return areCguValidated;
	}


	public void setAreCguValidated(boolean areCguValidated) {
		this.areCguValidated = areCguValidated;
	}
	
	
	public boolean isEmailValidated() {
		return isEmailValidated;
	}


	public void setEmailValidated(boolean isEmailValidated) {
		this.isEmailValidated = isEmailValidated;
	}


	public boolean isUserNeedToUpdatePassword() {
		return needToUpdatePassword;
	}


	public void setNeedToUpdatePassword(boolean needToUpdatePassword) {
		this.needToUpdatePassword = needToUpdatePassword;
	}


	/**
	 * Only id, customerId, reference, emailNotification, email, password, userName and the
	 * subscriptions are written. Names, phone, preferences, userType and the three booleans are
	 * left out and take their defaults on the reading side.
	 */
	public void writeToParcelRegen(Parcel dest, int flags) {

		if (null == parcelableParents){
			parcelableParents = new ArrayList<Parcelable>();

		}
		if (! parcelableParents.contains(this) ){
			parcelableParents.add(this);
		}

		dest.writeInt(this.getId());
		if (null != this.getCustomerId()) {
			dest.writeInt(1);
			dest.writeString(this.getCustomerId());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getReference()) {
			dest.writeInt(1);
			dest.writeString(this.getReference());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getEmailNotification()) {
			dest.writeInt(1);
			dest.writeString(this.getEmailNotification());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getEmail()) {
			dest.writeInt(1);
			dest.writeString(this.getEmail());
		}else{
			dest.writeInt(0);
		}
		if (null != this.getPassword()) {
			dest.writeInt(1);
			dest.writeString(this.getPassword());
		}else{
			dest.writeInt(0);
		}

		if (null != this.getUserName()) {
			dest.writeInt(1);
			dest.writeString(this.getUserName());
		}else{
			dest.writeInt(0);
		}

		// The list is written as its size followed by one parcelable per element, and -1 stands
		// for a null list so it stays distinct from an empty one. For example, two subscriptions
		// give 2 followed by two nested parcelables.
		if (null != this.getSubscriptions()){
			dest.writeInt(this.getSubscriptions().size());
			{

				for (Subscription nextSubscription : this.getSubscriptions()){

					// A subscription already in the ancestor list still fills its slot, as a null
					// parcelable, so the reader's count-driven loop stays aligned.
					if (!parcelableParents.contains(nextSubscription)) {
						nextSubscription.writeToParcel(parcelableParents,dest, flags);
					}else{
						dest.writeParcelable(null, flags);
					}
				}
			}
		}else{
			dest.writeInt(-1);
		}

	}

	/**
	 * Reads the fields in the order writeToParcelRegen wrote them; a 0 flag leaves that field
	 * null.
	 */
	public void readFromParcel(Parcel in) {
		setId(in.readInt());
		if (in.readInt() == 1) {
			setCustomerId(in.readString());
		}
		if (in.readInt() == 1) {
			setReference(in.readString());
		}
		if (in.readInt() == 1) {
			setEmailNotification(in.readString());
		}
		if (in.readInt() == 1) {
			setEmail(in.readString());
		}
		if (in.readInt() == 1) {
			setPassword(in.readString());
		}
		if (in.readInt() == 1) {
			setUserName(in.readString());
		}

		// -1 leaves subscriptions null, 0 gives an empty list, and n reads n nested parcelables.
		int subscriptionsSize = in.readInt();
		if (subscriptionsSize > -1){
			ArrayList<Subscription> subscriptionsArrayList = new ArrayList<Subscription>();

			for (int i=0; i< subscriptionsSize; i++){
				// Entries written as null come back as null elements in the list.
				subscriptionsArrayList.add((Subscription) in.readParcelable(Subscription.class.getClassLoader()));
			}
			setSubscriptions(subscriptionsArrayList);
		}
		
	}

	/**
	 * Same scheme as Subscription: copy the ancestor list, let writeParcelable call back into
	 * writeToParcelRegen, then clear the field. synchronized guards that shared field.
	 */
	public synchronized  void writeToParcel(List<Parcelable> parcelableParents,Parcel dest, int flags) {

		this.parcelableParents = new ArrayList<Parcelable>(parcelableParents);
		dest.writeParcelable(this, flags);
		this.parcelableParents = null;
	}

	/*
	Elements transients pour parcelable
	 */
	protected List<Parcelable> 	parcelableParents;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeToParcelRegen(dest, flags);
	}

	//Static field used to regenerate object, individually or as arrays
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel pc) {
			return new User(pc);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
//end of User.java
