/*
 * Creates the one OTABLEHandler when the class loads and gives that same object to every caller.
 */
package com.telnetia.telnetia_ble;

/**
 * Holds the one BLE handler that the command and OTA layers share.
 */
public final class BLEHandlerSingleton {
    private static final OTABLEHandler instance = new OTABLEHandler();

    private BLEHandlerSingleton() {}

    public static OTABLEHandler getInstance() {
        return instance;
    }
}
