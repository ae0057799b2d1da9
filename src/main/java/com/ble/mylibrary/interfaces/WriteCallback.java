/*
 * Outcome of a write; a failure code tells which check failed.
 */
package com.ble.mylibrary.interfaces;

/**
 * 写数据回调
 */
public interface WriteCallback {

    void onSuccess();

    /**
     * @param code 1 蓝牙未开启或不存在，2 服务不存在，3 特征值不存在，5 写入失败，6 gatt不存在
     */
    void onFailed(int code);
}
