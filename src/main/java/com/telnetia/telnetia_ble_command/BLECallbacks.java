/*
 * Receives the BLE handler's scan, connection and error events. TelnetiaOSBLEManager implements it
 * and also forwards to another instance.
 */
package com.telnetia.telnetia_ble_command;

/**
 * Events of the BLE layer, passed upward from the BLE handler.
 */
public interface BLECallbacks {
    /**
     * A device was found by a scan.
     *
     * @param name the device's name, or its address where it has no name
     * @param address the device's address
     */
    void onScanResult(String name, String address);

    /**
     * A device is connected and set up.
     *
     * @param address the device's address
     * @param serviceCount the number of services discovered on the device
     */
    void onConnected(String address, int serviceCount);

    /**
     * Reported only after a disconnect the app asked for. A drop the app did not ask for arrives
     * as onError.
     */
    void onDisconnected(String address);

    /**
     * Connection errors arrive after the handler has already closed its connection.
     */
    void onError(String address, ErrorCode error);
}
