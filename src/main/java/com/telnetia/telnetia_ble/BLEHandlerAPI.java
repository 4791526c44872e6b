package com.telnetia.telnetia_ble;

/**
 * The BLE operations that the command layer needs from a BLE handler.
 */
public interface BLEHandlerAPI {
    /**
     * Connects to a remote device.
     *
     * @param address the device's Bluetooth address
     * @param automatic whether the connection is made automatically once the device is in range
     * @return true if the connection attempt started
     */
    boolean connect(String address, boolean automatic);

    /**
     * Writes a text to the command characteristic of the connected device.
     *
     * @return true if the write started
     */
    boolean writeData(String address, String data);
}
