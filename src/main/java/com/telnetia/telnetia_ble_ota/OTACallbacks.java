package com.telnetia.telnetia_ble_ota;

/**
 * Application callback interface for managing over-the-air firmware updates (OTA).
 *
 * Defined here are the events that can be processed by an application that supports the
 * reporting of update status.
 */
public interface OTACallbacks {

    /**
     * Broadcast the successful initialisation of the call to "OTAManager => init"
     * that requires notification from the remote device.
     *
     * @param address address of the peer module
     */
    void onUpdateInitSuccess(String address);

    /**
     * Broadcast the version currently installed on the given remote device
     *
     * @param address address of the peer module
     * @param version currently installed on the device
     */
    void onUpdateVersionRead(String address, String version);

    /**
     * Broadcast any error condition that can occur
     *
     * @param address address of the peer module
     * @param status code that provides detail on the error condition
     */
    void onUpdateError(String address, OTAStatus status);

    /**
     * Broadcast the update check is complete
     *
     * @param address address of the peer module
     * @param updateRequired true if an update needed
     * @param version the version of the update
     */
    void onUpdateCheckComplete(String address, boolean updateRequired, FirmwareVersion version);

    /**
     * Indicates an update to the transition firmware is required
     *
     * @param address address of the peer module
     */
    void onTransitionUpdateRequired(String address);

    /**
     * Broadcast the successful completion of the call to "OTAManager => continueTransitionUpdate"
     *
     * @param address address of the peer module
     */
    void onTransitionUpdateComplete(String address);

    /**
     * Broadcast the successful completion of the firmware update
     *
     * @param address address of the peer module
     */
    void onUpdateComplete(String address);

    /**
     * Broadcast the current state of the download. Relies on implementation
     *
     * @param address address of the peer module
     * @param totalSent Total number of bytes completed
     * @param fileSize The total expected size of the download
     */
    void onUpdateDataSent( String address, int totalSent, int fileSize );

    /**
     * Broadcast abort complete
     *
     * @param address address of the peer module
     */
    void onUpdateAbort(String address);

    /**
     * Broadcast update start success
     *
     * @param address address of the peer module
     */
    void onUpdateStart(String address);
}
