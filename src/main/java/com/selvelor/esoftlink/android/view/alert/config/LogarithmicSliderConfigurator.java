package com.selvelor.esoftlink.android.view.alert.config;

public class LogarithmicSliderConfigurator extends SliderConfigurator {

    public LogarithmicSliderConfigurator(final int minimumValue, final int maximumValue, final int initialValue) {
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
    public void setMaxDisplayable(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    @Override
    public String getDisplayableProgress(int progress) {
        // Steps of 1 up to 9, then 10 up to 90, 100 up to 900, then 500 above 1000
        int computedVal;
        if (progress < 9) {
            computedVal = progress + 1;
        } else if (progress < 18) {
            computedVal =   (progress - 8) * (10);
        } else if (progress < 27) {
            computedVal = (progress - 17) * (100);
        } else {
            computedVal = 1000 + (progress - 27) * (500);
        }
        return String.valueOf(computedVal > maximumValue ? maximumValue : computedVal);
    }

    @Override
    public String getInitialDisplayableProgress() {
        return String.valueOf(initialValue > 0 ? initialValue : 1);
    }

    @Override
    public int getProgressForValue(int value) {
        return 0 + calculateNumberOfPartBelowThousand(value, 10)
                + calculateNumberOfPartBelowThousand(value, 100)
                + calculateNumberOfPartBelowThousand(value, 1000)
                + calculateNumberOfPartAboveThousand(value);
    }

    private int calculateNumberOfPartBelowThousand(final int value, final int base) {
        if (value < base / 10) return 0;
        if (value >= base) return 9;
        return (int) Math.ceil(value / (base / 10.0)) - 1;
    }

    private int calculateNumberOfPartAboveThousand(final int value) {
        final int valueOverThousand = value - 1000;
        if (valueOverThousand > 0) {
            return (int) Math.ceil(valueOverThousand / (500.0));
        }
        return 0;
    }
}
