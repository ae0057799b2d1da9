/*
 * Callbacks an app passes to connect; the tests see onSuccess once the service is found, and
 * onDisconnect only after a connected link goes down.
 */
package com.ble.mylibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * 连接回调
 */
public interface ConnectCallback {

    void onSuccess(BluetoothDevice device);

    /**
     * 连接失败：GattFailure、ServiceFailure 或 TimeoutFailure
     */
    void onFaild(Exception e);

    /**
     * 连接成功后断开
     *
     * @param manual 是否是手动断开的
     */
    void onDisconnect(boolean manual);
}
