package com.selvelor.esoftlink.android.view.alert.config;

import java.text.NumberFormat;

public class PriceSliderConfigurator extends SliderConfigurator {

    public PriceSliderConfigurator(final int minimumValue, final int maximumValue, final int initialValue) {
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
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(progress * (0.1) + 0.1);
    }

    @Override
    public String getInitialDisplayableProgress() {
        return String.valueOf(initialValue);
    }

    private int calculate(final int value) {
        return value * 10 - 1;
    }
}
