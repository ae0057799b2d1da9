/*
 * Posts a task to the main looper, so it runs later on the main thread and never inline.
 */
package ble.library.core.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行
 */
public class MainThreadRunner {

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
