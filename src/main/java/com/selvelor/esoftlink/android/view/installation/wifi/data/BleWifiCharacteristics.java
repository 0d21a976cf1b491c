/*
 * Holds eight GATT characteristics for Wi-Fi provisioning in public fields that callers assign and
 * read directly. There is no logic beyond a toString that prints each field.
 */
package com.selvelor.esoftlink.android.view.installation.wifi.data;

import android.bluetooth.BluetoothGattCharacteristic;

public class BleWifiCharacteristics {
    /**
     * Every field starts null and stays null until a caller assigns it, so each must be assigned
     * or checked before use.
     */
    public BluetoothGattCharacteristic provScanNotificationCharacteristic;
    public BluetoothGattCharacteristic provScanWifiCharacteristic;

    /**
     * toString prints null for any characteristic not yet assigned.
     */
    public BluetoothGattCharacteristic provScanResultsCharacteristic;
    public BluetoothGattCharacteristic provScanResultsIndexCharacteristic;

    public BluetoothGattCharacteristic provErlNotificationCharacteristic;
    public BluetoothGattCharacteristic provErlSsidCharacteristic;
    public BluetoothGattCharacteristic provErlPasswordCharacteristic;
    public BluetoothGattCharacteristic provErlReadCharacteristic;

    @Override
    public String toString() {
        return "BleWifiCharacteristics{" +
                "provScanNotificationCharacteristic=" + provScanNotificationCharacteristic +
                ", provScanWifiCharacteristic=" + provScanWifiCharacteristic +
                ", provScanResultsCharacteristic=" + provScanResultsCharacteristic +
                ", provScanResultsIndexCharacteristic=" + provScanResultsIndexCharacteristic +
                ", provErlNotificationCharacteristic=" + provErlNotificationCharacteristic +
                ", provErlSsidCharacteristic=" + provErlSsidCharacteristic +
                ", provErlPasswordCharacteristic=" + provErlPasswordCharacteristic +
                ", provErlReadCharacteristic=" + provErlReadCharacteristic +
                '}';
    }
}
