/*
 * Stages of a connection, which the tests read back from the client's state field.
 */
package ble.library.core.config;

/**
 * 蓝牙连接状态
 */
public enum ConnectState {
    CONNECT_INIT,
    CONNECT_PROCESS,
    CONNECT_SUCCESS,
    CONNECT_FAILURE,
    CONNECT_TIMEOUT,
    CONNECT_DISCONNECT
}
