/*
 * Failure from connecting or discovering services, with the gatt status and the device address in
 * its message.
 */
package ble.library.core.exception;

import android.bluetooth.BluetoothGatt;

/**
 * gatt连接或发现服务失败
 */
public class GattFailure extends Exception {

    public GattFailure(BluetoothGatt gatt, int status) {
        super("gatt failure, status " + status + ", device " + gatt.getDevice().getAddress());
    }
}
