package com.selvelor.esoftlink.android.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;

import java.util.Arrays;

public class BleUtils {

    private static final int ERL_FRAGMENT_SIZE = 14; //in bytes
    public static final int ERL_WRITE_OPERATION_SLEEP = 200; //in ms
    private static BleUtils INSTANCE;

    public static BleUtils getInstance(Context context) {

        if (INSTANCE == null) {
            INSTANCE = new BleUtils();
        }
        return INSTANCE;
    }

    private void BleUtils() {
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // Each full fragment ends with \u0001, the last one with \0
    public static boolean splitStringInPacketsWrite(String data, BluetoothGattCharacteristic charac, BluetoothLeService btLeService) {

        int remaining = data.length();
        while (remaining >= ERL_FRAGMENT_SIZE) {
            String packet = data.substring(data.length() - remaining, data.length() - remaining + ERL_FRAGMENT_SIZE);
            packet += '\u0001';
            remaining -= ERL_FRAGMENT_SIZE;
            charac.setValue(packet);
            if (!btLeService.writeCharacteristic(charac))
                return false;
            sleep();
        }
        String packet = data.substring(data.length() - remaining, data.length());
        packet += '\0';
        charac.setValue(packet);
        if (!btLeService.writeCharacteristic(charac))
            return false;
        sleep();
        return true;
    }

    // Split long byte message into multiple BtLS packets
    public static boolean splitByteInPacketsWrite(byte[] data, BluetoothGattCharacteristic charac, BluetoothLeService btLeService) {
        int fragmentCount = data.length / ERL_FRAGMENT_SIZE;
        boolean writeMsgSucess;
        int lastByteIndex = 0;
        for (int i = 0; i < fragmentCount; i++) {
            int firstByteIndex = i * ERL_FRAGMENT_SIZE;
            lastByteIndex = firstByteIndex + ERL_FRAGMENT_SIZE;
            charac.setValue(Arrays.copyOfRange(data, firstByteIndex, lastByteIndex));
            writeMsgSucess = btLeService.writeCharacteristic(charac);
            if (!writeMsgSucess)
                return false;
            sleep();
        }
        if (lastByteIndex < data.length) {
            charac.setValue(Arrays.copyOfRange(data, lastByteIndex, data.length));
            writeMsgSucess = btLeService.writeCharacteristic(charac);
            if (!writeMsgSucess)
                return false;
            sleep();
        }
        return true;
    }

    public static void sleep() {
        try {
            Thread.sleep(ERL_WRITE_OPERATION_SLEEP);
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
        }
    }
}
