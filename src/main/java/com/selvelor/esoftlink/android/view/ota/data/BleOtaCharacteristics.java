/*
 * Collects the GATT characteristics found on the device and keys them by the OtaCharacteristic
 * constant whose string matches. Callers register each discovered characteristic, then check that
 * every constant has one before using them.
 */
package com.selvelor.esoftlink.android.view.ota.data;

import android.bluetooth.BluetoothGattCharacteristic;

import com.selvelor.esoftlink.android.constant.Constants.OtaCharacteristic;

import java.util.HashMap;
import java.util.Map;

public class BleOtaCharacteristics {

    private Map<OtaCharacteristic, BluetoothGattCharacteristic> characteristicMap;

    public BleOtaCharacteristics() {
        this.characteristicMap = new HashMap<>();
    }

    /**
     * Strings that match no constant are ignored. Registering the same string again replaces the
     * earlier characteristic.
     */
    public void registerCharacteristic(String bleChar, BluetoothGattCharacteristic gattCharacteristic) {
        OtaCharacteristic[] otaCharacteristics = OtaCharacteristic.values();
        for(OtaCharacteristic otaCharacteristic : otaCharacteristics) {
            if(otaCharacteristic.getCharacteristic().equals(bleChar)) {
                characteristicMap.put(otaCharacteristic, gattCharacteristic);
                break;
            }
        }
    }

    public BluetoothGattCharacteristic getGattCharacteristic(OtaCharacteristic otaCharacteristic) {
        return characteristicMap.get(otaCharacteristic);
    }

    /**
     * Returns true only when every OtaCharacteristic constant has a registered entry.
     */
    public boolean areAllCharacteristicRegistered() {
        for(OtaCharacteristic characteristic : OtaCharacteristic.values()) {
            if(getGattCharacteristic(characteristic) == null)
                return false;
        }
        return true;
    }
}
