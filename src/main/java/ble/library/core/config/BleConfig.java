/*
 * Holds library settings in one lazily created, synchronized instance; the connect timeout starts
 * at 10000 ms and the class offers no setter.
 */
package ble.library.core.config;

/**
 * 蓝牙库的配置
 */
public class BleConfig {

    private static BleConfig instance;
    private long connectTimeout = 10000; //连接超时，毫秒

    //单例模式
    public synchronized static BleConfig getInstance() {
        if (instance == null) {
            instance = new BleConfig();
        }
        return instance;
    }

    private BleConfig() {}

    public long getConnectTimeout() {
        return connectTimeout;
    }
}
