/*
 * A runnable that turns its thread into a looper thread and publishes that thread's handler
 * statically, so each newly started worker replaces the handler of the one before.
 */
package ble.library.core.worker;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台工作线程
 */
public class BleWorker implements Runnable {

    private static volatile Handler handler;

    @Override
    public void run() {
        Looper.prepare();
        // The handler is set only after prepare(), so getHandler() stays null until the thread
        // gets this far; the release test polls for it.
        handler = new Handler(Looper.myLooper());
        Looper.loop();
    }

    /**
     * 最近启动的工作线程的Handler，线程未启动时为null
     */
    public static Handler getHandler() {
        return handler;
    }
}
