package com.selvelor.esoftlink.android.view.alert.config;

public abstract class SliderConfigurator {

    final int minimumValue;
    final int initialValue;
    int maximumValue;

    public SliderConfigurator(final int minimumValue, final int maximumValue, final int initialValue) {
        this.maximumValue = maximumValue;
        this.minimumValue = minimumValue;
        this.initialValue = initialValue;
    }

    public int getMinimumValue() {
        return minimumValue;
    }

    public int getInitialValue() {
        return initialValue;
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public abstract int getProgressForValue(final int value);

    public abstract int getMaxProgress();

    public abstract int getMinProgress();

    public abstract int getInitialProgress();

    public abstract void setMaxDisplayable(final int maxValue);

    public abstract String getDisplayableProgress(final int progress);

    public abstract String getInitialDisplayableProgress();
}
