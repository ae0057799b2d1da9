/*
 * Failure whose message names the missing service when type is 0, and the missing characteristic
 * for any other type.
 */
package ble.library.core.exception;

/**
 * 服务(0)或通知特征值(1)不存在
 */
public class ServiceFailure extends Exception {

    public ServiceFailure(int type) {
        super(type == 0 ? "service 6e400001 not found" : "characteristic 6e400003 not found");
    }
}
