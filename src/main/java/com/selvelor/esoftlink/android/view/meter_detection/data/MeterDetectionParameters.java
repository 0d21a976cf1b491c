/*
 * Holds the inputs of a meter detection run: a list of devices to test, each with a display name,
 * an id and a minimum and maximum power, plus a waiting time.
 */
package com.selvelor.esoftlink.android.view.meter_detection.data;

import java.util.List;

public class MeterDetectionParameters {

    /**
     * Public and mutable with no default, so it stays null until a caller assigns it.
     */
    public List<Device> devicesToRecognize;
    /**
     * Defaults to 0, and no unit is fixed here.
     */
    public int waitingTime;

    public static class Device {
        // Name of the device (for display)
        public final String name;
        // Identifier of the device
        public final int id;
        /**
         * Together with maxPower this gives a power range, but nothing here checks the order of
         * the two values.
         */
        public final int minPower;
        public final int maxPower;

        public Device(String name, int id, int minPower, int maxPower) {
            this.name = name;
            this.id = id;
            this.minPower = minPower;
            this.maxPower = maxPower;
        }

        @Override
        public String toString() {
            return "Device{" +
                    "name='" + name + '\'' +
                    ", id=" + id +
                    ", minPower=" + minPower +
                    ", maxPower=" + maxPower +
                    '}';
        }
    }
}
