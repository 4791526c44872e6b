/*
 * Sits between the shared BLE handler and the app. It records the address of every device name a
 * scan reports, and it connects by name through a BLECommandSender. The handler's events reach
 * this object first: it updates the name map or the sender, then forwards the same event unchanged
 * to the app's callbacks.
 */
package com.telnetia.telnetia_ble_command;

import android.content.Context;

import com.telnetia.telnetia_ble.BLEHandlerSingleton;
import com.telnetia.telnetia_ble.OTABLEHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Public interface for scanning for, connecting to and disconnecting from modules.
 *
 * Modules are known by the names that the scan saw; the manager finds their addresses. It
 * connects and handles connection errors through a BLECommandSender, and passes the BLE
 * handler's events on to the given callbacks.
 */
public class TelnetiaOSBLEManager implements BLECallbacks {
    private final Context context;
    private final BLECallbacks callbacks;
    private final OTABLEHandler handler = BLEHandlerSingleton.getInstance();
    private final BLECommandSender sender = new BLECommandSender();
    /** The address of each device name that a scan saw */
    private final Map<String, String> addresses = new HashMap<>();
    private String deviceName;

    /**
     * Sets up the sender through its fields: the same context, the app's callbacks, the shared
     * handler and a new empty queue.
     */
    public TelnetiaOSBLEManager(Context context, BLECallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        sender.context = context;
        sender.callbacks = callbacks;
        sender.bleHandler = handler;
        sender.queue = new CommandQueue();
    }

    /**
     * Sets up Bluetooth.
     *
     * @return true if Bluetooth is there and on
     */
    public boolean init() {
        // Registers this manager, not the app's callbacks, as the handler's receiver, so every
        // event passes through the overrides below.
        return handler.init(context, this);
    }

    public boolean isInitialised() {
        return handler.isEnabled();
    }

    public boolean startScan() {
        return handler.startScan();
    }

    public void stopScan() {
        handler.stopScan();
    }

    /**
     * Connects to the module of the given name, as a scan saw it.
     *
     * @return true if the connection attempt started
     */
    public boolean connect(String name) {
        String address = addresses.get(name);
        if (address == null) {
            return false;
        }
        // The name is recorded before the attempt, even if the attempt then fails.
        deviceName = name;
        return sender.connect(address, false);
    }

    public void disconnect(boolean clearCache) {
        // Goes straight to the handler. The sender hears of the disconnect only through
        // onDisconnected or onError.
        handler.disconnect(clearCache);
    }

    /**
     * @return true from a connect until the connection fails, drops or is disconnected
     */
    public boolean isConnected() {
        return sender.connected;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return the address of the module last connected to
     */
    public String getAddress() {
        return sender.address;
    }

    @Override
    public void onScanResult(String name, String address) {
        // A repeated name overwrites its address, so the last device seen under a name wins.
        addresses.put(name, address);
        callbacks.onScanResult(name, address);
    }

    @Override
    public void onConnected(String address, int serviceCount) {
        callbacks.onConnected(address, serviceCount);
    }

    @Override
    public void onDisconnected(String address) {
        // The sender is reset before the app hears of the disconnect.
        sender.reset();
        callbacks.onDisconnected(address);
    }

    @Override
    public void onError(String address, ErrorCode error) {
        sender.handleError(error);
        callbacks.onError(address, error);
    }
}
