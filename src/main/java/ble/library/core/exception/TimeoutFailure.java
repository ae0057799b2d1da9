/*
 * Failure with a fixed message, which the tests receive once a connect outlasts the configured
 * timeout.
 */
package ble.library.core.exception;

/**
 * 连接超时
 */
public class TimeoutFailure extends Exception {

    public TimeoutFailure() {
        super("connect timeout");
    }
}
