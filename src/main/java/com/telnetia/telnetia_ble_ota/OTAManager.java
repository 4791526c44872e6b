package com.telnetia.telnetia_ble_ota;

import android.content.Context;

import com.telnetia.telnetia_ble.BLEHandlerSingleton;
import com.telnetia.telnetia_ble.OTABLEHandler;

/**
 * Public interface for managing over-the-air firmware updates (OTA).
 *
 * Transfers firmware files to BLE peripheral devices and manages the update process,
 * including updating the transition image as well as the application firmware.
 */
public class OTAManager {
    /**
     * Static, so every OTAManager shares one session, and init() on any instance resets it.
     */
    private static final OTASession state = new OTASession();

    /**
     * Enables the OTA system given a remote Bluetooth device address.
     *
     * @param address peer module's Bluetooth address (initialisation fails if null)
     * @param callbacks for continuous post-operation events
     * @return true if the notification of the OTA control could be enabled
     */
    public boolean init( String address, OTACallbacks callbacks ) {
        boolean success = false;
        OTABLEHandler handler = BLEHandlerSingleton.getInstance();
        // Session fields are reset even when init then fails on a null argument.
        state.updateRequired = false;
        state.transitionUpdate = false;
        state.abortRequested = false;
        state.deviceVersion = null;
        state.updateFile = null;
        state.transitionFile = null;
        state.otaInProgress = false;
        state.bleHandler = handler;
        state.callbacks = callbacks;
        state.address = address;
        state.updateSource = OTASession.UpdateSource.LATEST_ANDROID;
        state.otaState = OTAState.INITIALISING;
        if (address != null && state.bleHandler != null && callbacks != null) {
            // The session must receive OTA events before control notifications are enabled.
            state.bleHandler.setOTACallbacks(state);
            state.step = OTASession.Step.INIT;
            success = state.bleHandler.setOTAControlNotify(address, true);
        }
        return success;
    }

    /**
     * De-initialises the ota manager service.
     */
    public void deinit() {
        // The state, step and files are left as they were. isInitialised() returns false
        // afterwards.
        state.bleHandler = null;
        state.callbacks = null;
        state.address = null;
    }

    /**
     * Queries if the ota manager service has been initialised
     *
     * @param callbacks registered ota callbacks instance to test against
     * @return true if the ota manager service has been initialised with the specified callbacks
     */
    public boolean isInitialised( OTACallbacks callbacks ) {
        // The callbacks must be the same instance, not just an equal one.
        return state.callbacks == callbacks && state.bleHandler != null;
    }

    /**
     * Indicates that an OTA operation is in progress. This may be a firmware update or a
     * transition update.
     *
     * @return true if an OTA operation is in progress
     */
    public boolean isOTAInProgress() {
        return state.otaInProgress;
    }

    /**
     * Initiate check to see if given version is latest.
     * Requires device to be init'd.
     * @param version Installed version to check
     * @return true if the latest version matches installed
     */
    public boolean isUpToDate( String version ) {
        return state.isUpToDate( new FirmwareVersion(version) );
    }

    /**
     * Provides the current state of the OTAManager using the OTAState enum.
     *
     * @return an enumeration value of the OTAState enum
     */
    public OTAState getState() {
        return state.otaState;
    }

    /**
     * Initiate reading version of the firmware.
     * Requires device to be init'd.
     * @return true if able to initiate read
     */
    public boolean readFirmwareVersion() {
        boolean success = false;
        // deinit() clears the address as well, so this check keeps the handler from being called
        // after deinit.
        if (state.address != null && state.bleHandler.readFirmwareRev(state.address)) {
            state.otaState = OTAState.READING_VERSION;
            success = true;
        }
        return success;
    }

    public boolean isTransitionUpdateInProgress() {
        return state.transitionUpdate;
    }

    /**
     * Continues the transition update process.
     *
     * @return true if the transition update could be continued
     */
    public boolean continueTransitionUpdate() {
        return state.continueTransitionUpdate();
    }

    /**
     * Checks if updates are required for an application and/or transition files on a
     * BLE peripheral.
     *
     * @param context the activity calling for the version check.
     * @param fileName the name of the firmware file to fetch, or a zero-length string to use
     *                 the latest update source; any other value uses the fallback source.
     * @return true if the check could be started
     */
    public boolean checkForUpdates(final Context context, final String fileName) {
        // A null fileName throws. Any non-empty value selects the fallback source and is passed on
        // as is.
        if (fileName.contentEquals("")) {
            state.updateSource = OTASession.UpdateSource.LATEST_ANDROID;
        } else {
            state.updateSource = OTASession.UpdateSource.LATEST_FALLBACK;
        }
        return state.checkForUpdates(context, fileName);
    }

    /**
     * Return the file size in bytes for the current transition image.
     *
     * @return transition file size in bytes, or -1 if there is no transition file
     */
    public int getTransitionFileSize() {
        return state.transitionFile != null ? state.transitionFile.getDataLength() : -1;
    }

    public int getUpdateFileSize() {
        // Requires state.updateFile to be non-null, unlike getTransitionFileSize().
        return state.updateFile.getDataLength();
    }

    /**
     * Return the version of the current update file.
     *
     * @return a non-null string containing the version number of the current application update
     *         or an empty string is returned where there is no matching file.
     */
    public String getUpdateVersion() {
        FirmwareVersion version;
        if (state.updateFile != null) {
            version = state.updateFile.getVersion();
        } else {
            version = null;
        }
        // A version that is all zero still returns an empty string.
        return version != null ? version.toString() : "";
    }

    /**
     * Sends the entire latest version of the app file to the remote device.
     *
     * PREREQ: Method "checkForUpdates" must have been successfully submitted
     * @return true if no error occurs
     */
    public boolean updateStart() {
        state.transitionUpdate = false;
        // Stays UPDATING even if startUpdate() returns false.
        state.otaState = OTAState.UPDATING;
        return state.startUpdate(state.updateFile);
    }

    /**
     * Sends the transition file to the remote device. If there is no transition file yet,
     * it is looked up first.
     *
     * @param context the activity calling for the version check.
     * @return true if no error occurs
     */
    public boolean transitionUpdateStart( Context context ) {
        state.transitionUpdate = true;
        state.otaState = OTAState.UPDATING_TRANSITION;
        // Without a transition file, this starts an update check for the named file instead of
        // sending. It returns that check's result.
        return state.transitionFile != null
                ? state.startUpdate(state.transitionFile)
                : state.checkForUpdates(context, OTASession.TRANSITION_FILE);
    }

    /**
     * Aborts the update work in progress.
     * PREREQ: Device must be connected and some update work started.
     *
     * @return true if the abort was accepted
     */
    public boolean updateAbort() {
        boolean success = true;
        // state.step must be at least 1 to index the table.
        switch (OTASession.Step.stepCases[state.step - 1]) {
            case 1:
            case 2:
            case 3:
                // only marks the abort as requested
                state.abortRequested = true;
                break;
            // The binary write is stopped before the abort is completed.
            case 4:
                state.step = OTASession.Step.ABORTED;
                state.bleHandler.abortBinaryWrite();
                success = state.completeAbort();
                break;
            case 5:
                state.step = OTASession.Step.ABORTED;
                success = state.completeAbort();
                break;
            default:
                // No state changes for any other step.
                success = false;
                break;
        }
        return success;
    }

}
