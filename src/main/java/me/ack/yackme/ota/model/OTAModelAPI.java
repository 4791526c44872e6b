/*
 * Declares the OTA model contract. A client registers a ModelEventListener and drives the model
 * through service binding, update checks, updates, aborts and disconnects. The model reports
 * state, versions, progress and errors back through the listener. State values use
 * OTAModelStateManager.State, and saveState and loadState take the activity's instance-state
 * Bundle.
 */
package me.ack.yackme.ota.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import me.ack.yackme.ota.common.Settings;

/***********************************************************************************************
 * Interface definition for the OTA model. Provides:
 *   - OTA event listener
 *   - error handling
 */

public interface OTAModelAPI {
    // Enum defining possible errors
    enum Error {
        /**
         * Reported through ModelEventListener.onError. This enum is separate from
         * ConnectModelAPI.Error, even though names such as CONNECT_FAILED appear in both.
         */
        UNEXPECTED_ERROR,
        UNINITIALISED,
        SERVICE_BIND_ERROR,
        SERVICE_UNBIND_ERROR,
        SERVICE_CONNECTION_LOST,
        SERVICE_BIND_TIMEOUT,
        DISCONNECT_FAILED,
        DISCONNECT_TIMEOUT,
        COMMUNICATION_ERROR,
        FAILED_TO_GET_IMAGE,
        NO_INTERNET,
        INIT_FAILED,
        ABORT_FAILED,
        COMMAND_TIMEOUT,
        CONNECTION_LOST,
        CONNECT_FAILED,
        OTA_ERROR_VERSION_READ_FAILED,
        OTA_ERROR_UNSUPPORTED_COMMAND,
        OTA_ERROR_ILLEGAL_STATE,
        OTA_ERROR_VERIFICATION_FAILED,
        OTA_ERROR_INVALID_IMAGE,
        OTA_ERROR_INVALID_CRC,
        OTA_ERROR_INVALID_HEADER,
        OTA_ERROR_INVALID_IMAGE_SIZE,
        OTA_ERROR_MORE_DATA,
        OTA_ERROR_INVALID_APPID,
        OTA_ERROR_INVALID_VERSION,
        OTA_ERROR_COMMUNICATION_ERROR,
        OTA_ERROR_FAILED_TO_GET_IMAGE,
        OTA_ERROR_NO_INTERNET,
        OTA_ERROR_INIT_FAILED,
        OTA_ERROR_ABORT_FAILED,
        OTA_ERROR_NO_DATA,
        OTA_ERROR_CONNECT_REBOOT_TRANS,
        OTA_ERROR_CONNECT_REBOOT
    }

    // Interface that must be implemented by the client to handle model events
    interface ModelEventListener {
        void onConnected(String name);
        void onDisconnected();
        void onTransitionUpdateRequired();
        void onTransitionUpdateComplete();
        /**
         * Receives values of OTAModelStateManager.State, the same type that getState returns.
         */
        void onOTAStateChanged(OTAModelStateManager.State state);
        void onUpdateVersionChanged(String updateVersion);
        void onCurrentVersionRead(String currentVersion);
        /**
         * Sets the range for later onProgressUpdate values; the state manager's default maximum is
         * 30000.
         */
        void onProgressUpdateMax(int max);
        void onProgressUpdate(int progress);
        void onError(Error error);
    }
    
    // Initialisation and deinitialisation
    void init(Activity activity);
    void deinit();

    OTAModelStateManager.State getState();
    boolean isConnected();
    /**
     * The state manager keeps a reconnect flag that starts true and survives Bundle save and
     * restore.
     */
    boolean getReconnect();
    void setReconnect(boolean reconnect);
    long getRebootDelay();

    // Register event listener
    void registerEventListener(ModelEventListener eventListener);

    // State save and restore
    void saveState(Bundle outState);
    void loadState(Bundle savedInstanceState);
    void initOTA();

    // Service control
    void bindService(Context context);
    void unbindService(Context context);
    
    boolean isOTAInitialised();

    // Device control
    void disconnect(boolean timeoutEnabled, boolean clearCache);
    void reconnect();
    // Update control
    void checkForUpdates(Context context);
    void startUpdate(Context context);
    void startTransitionUpdate(Context context);
    void abortUpdate();
    void saveSettings(Activity activity, Settings settings);
    void loadSettings(Activity activity);
    Settings getSettings();
    void readFirmwareVersion();
    void cancelConnectTimeout();
    void cancelDisconnectTimeout();
    void cancelRebootTimeout();
    void cancelCommandTimeout();
}
