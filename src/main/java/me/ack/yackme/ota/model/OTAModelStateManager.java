/*
 * Keeps the OTA model's state for one activity. The state value, progress and its maximum, the
 * version strings, the device name and two flags go into the saved-instance Bundle. The OTA file,
 * which the Bundle never carries, is held by a fragment found or added under a fixed tag. Either
 * constructor attaches that fragment first and then fills the fields, from defaults or from a
 * Bundle. A new file reaches the fragment only through saveOTAFileData, so it must be called after
 * setOTAFileData for the file to be kept.
 */
package me.ack.yackme.ota.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.telnetia.telnetia_ble_ota.OTAFile;

/***********************************************************************************************
 * Model state manager for the OTA model. Provides:
 *   - state machine
 *   - state save and restoration
 */

public class OTAModelStateManager {
    // Logging identifier
    private static final String TAG = OTAModelStateManager.class.getSimpleName();
    // Retained fragment
    private RetainedFragment retainedFragment;
    // Model state
    public enum State { INITIALISING, READING_VERSION, CHECKING_FOR_UPDATE, READY, UPDATING_TRANSITION, UPDATING, UP_TO_DATE, REBOOTING, COMPLETE, ERROR };
    /**
     * Not null after construction: loadState replaces a missing or null saved state with
     * INITIALISING.
     */
    private State state;
    private int progress;
    private int progressMax;
    private String currentVersion;
    private String latestVersion;
    private OTAFile otaFile;
    private String deviceName;
    /**
     * These two flags take their starting values only from these declarations. loadDefaults leaves
     * them unchanged, and only loadState reads them from a Bundle.
     */
    private boolean disconnecting = false;
    private boolean reconnect = true;
    
    /**
     * loadDefaults runs after the attach, so a file picked up from an existing fragment is cleared
     * here.
     */
    public OTAModelStateManager(Activity activity) {
        
        // Attach retained fragment
        attachRetainedFragment(activity);
        // Load default state
        loadDefaults();
    }
    
    /**
     * With a non-null Bundle, a file read from an existing fragment is kept, since loadState never
     * touches otaFile. A null Bundle falls back to loadDefaults, which clears it.
     */
    public OTAModelStateManager(Activity activity, Bundle savedState) {

        // Attach retained fragment
        attachRetainedFragment(activity);
        // Load state
        loadState(savedState);
    }

    // Attach the retained OTA data fragment
    private void attachRetainedFragment(Activity activity) {
        
        // Get fragment
        final FragmentManager fm = activity.getFragmentManager();
        // A fragment already stored under the tag is reused; the cast requires it to be a
        // RetainedFragment.
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("OTA_DATA_FRAGMENT");
        // commit only schedules the add. A lookup by tag before the transaction runs still finds
        // nothing, so a second manager built in between would add another fragment.
        if (retainedFragment == null) {
            // Create it because it doesn't exist
            retainedFragment = new RetainedFragment();
            // Add it
            fm.beginTransaction().add(retainedFragment, "OTA_DATA_FRAGMENT").commit();
        } else if (retainedFragment != null) {
            // The file is copied from the fragment only on reuse; a new fragment leaves otaFile
            // unchanged.
            otaFile = retainedFragment.getFile();
        }
    }
    
    // Save OTA file data in the retained fragment
    public void saveOTAFileData() {
        // Copies the current file reference into the fragment, which setOTAFileData alone does not
        // do.
        if (retainedFragment != null) {
            retainedFragment.setFile(otaFile);
        }
    }
    
    // Save model state
    public void saveState(Bundle savedInstanceState) {

        // The State enum is stored as a Serializable; the OTA file is not written to the Bundle.
        savedInstanceState.putSerializable("SAVED_STATE", state);
        savedInstanceState.putInt("SAVED_PROGRESS", progress);
        savedInstanceState.putInt("SAVED_PROGRESS_MAX", progressMax);
        savedInstanceState.putString("SAVED_CURRENT_VERSION", currentVersion);
        savedInstanceState.putString("SAVED_LATEST_VERSION", latestVersion);
        savedInstanceState.putString("SAVED_DEVICE_NAME", deviceName);
        savedInstanceState.putBoolean("SAVED_DISCONNECTING", disconnecting);
        savedInstanceState.putBoolean("SAVED_RECONNECT", reconnect);
    }

    // Load default state
    public void loadDefaults() {

        state = State.INITIALISING;
        progress = 0;
        // Also the fallback in loadState, so progress starts at 0 of 30000.
        progressMax = 30000;
        otaFile = null;
        currentVersion = "";
        latestVersion = "";
        deviceName = "";
    }

    // Load model state, using defaults for any value not saved in the bundle
    public void loadState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // A Bundle without this key, or with a null value, yields INITIALISING. Each later
            // value falls back to the same default that loadDefaults uses, and the two flags fall
            // back to false and true.
            state = (State)savedInstanceState.getSerializable("SAVED_STATE");
            if (state == null) {
                state = State.INITIALISING;
            }
            progress = savedInstanceState.getInt("SAVED_PROGRESS", 0);
            progressMax = savedInstanceState.getInt("SAVED_PROGRESS_MAX", 30000);
            currentVersion = savedInstanceState.getString("SAVED_CURRENT_VERSION", "");
            latestVersion = savedInstanceState.getString("SAVED_LATEST_VERSION", "");
            deviceName = savedInstanceState.getString("SAVED_DEVICE_NAME", "");
            disconnecting = savedInstanceState.getBoolean("SAVED_DISCONNECTING", false);
            reconnect = savedInstanceState.getBoolean("SAVED_RECONNECT", true);
        } else {
            loadDefaults();
        }

    }

    // State
    public State getState() {
        return state;
    }

    public void setState(State newState) {
        // No transition is checked, so any state can follow any other.
        state = newState;
    }

    // Progress
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    // Progress max
    public int getProgressMax() {
        return progressMax;
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    // Current version
    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    // Latest version
    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    // OTA file data
    public OTAFile getOTAFile() {
        return otaFile;
    }

    public void setOTAFileData(OTAFile otaFile) {
        // Changes only this field; saveOTAFileData must follow for the fragment to hold the file.
        this.otaFile = otaFile;
    }

    // Disconnecting flag
    public boolean isDisconnecting() {
        return disconnecting;
    }

    public void setDisconnecting(boolean disconnecting) {
        this.disconnecting = disconnecting;
    }

    // Device name
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    // Reconnect
    public boolean getReconnect() {
        return reconnect;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }
}
