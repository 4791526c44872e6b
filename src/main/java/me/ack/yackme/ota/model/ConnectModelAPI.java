package me.ack.yackme.ota.model;

import android.app.Activity;

/***********************************************************************************************
 * Interface definition for the BLE model. Provides:
 *   - BLE event handler
 *   - error handling
 */

public interface ConnectModelAPI {
    // Enum defining possible errors
    enum Error {
        BLE_DISABLED,
        LOCATION_PERMISSION,
        LOCATION_DISABLED,
        CONNECT_TIMEOUT,
        CONNECT_FAILED,
        DISCONNECT_FAILED,
        DEVICE_ERROR,
        SET_NOTIFY_FAILED,
        SERVICE_DISCOVERY_ERROR,
        SCAN_FAILED,
        UNEXPECTED_ERROR
    }
    
    // Interface that must be implemented by the client to handle model events
    interface EventHandler {
        /**
         * Sent once the BLE service binds; isBLEEnabled and checkRequirements need this to have
         * happened.
         */
        void onServiceConnected();
        /**
         * Receives the device name passed to the model.
         */
        void onConnected(String name);
        void onDisconnected();
        void onScanResult(String deviceName);
        /**
         * Also sent when a scan is stopped by connect() or unbindService, not only on timeout.
         */
        void onScanTimeout();
        void onError(Error error);
        /**
         * Once pairing completes, onConnected follows.
         */
        void onBondingRequired(String deviceName);
    }

    // Initialisation and deinitialisation
    void init(Activity activity);
    void deinit();
    // Register event handler with the model
    void registerEventHandler(EventHandler eventHandler);

    // Service and requirements checks
    void bindService();
    void unbindService();
    boolean checkRequirements();
    boolean isBLEEnabled();

    // Connection
    void startScan();
    void connect(String deviceName);
}
