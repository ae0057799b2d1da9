/*
 * Base for an app's scan listener: the subclass supplies the ScanCallback methods, whose onLeScan
 * also serves as the adapter's LeScanCallback, and scan() starts or stops an LE scan depending on
 * the flag set beforehand.
 */
package ble.library.core.scan;

import android.bluetooth.BluetoothAdapter;

import com.ble.mylibrary.interfaces.ScanCallback;

import ble.gatt.BleClient;

/**
 * 扫描请求，扫描到的设备回调onLeScan
 */
public abstract class ScanRequest implements ScanCallback, BluetoothAdapter.LeScanCallback {

    /**
     * Defaults to false, so scan() without setScan(true) stops rather than starts.
     */
    private boolean scan;

    public ScanRequest setScan(boolean scan) {
        this.scan = scan;
        return this;
    }

    /**
     * scan为true开始扫描，false停止扫描
     */
    public void scan() {
        BluetoothAdapter adapter = BleClient.getInstance().getAdapter();
        if (scan) {
            adapter.startLeScan(this);
        } else {
            adapter.stopLeScan(this);
        }
    }
}
