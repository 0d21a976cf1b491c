/*
 * Holds a user's notification settings as nullable Integer flags and thresholds, plus two boolean
 * CO2 switches, and moves them into and out of an Android Parcel. Writing goes through
 * writeToParcel, which forwards to writeToParcelRegen. Reading goes through CREATOR, the Parcel
 * constructor and then readFromParcel. A Parcel carries no field names, so the writer and the
 * reader must handle values in exactly the same order. The parents overload of writeToParcel lets
 * an owning object hand over the list of objects already being written.
 */
package com.selvelor.esoftlink.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * All Integer fields start null and the two CO2 booleans start false. Every setter except
 * setCutoffWarningEnabled takes a primitive int, so once set through a setter a field cannot be
 * put back to null. Only a parcel read can do that.
 */
public class NotificationPreferences implements Serializable, Parcelable {

    /**
     * Written to the parcel as 0 when null, so an unset id comes back as 0 rather than null after
     * a round trip.
     */
    private Integer id;
    /**
     * The Integer flags and thresholds are only stored and parcelled here; no code in this class
     * gives meaning to particular values.
     */
    private Integer customPowerLimitEnabled;
    private Integer customMaxPowerLimitEnabled;
    private Integer customMinPowerLimitEnabled;
    private Integer customPowerLimitMaxW;
    private Integer customPowerLimitMinW;
    private Integer cutoffWarningEnabled;
    private Integer energyOverrunWhEnabled;
    private Integer energyOverrunMinWh;
    private Integer energyOverrunMaxWh;
    private Integer energyOverrunEurEnabled;
    private Integer energyOverrunMinEur;
    private Integer energyOverrunMaxEur;
    private Integer unplugEnabled;
    private Integer dailyConsumptionEnabled;
    private Integer weeklyConsumptionEnabled;
    private Integer monthlyConsumptionEnabled;
    /**
     * These primitive flags cannot be null and are parcelled as the ints 1 or 0.
     */
    private boolean isCo2DailyNotifEnable = false;
    private boolean isCo2EmissionPeakEnable = false;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getCustomPowerLimitEnabled() {
        return customPowerLimitEnabled;
    }

    public void setCustomPowerLimitEnabled(int customPowerLimitEnabled) {
        this.customPowerLimitEnabled = customPowerLimitEnabled;
    }

    public Integer getCustomMinPowerLimitEnabled() {
        return customMinPowerLimitEnabled;
    }

    public void setCustomMinPowerLimitEnabled(int customMinPowerLimitEnabled) {
        this.customMinPowerLimitEnabled = customMinPowerLimitEnabled;
    }

    public Integer getCustomMaxPowerLimitEnabled() {
        return customMaxPowerLimitEnabled;
    }

    public void setCustomMaxPowerLimitEnabled(int customMaxPowerLimitEnabled) {
        this.customMaxPowerLimitEnabled = customMaxPowerLimitEnabled;
    }

    public Integer getCustomPowerLimitMaxW() {
        return customPowerLimitMaxW;
    }

    public void setCustomPowerLimitMaxW(int customPowerLimitMaxW) {
        this.customPowerLimitMaxW = customPowerLimitMaxW;
    }

    public Integer getCustomPowerLimitMinW() {
        return customPowerLimitMinW;
    }

    public void setCustomPowerLimitMinW(int customPowerLimitMinW) {
        this.customPowerLimitMinW = customPowerLimitMinW;
    }

    public Integer getCutoffWarningEnabled() {
        return cutoffWarningEnabled;
    }

    /**
     * This is the only setter taking an Integer, so cutoffWarningEnabled is the one field a caller
     * can clear back to null.
     */
    public void setCutoffWarningEnabled(Integer cutoffWarningEnabled) {
        this.cutoffWarningEnabled = cutoffWarningEnabled;
    }

    public Integer getEnergyOverrunWhEnabled() {
        return energyOverrunWhEnabled;
    }

    public void setEnergyOverrunWhEnabled(int energyOverrunWhEnabled) {
        this.energyOverrunWhEnabled = energyOverrunWhEnabled;
    }

    public Integer getEnergyOverrunMinWh() {
        return energyOverrunMinWh;
    }

    public void setEnergyOverrunMinWh(int energyOverrunMinWh) {
        this.energyOverrunMinWh = energyOverrunMinWh;
    }

    public Integer getEnergyOverrunMaxWh() {
        return energyOverrunMaxWh;
    }

    public void setEnergyOverrunMaxWh(int energyOverrunMaxWh) {
        this.energyOverrunMaxWh = energyOverrunMaxWh;
    }

    public Integer getEnergyOverrunEurEnabled() {
        return energyOverrunEurEnabled;
    }

    public void setEnergyOverrunEurEnabled(int energyOverrunEurEnabled) {
        this.energyOverrunEurEnabled = energyOverrunEurEnabled;
    }

    public Integer getEnergyOverrunMinEur() {
        return energyOverrunMinEur;
    }

    public void setEnergyOverrunMinEur(int energyOverrunMinEur) {
        this.energyOverrunMinEur = energyOverrunMinEur;
    }

    public Integer getEnergyOverrunMaxEur() {
        return energyOverrunMaxEur;
    }

    public void setEnergyOverrunMaxEur(int energyOverrunMaxEur) {
        this.energyOverrunMaxEur = energyOverrunMaxEur;
    }

    public Integer getUnplugEnabled() {
        return unplugEnabled;
    }

    public void setUnplugEnabled(int unplugEnabled) {
        this.unplugEnabled = unplugEnabled;
    }

    public Integer getDailyConsumptionEnabled() {
        return dailyConsumptionEnabled;
    }

    public void setDailyConsumptionEnabled(int dailyConsumptionEnabled) {
        this.dailyConsumptionEnabled = dailyConsumptionEnabled;
    }

    public Integer getWeeklyConsumptionEnabled() {
        return weeklyConsumptionEnabled;
    }

    public void setWeeklyConsumptionEnabled(int weeklyConsumptionEnabled) {
        this.weeklyConsumptionEnabled = weeklyConsumptionEnabled;
    }

    public Integer getMonthlyConsumptionEnabled() {
        return monthlyConsumptionEnabled;
    }

    public void setMonthlyConsumptionEnabled(int monthlyConsumptionEnabled) {
        this.monthlyConsumptionEnabled = monthlyConsumptionEnabled;
    }

    public boolean isCo2DailyNotifEnable() {
        return isCo2DailyNotifEnable;
    }

    public void setCo2DailyNotifEnable(boolean co2DailyNotifEnable) {
        isCo2DailyNotifEnable = co2DailyNotifEnable;
    }

    public boolean isCo2EmissionPeakEnable() {
        return isCo2EmissionPeakEnable;
    }

    public void setCo2EmissionPeakEnable(boolean co2EmissionPeakEnable) {
        isCo2EmissionPeakEnable = co2EmissionPeakEnable;
    }

    /**
     * Leaves every Integer field null; a parcel read or the setters fill them in.
     */
    public NotificationPreferences() {
    }

    /**
     * Used by CREATOR to rebuild an instance from a parcel produced by writeToParcelRegen.
     */
    public NotificationPreferences(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Called by Parcel.writeParcelable and by the framework; it simply forwards to
     * writeToParcelRegen.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        writeToParcelRegen(dest, flag);
    }

    /**
     * Objects on the current write path. The parents overload sets it for the length of one write
     * and then resets it to null.
     */
    protected List<Parcelable> parcelableParents;

    /**
     * Writes the properties to the parcel.
     * @param dest The destination parcel.
     * @param flag Flags.
     */
    public void writeToParcelRegen(Parcel dest, int flag) {
        // Created lazily when writeToParcel is called directly, so the contains check below never
        // meets a null list.
        if (parcelableParents == null) {
            parcelableParents = new ArrayList<Parcelable>();
        }
        // Records this object as being written, without adding a second entry when a parent list
        // already holds it.
        if (!parcelableParents.contains(this)) {
            parcelableParents.add(this);
        }

        // writeInt takes a primitive, so a null id is written as 0. With id 7 the parcel holds 7;
        // with no id it holds 0, which readFromParcel then stores as 0.
        dest.writeInt(this.getId() != null ? this.getId() : 0);
        // These Integer values are written with writeValue, so a null value round-trips as null.
        // Every field goes into the parcel. For example, customPowerLimitMaxW set to 3000
        // round-trips as 3000, while an unset customPowerLimitMinW comes back null.
        dest.writeValue(this.getCustomPowerLimitEnabled());
        // The write order here differs from the field declaration order. readFromParcel reads in
        // this same order, and moving one line without its twin shifts every later value into the
        // wrong field.
        dest.writeValue(this.getCustomPowerLimitMaxW());
        dest.writeValue(this.getCutoffWarningEnabled());
        dest.writeValue(this.getEnergyOverrunWhEnabled());
        dest.writeValue(this.getEnergyOverrunMaxWh());
        dest.writeValue(this.getEnergyOverrunEurEnabled());
        dest.writeValue(this.getEnergyOverrunMaxEur());
        dest.writeValue(this.getCustomMaxPowerLimitEnabled());
        dest.writeValue(this.getCustomMinPowerLimitEnabled());
        dest.writeValue(this.getCustomPowerLimitMinW());
        dest.writeValue(this.getEnergyOverrunMinWh());
        dest.writeValue(this.getEnergyOverrunMinEur());
        dest.writeValue(this.getUnplugEnabled());
        dest.writeValue(this.getDailyConsumptionEnabled());
        dest.writeValue(this.getWeeklyConsumptionEnabled());
        dest.writeValue(this.getMonthlyConsumptionEnabled());
        // The booleans come last, as the ints 1 or 0.
        dest.writeInt(this.isCo2DailyNotifEnable() ? 1 : 0);
        dest.writeInt(this.isCo2EmissionPeakEnable() ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {


        // setId takes an int, and readInt returns the 0 written for a null id, so the id is
        // restored as 0, never null.
        this.setId(in.readInt());

        // Fields are assigned directly rather than through the int setters, so a null stored by
        // writeValue stays null instead of throwing on unboxing.
        this.customPowerLimitEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.customPowerLimitMaxW = (Integer) in.readValue(Integer.class.getClassLoader());
        this.cutoffWarningEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunWhEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunMaxWh = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunEurEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunMaxEur = (Integer) in.readValue(Integer.class.getClassLoader());
        this.customMaxPowerLimitEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.customMinPowerLimitEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.customPowerLimitMinW = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunMinWh = (Integer) in.readValue(Integer.class.getClassLoader());
        this.energyOverrunMinEur = (Integer) in.readValue(Integer.class.getClassLoader());
        this.unplugEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.dailyConsumptionEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.weeklyConsumptionEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        this.monthlyConsumptionEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        // Compared with != 0, so any nonzero int reads as true, which matches the 1 written for
        // true.
        this.setCo2DailyNotifEnable(in.readInt() != 0);
        this.setCo2EmissionPeakEnable(in.readInt() != 0);
    }

    /**
     * Returns 0 because the parcel holds no special contents such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Looked up by Parcel.readParcelable and by the framework to rebuild instances;
     * createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<NotificationPreferences> CREATOR = new Parcelable.Creator<NotificationPreferences>() {
        public NotificationPreferences createFromParcel(Parcel in) {
            return new NotificationPreferences(in);
        }

        public NotificationPreferences[] newArray(int size) {
            return new NotificationPreferences[size];
        }
    };

    /**
     * Copies the caller's list of objects being written, then calls writeParcelable. That writes
     * the class name and calls writeToParcel, which reaches writeToParcelRegen with this list in
     * place. Clearing the list afterwards stops a later plain write from reusing stale parents.
     * The method is synchronized because parcelableParents is shared instance state for the whole
     * call.
     */
    public synchronized void writeToParcel(List<Parcelable> parents, Parcel dest, int flag) {
        parcelableParents = new ArrayList<Parcelable>(parents);

        dest.writeParcelable(this, flag);

        parcelableParents = null;
    }
}
