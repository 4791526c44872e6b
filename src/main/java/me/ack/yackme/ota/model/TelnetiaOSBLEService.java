/*
 * Owns one BLE manager and one OTA manager for the app, and both screens reach them through the
 * LocalBinder. The service registers itself as the receiver of both managers' callbacks. Each
 * callback becomes an in-process broadcast whose action is PREFIX plus an event name. Receivers
 * read the extras back with the static getters, which use the same keys. OTA can only start after
 * a connection, because initOTAManager takes the BLE manager's current address.
 */
package me.ack.yackme.ota.model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telnetia.telnetia_ble_command.BLECallbacks;
import com.telnetia.telnetia_ble_command.ErrorCode;
import com.telnetia.telnetia_ble_command.TelnetiaOSBLEManager;
import com.telnetia.telnetia_ble_ota.FirmwareVersion;
import com.telnetia.telnetia_ble_ota.OTACallbacks;
import com.telnetia.telnetia_ble_ota.OTAManager;
import com.telnetia.telnetia_ble_ota.OTAStatus;

/**
 * Service that holds the BLE and OTA managers for both screens, and turns their events into the
 * local broadcasts that ConnectModel and OTAModel receive.
 */
public class TelnetiaOSBLEService extends Service implements BLECallbacks, OTACallbacks {
    /**
     * Shared by the action names and the extra keys, so every action and key this service uses
     * begins with the same string.
     */
    private static final String PREFIX = "me.ack.yackme.ota.";
    private static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    private static final String EXTRA_DEVICE_NAME = PREFIX + "EXTRA_DEVICE_NAME";
    private static final String EXTRA_INT_DATA = PREFIX + "EXTRA_INT_DATA";
    private static final String EXTRA_ERROR = PREFIX + "EXTRA_ERROR";
    private static final String EXTRA_VERSION = PREFIX + "EXTRA_VERSION";
    private static final String EXTRA_UP_TO_DATE = PREFIX + "EXTRA_UP_TO_DATE";
    private static final String EXTRA_BYTE_DATA = PREFIX + "EXTRA_BYTE_DATA";

    /**
     * Returned for every bind, so all bound clients get this same service instance.
     */
    private final IBinder binder = new LocalBinder();
    private TelnetiaOSBLEManager bleManager;
    /**
     * Created with the service, while bleManager has to wait for onCreate, where the service can
     * pass itself as both Context and BLECallbacks.
     */
    private final OTAManager otaManager = new OTAManager();

    public class LocalBinder extends Binder {
        public TelnetiaOSBLEService getService() {
            return TelnetiaOSBLEService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager = new TelnetiaOSBLEManager(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public TelnetiaOSBLEManager getTelnetiaOSBLEManager() {
        return bleManager;
    }

    /**
     * Sets up Bluetooth; the manager's isInitialised() then tells whether it is there and on.
     */
    public boolean initTelnetiaOSBLEManager() {
        return bleManager.init();
    }

    public OTAManager getOTAManager() {
        return otaManager;
    }

    /**
     * Starts OTA with the connected module, reporting to this service.
     */
    public boolean initOTAManager() {
        // Needs the BLE manager to be connected, since the address of the connected module is what
        // is handed to the OTA manager.
        return otaManager.init(bleManager.getAddress(), this);
    }

    //region Broadcast readers
    public static String getData(Intent intent) {
        return intent.getStringExtra(EXTRA_DATA);
    }

    public static String getDeviceName(Intent intent) {
        return intent.getStringExtra(EXTRA_DEVICE_NAME);
    }

    public static int getIntData(Intent intent) {
        // A missing extra reads as 0, so a receiver can't tell it apart from a zero count.
        return intent.getIntExtra(EXTRA_INT_DATA, 0);
    }

    public static ErrorCode getErrorCode(Intent intent) {
        return (ErrorCode) intent.getSerializableExtra(EXTRA_ERROR);
    }

    public static String getVersion(Intent intent) {
        return intent.getStringExtra(EXTRA_VERSION);
    }

    public static boolean getIsUpToDate(Intent intent) {
        // A missing extra reads as false, meaning not up to date.
        return intent.getBooleanExtra(EXTRA_UP_TO_DATE, false);
    }

    public static byte[] getByteData(Intent intent) {
        return intent.getByteArrayExtra(EXTRA_BYTE_DATA);
    }
    //endregion

    private Intent action(String name) {
        // For example, action("ACTION_DONE") gives the action string PREFIX followed by
        // ACTION_DONE.
        return new Intent(PREFIX + name);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only within this process, and only to receivers
        // registered through it, not to those registered on a Context.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //region BLE events
    @Override
    public void onScanResult(String name, String address) {
        // Only the advertised name is sent. The address is dropped, so receivers list and pick
        // modules by name.
        broadcast(action("ACTION_SCAN_RESULT").putExtra(EXTRA_DATA, name));
    }

    @Override
    public void onConnected(String address, int serviceCount) {
        // The name comes from the manager rather than from the callback's address, and the number
        // of services found is sent as the int extra.
        broadcast(action("ACTION_CONNECTED").putExtra(EXTRA_DEVICE_NAME, bleManager.getDeviceName())
                .putExtra(EXTRA_INT_DATA, serviceCount));
    }

    @Override
    public void onDisconnected(String address) {
        broadcast(action("ACTION_DISCONNECTED"));
    }

    @Override
    public void onError(String address, ErrorCode error) {
        broadcast(action("ACTION_ERROR").putExtra(EXTRA_ERROR, error));
    }
    //endregion

    //region OTA events
    @Override
    public void onUpdateInitSuccess(String address) {
        broadcast(action("ACTION_OTA_INIT").putExtra(EXTRA_DEVICE_NAME, bleManager.getDeviceName()));
    }

    @Override
    public void onUpdateVersionRead(String address, String version) {
        broadcast(action("ACTION_OTA_VERSION_READ").putExtra(EXTRA_VERSION, version));
    }

    @Override
    public void onUpdateError(String address, OTAStatus status) {
        // The status is sent as its raw bytes, so receivers have to decode it themselves.
        broadcast(action("ACTION_OTA_ERROR").putExtra(EXTRA_BYTE_DATA, status.getBytes()));
    }

    @Override
    public void onUpdateCheckComplete(String address, boolean updateRequired, FirmwareVersion version) {
        // The flag is inverted: updateRequired true is sent as up to date false. The version
        // travels as its string form.
        broadcast(action("ACTION_OTA_CHECK").putExtra(EXTRA_UP_TO_DATE, !updateRequired)
                .putExtra(EXTRA_VERSION, version.toString()));
    }

    @Override
    public void onTransitionUpdateRequired(String address) {
        broadcast(action("ACTION_OTA_TRANSITION_REQUIRED"));
    }

    @Override
    public void onTransitionUpdateComplete(String address) {
        broadcast(action("ACTION_OTA_TRANSITION_COMPLETE"));
    }

    @Override
    public void onUpdateComplete(String address) {
        broadcast(action("ACTION_OTA_DONE"));
    }

    @Override
    public void onUpdateDataSent(String address, int totalSent, int fileSize) {
        // Only the running total is sent, not fileSize, so the receiver has to know the file
        // length from somewhere else.
        broadcast(action("ACTION_OTA_DATA_SENT").putExtra(EXTRA_INT_DATA, totalSent));
    }

    @Override
    public void onUpdateAbort(String address) {
        broadcast(action("ACTION_OTA_ABORT"));
    }

    @Override
    public void onUpdateStart(String address) {
        broadcast(action("ACTION_OTA_START"));
    }
    //endregion
}
