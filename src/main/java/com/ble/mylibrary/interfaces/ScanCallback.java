package com.ble.mylibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描回调
 */
public interface ScanCallback {

    /**
     * 扫描到设备
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * 不支持蓝牙
     */
    void notSupportBlueTooth();

    /**
     * 不支持ble
     */
    void notSupportBleTooth();

    /**
     * 蓝牙未开启
     */
    void openBlueTooth();
}
