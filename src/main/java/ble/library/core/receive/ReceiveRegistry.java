/*
 * Keeps one shared map of receive callbacks by key; the tests show every registered callback gets
 * each notification and rssi reading, so removing a key stops delivery to that callback only.
 */
package ble.library.core.receive;

import com.ble.mylibrary.interfaces.ReceviCallback;

import java.util.HashMap;

/**
 * 注册接收数据的回调
 */
public class ReceiveRegistry {

    private static ReceiveRegistry instance;
    /**
     * Keys are unique, so adding under a key already present replaces the earlier callback.
     */
    private HashMap<String, ReceviCallback> callbacks = new HashMap<>();

    //单例模式
    public synchronized static ReceiveRegistry getInstance() {
        if (instance == null) {
            instance = new ReceiveRegistry();
        }
        return instance;
    }

    private ReceiveRegistry() {}

    public void addCallback(String key, ReceviCallback callback) {
        callbacks.put(key, callback);
    }

    public void removeCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * Returns the live map, not a copy, so callers that clear or iterate it act on the registry
     * itself; the tests clear it before each run.
     */
    public HashMap<String, ReceviCallback> getCallbacks() {
        return callbacks;
    }
}
