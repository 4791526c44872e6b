package com.telnetia.telnetia_ble_command;

/**
 * Errors reported by the BLE layer.
 */
public enum ErrorCode {
    /** A connection could not be made */
    CONNECT_FAILED,
    /** An established connection dropped without being asked to */
    CONNECTION_LOST,
    /** A dropped connection came back by itself */
    CONNECTION_RECONNECT,
    /** A disconnect could not be made */
    DISCONNECT_FAILED,
    /** The remote device or the Bluetooth stack reported a failure */
    DEVICE_ERROR,
    /** The remote device's services could not be discovered */
    SERVICE_DISCOVERY_ERROR,
    /** Notifications could not be enabled on the remote device */
    SET_NOTIFY_FAILED,
    /** A command got no answer in time */
    COMMAND_TIMEOUT
}
