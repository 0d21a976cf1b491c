package com.selvelor.esoftlink.android.view.alert.config;

public class OldPriceSliderConfigurator extends SliderConfigurator {

    public OldPriceSliderConfigurator(final int minimumValue, final int maximumValue, final int initialValue) {
        super(minimumValue, maximumValue, initialValue);
    }

    @Override
    public int getMaxProgress() {
        return getProgressForValue(maximumValue);
    }

    @Override
    public int getMinProgress() {
        return getProgressForValue(minimumValue);
    }

    @Override
    public int getInitialProgress() {
        return getProgressForValue(initialValue);
    }

    @Override
    public int getProgressForValue(int value) {
        return calculate(value);
    }

    @Override
    public void setMaxDisplayable(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    @Override
    public String getDisplayableProgress(int progress) {
        return String.valueOf(progress);
    }

    @Override
    public String getInitialDisplayableProgress() {
        return String.valueOf(initialValue);
    }

    private int calculate(final int value) {
        return value;
    }
}
