/*
 * Plain holder of a history's lowest and highest values and a flag for gaps in it. The fields
 * start at 0 and false until the setters run, so a fresh instance cannot tell a real 0 from an
 * unset bound.
 */
package com.selvelor.esoftlink.android.entity;

/**
 * Bounds of a measure history over a period, and whether measures are missing in it.
 */
public class HistoryMetadata {

    private double min;

    private double max;

    private boolean dataMissing;

    public HistoryMetadata() {

    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean isDataMissing() {
        return dataMissing;
    }

    public void setDataMissing(boolean dataMissing) {
        this.dataMissing = dataMissing;
    }
}
