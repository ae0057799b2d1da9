/*
 * Receives notification payloads and rssi readings, for every callback in the registry.
 */
package com.ble.mylibrary.interfaces;

/**
 * 接收蓝牙返回的数据和rssi
 */
public interface ReceviCallback {

    void onRecive(byte[] data);

    void onRssi(int rssi);
}
