/*
 * Wraps a bound BLE service behind ConnectModelAPI. It binds the service, listens for the
 * service's local broadcasts and for system bond-state broadcasts, and turns them into
 * EventHandler callbacks. Calls must follow the order init, registerEventHandler, bindService.
 * checkRequirements and startScan only work once onServiceConnected has supplied the service and
 * its BLE manager. Scan and connect attempts are bounded by delayed runnables on a Handler, which
 * are cancelled when a result arrives. The connecting, deviceConnected and bonding flags are
 * shared between the receiver, the timeout runnables and the public calls.
 */
package me.ack.yackme.ota.model;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telnetia.telnetia_ble_command.ErrorCode;
import com.telnetia.telnetia_ble_command.TelnetiaOSBLEManager;

import java.lang.ref.WeakReference;

import me.ack.yackme.ota.common.Util;

/***********************************************************************************************
 * Model of a BLE LE interface. Provides:
 *   - event and error handling 
 */

public class ConnectModel implements ConnectModelAPI {

    /**
     * Set by registerEventHandler. onServiceConnected calls it without a null check, so it must be
     * registered before the service connects.
     */
    EventHandler eventHandler;
    private Context context;
    /**
     * The activity is held weakly and only the application context is kept, so the model does not
     * keep the activity reachable. The activity is read back only for the location-permission
     * check.
     */
    private WeakReference<Activity> activityRef;
    // Telnetia BLE service
    TelnetiaOSBLEService service;
    // Telnetia BLE manager
    TelnetiaOSBLEManager bleManager;
    // Service communication
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection serviceConnection;
    /**
     * One receiver serves both the service's local broadcasts and the system bond-state
     * broadcasts; bindService registers it with both.
     */
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    // Connection data
    boolean serviceBound;
    /**
     * connecting stays true from connect until resetConnectionState or the connect timeout clears
     * it. Until then a further connect is ignored, even while a device is connected.
     */
    boolean connecting;
    boolean deviceConnected;
    /**
     * While bonding is set, a connected broadcast is not reported; the bonded broadcast reports
     * the connection instead.
     */
    boolean bonding;
    /**
     * Name of the last device asked for or reported as connected. It is reused for reconnects and
     * for bond callbacks.
     */
    String deviceName;
    // Timeout data
    private Handler handler;
    private Runnable scanTimeoutTask;
    Runnable connectTimeoutTask;
    /**
     * Scans stop after 25 seconds. A connect attempt with no result broadcast is abandoned after
     * 30 seconds.
     */
    private static final long SCAN_TIMEOUT_MILLIS = 25000;
    private static final long CONNECT_TIMEOUT_MILLIS = 30000;
    
    private final boolean active = false;
    
    public ConnectModel() {
        // Initialise control variables
        serviceBound = false;
        connecting = false;
        deviceConnected = false;
        bonding = false;
    }

    /**
     * Must run before bindService, which uses the context, service connection, broadcast manager
     * and intent filter built here. The Handler is created on the calling thread's Looper, so that
     * thread must have one.
     */
    public void init(Activity activity) {

        // Save passed activity and application context
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();

        // Reset control variables
        bonding = false;

        // Initialise broadcast manager
        initBroadcastManager();

        // Initialise service connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Save the service and get the BLE manager
                TelnetiaOSBLEService.LocalBinder b = (TelnetiaOSBLEService.LocalBinder)binder;
                // The cast requires the binder to be the service's LocalBinder. serviceBound lets
                // unbindService skip unbinding when no connection was made.
                service = b.getService();
                serviceBound = true;
                // From here bleManager is non-null, which startScan, stopScan and connect test
                // before use.
                bleManager = service.getTelnetiaOSBLEManager();
                eventHandler.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; service and bleManager keep their old
                // references.
                serviceBound = false;
            }
        };

        // Initialise receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case "me.ack.yackme.ota.ACTION_SCAN_RESULT": {
                        String deviceName = TelnetiaOSBLEService.getData(intent);
                        if (hasEventHandler()) {
                            eventHandler.onScanResult(deviceName);
                        }
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_CONNECTED": {
                        // The int extra is the count of discovered services. The connect timeout
                        // is cancelled whatever that count is.
                        String name = TelnetiaOSBLEService.getDeviceName(intent);
                        int serviceCount = TelnetiaOSBLEService.getIntData(intent);
                        cancelTimeout(connectTimeoutTask);
                        switch (serviceCount) {
                            // Service discovery did not succeed
                            case 0:
                            case 1:
                                disconnectDevice();
                                notifyError(Error.SERVICE_DISCOVERY_ERROR);
                                break;
                            // Two or more services counts as success. A repeat broadcast after
                            // deviceConnected is set reports nothing more. While bonding, the
                            // connection is reported later by the bonded broadcast.
                            default:
                                if (!deviceConnected) {
                                    deviceConnected = true;
                                    deviceName =  name;
                                    if (!bonding) {
                                        notifyConnected(name);
                                    }
                                }
                        }
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_DISCONNECTED":
                        resetConnectionState();
                        cancelTimeout(connectTimeoutTask);
                        if (hasEventHandler()) {
                            eventHandler.onDisconnected();
                        }
                        break;
                    case "me.ack.yackme.ota.ACTION_ERROR": {
                        ErrorCode error = TelnetiaOSBLEService.getErrorCode(intent);
                        // Stays null for CONNECTION_RECONNECT. notifyError drops a null error, so
                        // a reconnect reports nothing.
                        Error modelError = null;
                        switch (error) {
                            // A failed connect clears both flags so that a new connect call is
                            // accepted.
                            case CONNECT_FAILED:
                                modelError = Error.CONNECT_FAILED;
                                resetConnectionState();
                                cancelTimeout(connectTimeoutTask);
                                break;
                            case DISCONNECT_FAILED:
                                // A disconnect failure changes no state and leaves any pending
                                // connect timeout running.
                                modelError = Error.DISCONNECT_FAILED;
                                break;
                            case DEVICE_ERROR:
                                modelError = Error.DEVICE_ERROR;
                                cancelTimeout(connectTimeoutTask);
                                // Disconnects only if the manager still reports a link.
                                if (bleManager != null && bleManager.isConnected()) {
                                    disconnectDevice();
                                }
                                break;
                            case SERVICE_DISCOVERY_ERROR:
                                modelError = Error.SERVICE_DISCOVERY_ERROR;
                                cancelTimeout(connectTimeoutTask);
                                disconnectDevice();
                                break;
                            case SET_NOTIFY_FAILED:
                                modelError = Error.SET_NOTIFY_FAILED;
                                cancelTimeout(connectTimeoutTask);
                                disconnectDevice();
                                break;
                            case CONNECTION_RECONNECT:
                                // disconnectDevice clears connecting first, so the connect that
                                // follows passes its guard and reuses the stored deviceName.
                                disconnectDevice();
                                connect(deviceName);
                                break;
                            default:
                                modelError = Error.UNEXPECTED_ERROR;
                        }
                        notifyError(modelError);
                        break;
                    }
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                        // Bond changes of other devices are not this connection's.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A missing device extra, or no manager yet, also skips the broadcast; the
                        // match is by address against the manager's current device.
                        if (device == null || bleManager == null || !device.getAddress().equals(bleManager.getAddress())) {
                            break;
                        }
                        // Any bond change for this device cancels the connect timeout, so the
                        // timeout cannot fire while the user is pairing.
                        cancelTimeout(connectTimeoutTask);
                        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                        // Only transitions are acted on. A broadcast whose previous state equals
                        // the new BONDING or BONDED state does nothing.
                        if (state == BluetoothDevice.BOND_BONDING) {
                            // Bonding process in progress
                            if (prevState != BluetoothDevice.BOND_BONDING) {
                                bonding = true;
                                // Request user to pair
                                if (eventHandler != null) {
                                    eventHandler.onBondingRequired(deviceName);
                                }
                            }
                        } else if (state == BluetoothDevice.BOND_BONDED) {
                            // Bonding process complete
                            if (prevState != BluetoothDevice.BOND_BONDED) {
                                // Reports the connection that the connected broadcast held back
                                // while bonding. The bonding flag is left set until the next
                                // connect.
                                notifyConnected(deviceName);
                            }
                        } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                            // Pairing was cancelled or failed
                            bonding = false;
                            // Failed pairing drops the link and is reported as a connect failure.
                            disconnectDevice();
                            notifyError(Error.CONNECT_FAILED);
                        }
                        break;
                    }
                }
            }
        };

        // Initialise receiver intent filter
        initReceiverIntentFilter();
        
        // Initialise timeout handling
        handler = new Handler();
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // On timeout the scan stops and the handler receives onScanTimeout.
                stopScan();
            }
        };
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Clearing connecting lets a new connect through; deviceConnected is left as it
                // is.
                connecting = false;
                if (bleManager != null && bleManager.isConnected()) {
                    disconnectDevice();
                }
                // Report the connect timeout
                if (eventHandler != null) {
                    eventHandler.onError(Error.CONNECT_TIMEOUT);
                }
            }
        };
        
        // Initialise BLE connection state
        resetConnectionState();
    }

    /**
     * Only cancels pending timeouts; receivers and the binding are released by unbindService.
     */
    public void deinit() {

        cancelTimeout(scanTimeoutTask);
        cancelTimeout(connectTimeoutTask);
    }

    // Allows a user of the model to register for model events
    public void registerEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
    
    // Start the BLE service
    public static void startService(Context context) {

        // A started service keeps running after unbinding until stopService is called.
        context.startService(new Intent(context, TelnetiaOSBLEService.class));
    }

    // Stop the BLE service
    public static void stopService(Context context) {
        
        context.stopService(new Intent(context, TelnetiaOSBLEService.class));
    }
    
    public void bindService() {
        
        Intent intent = new Intent(context, TelnetiaOSBLEService.class);
        // onServiceConnected arrives asynchronously, so bleManager may still be unset when this
        // returns.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // These registrations must stay paired with unbindService, which unregisters the receiver
        // from both managers unconditionally.
        broadcastManager.registerReceiver(receiver, intentFilter);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        resetConnectionState();
    }

    public void unbindService() {
        
        cancelTimeout(scanTimeoutTask);
        // Stopping the scan here also sends onScanTimeout to the handler.
        stopScan();
        broadcastManager.unregisterReceiver(receiver);
        context.unregisterReceiver(receiver);
        // Unbinds only when onServiceConnected has run and the service has not since been lost.
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // Start a scan for BLE devices
    public void startScan() {

        // Does nothing before the service has connected. A refused start is reported as
        // SCAN_FAILED, with no timeout posted.
        if (bleManager != null) {
            boolean started = bleManager.startScan();
            if (started) {
                postTimeout(scanTimeoutTask, SCAN_TIMEOUT_MILLIS);
            } else {
                notifyError(Error.SCAN_FAILED);

            }
        }
    }

    // Stop BLE device scan
    final void stopScan() {
        
        // Runs on scan timeout, on connect and on unbind. Each time it tells the handler
        // onScanTimeout, even when no scan was running.
        if (bleManager != null) {
            bleManager.stopScan();
        }
        if (hasEventHandler()) {
            eventHandler.onScanTimeout();
        }
    }
    
    // Connect to a BLE device
    public void connect(String deviceName) { 
        
        // A call made while connecting is set is ignored, along with the device name it carries.
        if (!connecting) {
            connecting = true;
            bonding = false;
            this.deviceName = deviceName;
            // Stop the BLE device scan
            cancelTimeout(scanTimeoutTask);
            stopScan();
            // Connect to the device
            boolean started = bleManager != null && bleManager.connect(this.deviceName);
            if (started) {
                // Cancelled by the connected and disconnected broadcasts, several error codes and
                // bond changes. If none arrives within 30 seconds, connectTimeoutTask reports
                // CONNECT_TIMEOUT.
                postTimeout(connectTimeoutTask, CONNECT_TIMEOUT_MILLIS);
            } else {
                connecting = false;
                notifyError(Error.CONNECT_FAILED);

            }
        }
    }    

    /**
     * Leaves bonding and deviceName alone. Used on init, bind, disconnect, connect failure and
     * disconnected broadcasts.
     */
    final void resetConnectionState() {
        
        deviceConnected = false;
        connecting = false;
    }

    public boolean isBLEEnabled() {
        // Indicate whether BLE is available and enabled
        // This method initialises the BLE manager
        service.initTelnetiaOSBLEManager();

        // Needs the service bound, since service and bleManager are used without checks. The
        // manager is initialised first, then asked whether that worked.
        return bleManager.isInitialised();
    }

    /**
     * Checks run in order and stop at the first failure, which is sent to the handler. For
     * example, with BLE off the handler gets BLE_DISABLED and the permission is never checked. The
     * location-services check applies only from API 23.
     */
    public boolean checkRequirements() {
        
        boolean success = false;
        if (!isBLEEnabled()) {
            eventHandler.onError(Error.BLE_DISABLED);
        } else if (!Util.hasLocationPermission(activityRef.get())) {
            eventHandler.onError(Error.LOCATION_PERMISSION);
        } else if (!Util.isPreMarshmallow() && !Util.isLocationEnabled(context)) {
            eventHandler.onError(Error.LOCATION_DISABLED);
        } else {
            success = true;
        }

        return success;
    }
    
    public void initBroadcastManager() {

        // Depends on context, so it must run after init has set it.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void initReceiverIntentFilter() {

        intentFilter = new IntentFilter();
        // These four actions are the only local broadcasts the receiver gets. Bond changes arrive
        // through the separate system registration in bindService.
        intentFilter.addAction("me.ack.yackme.ota.ACTION_SCAN_RESULT");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_CONNECTED");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_DISCONNECTED");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_ERROR");
    }

    // Disconnect BLE device
    final void disconnectDevice() {
        
        // Flags are reset before the manager call, so a connect made right after is accepted.
        // bleManager must already be set.
        resetConnectionState();
        bleManager.disconnect(false);
    }
    
    private void notifyError(Error error) {

        // A null error, as produced by a reconnect, is dropped.
        if (hasEventHandler() && error != null) {
            eventHandler.onError(error);
        }
    }

    final boolean hasEventHandler() {

        return eventHandler != null;
    }

    private void notifyConnected(String deviceName) {

        if (hasEventHandler()) {
            eventHandler.onConnected(deviceName);
        }
    }
    
    // Add a handler timeout
    private void postTimeout(Runnable timeoutTask, long timeoutMillis) {
        
        // Before init there is no handler, so posting and cancelling do nothing.
        if (handler != null) {
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    // Cancel a handler timeout
    private void cancelTimeout(Runnable timeoutTask) {

        if (handler != null) {
            // removeCallbacks removes every pending post of the task, including repeats queued by
            // postDelayed.
            handler.removeCallbacks(timeoutTask);
        }
    }
}
