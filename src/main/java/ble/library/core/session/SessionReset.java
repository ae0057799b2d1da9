/*
 * Drops every pending task and message from the latest worker's queue, and does nothing while no
 * worker has started.
 */
package ble.library.core.session;

import android.os.Handler;

import ble.library.core.worker.BleWorker;

/**
 * 释放连接后，清除工作线程中还未执行的任务
 */
public class SessionReset {

    public static void reset() {
        Handler handler = BleWorker.getHandler();
        if (handler != null) {
            // A null token matches all callbacks and messages.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
