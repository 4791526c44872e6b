/*
 * Drives an over-the-air firmware update of a BLE device from the app side. Callers call init() to
 * build the receiver, service connection, intent filter, Handler and timeout tasks. They then call
 * bindService() to bind the local BLE service and listen for its broadcasts. Each broadcast
 * cancels the pending command timeout, updates OTAModelStateManager and forwards state, progress,
 * version or error events to the one registered ModelEventListener. Commands such as initOTA,
 * readFirmwareVersion, checkForUpdates, startUpdate and abortUpdate ask the OTAManager to act and
 * arm a 10 s timeout that the next broadcast clears. After a finished update the device is
 * disconnected, and reconnect() waits 15 s before reconnecting with up to three 20 s retries.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telnetia.telnetia_ble_command.ErrorCode;
import com.telnetia.telnetia_ble_command.TelnetiaOSBLEManager;
import com.telnetia.telnetia_ble_ota.OTAManager;
import com.telnetia.telnetia_ble_ota.OTAStatus;

import me.ack.yackme.ota.common.Settings;
import me.ack.yackme.ota.common.SettingsManager;
import me.ack.yackme.ota.model.OTAModelStateManager.State;

/**
 * Model behind the OTA screen. It binds to TelnetiaOSBLEService, turns its local broadcasts into
 * OTAModelStateManager states and listener calls, and runs its timeouts on a Handler. init() must
 * run before bindService(), and the OTA and BLE managers stay null until the service connection
 * delivers them.
 */
public class OTAModel implements OTAModelAPI {
    //region Members
    //---------------------------------------------------------------------------------------------
    static final String TAG = OTAModel.class.getSimpleName();
    /**
     * The single event sink; registerEventListener replaces it, and every use checks it for null,
     * so events are dropped while none is registered.
     */
    OTAModelAPI.ModelEventListener listener;

    /**
     * Holds the restorable screen state (state, progress, versions, device name, reconnect and
     * disconnecting flags); created in the constructor, so it exists for every later call.
     */
    OTAModelStateManager stateManager;

    /**
     * Created in init(); postDelayedTask and cancelTask skip while it is null, but the direct
     * handler.postDelayed calls in the receiver and retry tasks need init() to have run.
     */
    Handler handler;
    /**
     * Armed for 10 s after each OTA command and cleared by any broadcast; if it fires it reports
     * FAILED_TO_GET_IMAGE while checking for updates or COMMAND_TIMEOUT otherwise.
     */
    Runnable updateTimeoutTask;
    /**
     * Armed for 5 s after a disconnect request; cleared by ACTION_DISCONNECTED or
     * DISCONNECT_FAILED, else it reports DISCONNECT_TIMEOUT.
     */
    Runnable disconnectTimeoutTask;
    /**
     * Armed for 5 s by bindService and cleared in onServiceConnected, else it reports
     * SERVICE_BIND_TIMEOUT.
     */
    Runnable bindTimeoutTask;
    /**
     * Retries the connection to the stored device name and reposts itself every 20 s.
     */
    Runnable connectTimeoutTask;
    /**
     * Kept as a field so scheduleRebootPoll and cancelRebootTimeout remove the same instance that
     * was posted.
     */
    Runnable rebootTimeoutTask;

    /**
     * Counts retries made by connectTimeoutTask; reset to 0 when a connection is established or
     * after the retries give up.
     */
    int connectRetryCount = 0;

    /**
     * Set true in onServiceConnected and false on unbind or service loss; unbindService only calls
     * Context.unbindService while it is true.
     */
    boolean serviceBound = false;
    /**
     * Marks a disconnection requested by unbindService so onServiceDisconnected stays silent;
     * onServiceDisconnected clears it again.
     */
    boolean unbinding = false;

    /**
     * Milliseconds waited so far after a reboot, advanced by 100 per poll tick and sent to the
     * listener as progress.
     */
    int rebootWaitMs = 0;

    /**
     * Service and both managers are set by onServiceConnected; methods that use otaManager or
     * bleManager directly need the bind to have completed.
     */
    TelnetiaOSBLEService service;
    OTAManager otaManager;
    TelnetiaOSBLEManager bleManager;
    /**
     * Null until loadSettings or saveSettings runs; checkForUpdates and the ACTION_OTA_CHECK
     * branch read it without a null check.
     */
    Settings settings;

    /**
     * Each 100 ms tick adds 100 to rebootWaitMs and reports it; the 150th tick reaches 15000,
     * resets the counter, asks bleManager to connect to the stored device name and arms the 20 s
     * connect timeout instead of rescheduling.
     */
    private Runnable makeRebootPollTask() {
        return new Runnable() {
            @Override
            public void run() {
                rebootWaitMs += 100;
                if (listener != null) {
                    listener.onProgressUpdate(rebootWaitMs);
                }
                if (rebootWaitMs < 15000L) {
                    scheduleRebootPoll();
                } else {
                    rebootWaitMs = 0;
                    bleManager.connect(stateManager.getDeviceName());
                    postDelayedTask(connectTimeoutTask, 20000L);
                }
            }
        };
    }

    /**
     * Stores the state and tells the listener, but unlike applyStateChanges sends no progress or
     * version values.
     */
    final void setState(OTAModelStateManager.State newState) {
        stateManager.setState(newState);
        notifyStateChanged(newState);
    }

    /**
     * Both task helpers skip quietly when init() has not created the handler yet.
     */
    private void postDelayedTask(Runnable task, long ms) {
        if (handler != null) {
            handler.postDelayed(task, ms);
        }
    }

    private void cancelTask(Runnable task) {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    private void notifyStateChanged(OTAModelStateManager.State newState) {
        if (listener != null) {
            listener.onOTAStateChanged(newState);
        }
    }

    private void notifyProgressMax(int max) {
        if (listener != null) {
            listener.onProgressUpdateMax(max);
        }
    }

    //---------------------------------------------------------------------------------------------
    //endregion

    public OTAModel(Activity activity) {
        // Built here rather than in init(), so saveState and loadState work as soon as the model
        // exists.
        stateManager = new OTAModelStateManager(activity);
    }

    //region Broadcast Receiver
    //---------------------------------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in init(); registered by bindService and unregistered by unbindService.
     */
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter intentFilter;
    //---------------------------------------------------------------------------------------------
    //endregion

    //region Service Connection
    //---------------------------------------------------------------------------------------------
    private ServiceConnection serviceConnection;
    //---------------------------------------------------------------------------------------------
    //endregion

    //region Interface Methods
    //---------------------------------------------------------------------------------------------

    @Override
    public void saveSettings(Activity activity, Settings settings) {
        // Keeps the in-memory copy in step with what is persisted.
        this.settings = settings;
        SettingsManager.saveSettings(activity, settings);
    }

    @Override
    public void loadSettings(Activity activity) {
        settings = SettingsManager.loadSettings(activity);
    }

    @Override
    public void saveState(Bundle state) {
        if (stateManager != null) {
            stateManager.saveState(state);
        } else {
            reportError(Error.UNINITIALISED);
        }
    }

    @Override
    public void loadState(Bundle state) {
        // A null Bundle means a fresh start, so defaults are loaded instead of restored values.
        if (stateManager != null) {
            if (state != null) {
                stateManager.loadState(state);
            } else {
                stateManager.loadDefaults();
            }
        } else {
            reportError(Error.UNINITIALISED);
        }
        // Runs on every path, so the listener gets progress and version values even after an
        // error; an ERROR state is not resent because applyStateChanges skips it.
        applyStateChanges();
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public State getState() {
        return stateManager.getState();
    }

    @Override
    public void startUpdate(Context context) {
        // Progress is cleared before the start request, so a failed start still leaves it at 0.
        stateManager.setProgress(0);
        // On success the 10 s command timeout is armed and UPDATING begins with the update file
        // size as its progress maximum.
        if (!otaManager.updateStart()) {
            reportError(Error.OTA_ERROR_INIT_FAILED);
        } else {
            postDelayedTask(updateTimeoutTask, 10000L);
            beginStateWithProgress(State.UPDATING, otaManager.getUpdateFileSize());
        }
    }

    /**
     * Resets progress, sets the maximum and state, then pushes them and both versions to the
     * listener in one applyStateChanges call.
     */
    private void beginStateWithProgress(State state, int progressMax) {
        stateManager.setProgress(0);
        stateManager.setProgressMax(progressMax);
        stateManager.setState(state);
        applyStateChanges();
    }

    @Override
    public void startTransitionUpdate(Context context) {
        // Same pattern as startUpdate, but with the transition image and its file size as the
        // maximum.
        if (!otaManager.transitionUpdateStart(context)) {
            reportError(Error.OTA_ERROR_INIT_FAILED);
        } else {
            postDelayedTask(updateTimeoutTask, 10000L);
            beginStateWithProgress(State.UPDATING_TRANSITION, otaManager.getTransitionFileSize());
        }
    }

    @Override
    public void checkForUpdates(Context context) {
        // While a transition update runs, a check starts the normal update straight away, with no
        // download check and no command timeout.
        if (otaManager.isTransitionUpdateInProgress()) {
            //This is when the transition wants an extra update
            beginStateWithProgress(State.UPDATING, otaManager.getUpdateFileSize());
            if (listener != null) {
                listener.onUpdateVersionChanged(otaManager.getUpdateVersion());
            }
            otaManager.continueTransitionUpdate();
        } else {
            // Settings must be loaded before this runs, since useLatest() is read directly.
            String fileName = "";
            if (!settings.useLatest()) {
                // With a chosen file "abc-1.0" the file name becomes "truconnect-abc-1.0.bin". When
                // useLatest() is set, the file name stays empty.
                fileName = String.format("truconnect-%s.bin", settings.getFirmwareFilename());
            }
            otaManager.checkForUpdates(context, fileName);
            // The state is set before the timer, so if the 10 s timeout fires while still
            // CHECKING_FOR_UPDATE it reports FAILED_TO_GET_IMAGE.
            setState(State.CHECKING_FOR_UPDATE);
            postDelayedTask(updateTimeoutTask, 10000L);
        }
    }

    @Override
    public void abortUpdate() {
        // A successful abort request only arms the timeout; the state returns to READY when
        // ACTION_OTA_ABORT arrives.
        if (!otaManager.updateAbort()) {
            reportError(Error.ABORT_FAILED);
        } else {
            postDelayedTask(updateTimeoutTask, 10000L);
        }
    }

    @Override
    public void deinit() {
        // Does nothing before the service connection has set otaManager.
        if (otaManager != null) {
            otaManager.deinit();
        }
    }

    @Override
    public void bindService(Context context) {
        // If onServiceConnected does not arrive within 5 s of this request, SERVICE_BIND_TIMEOUT
        // is reported.
        context.bindService(new Intent(context, TelnetiaOSBLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        postDelayedTask(bindTimeoutTask, 5000L);
        // broadcastManager is null only before init(); then the receiver is not registered and
        // SERVICE_BIND_ERROR is reported, though the bind request was already sent.
        if (broadcastManager != null) {
            broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        } else {
            reportError(Error.SERVICE_BIND_ERROR);
        }
    }

    @Override
    public void unbindService(Context context) {
        // serviceBound keeps a second call from unbinding again; unbinding is set before the call
        // so the resulting disconnect counts as expected.
        if (serviceBound) {
            serviceBound = false;
            unbinding = true;
            context.unbindService(serviceConnection);
        }
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
        } else {
            reportError(Error.SERVICE_UNBIND_ERROR);
        }
    }

    @Override
    public void init(Activity activity) {
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast from the service counts as a reply to the last command, so the 10
                // s timeout is cleared before dispatch, error broadcasts included.
                cancelTask(updateTimeoutTask);

                String action = intent.getAction();
                // Only actions in intentFilter are delivered; filtered actions without a case here
                // have no effect.
                switch (action) {
                    //region Error action
                    case "me.ack.yackme.ota.ACTION_ERROR": {
                        // error stays null for the cases that recover by reconnecting instead of
                        // reporting.
                        ErrorCode errorCode = TelnetiaOSBLEService.getErrorCode(intent);
                        Error error = null;
                        switch (errorCode) {
                            case CONNECTION_RECONNECT:
                                // A reconnect counts as a fresh connection, so it clears the
                                // connect timeout and resets the retry count.
                                onConnectionEstablished();
                                break;
                            case CONNECT_FAILED:
                                // Cancelling and then running the task directly starts the next
                                // retry now instead of after the pending 20 s wait; the task
                                // reposts itself or gives up after three retries.
                                cancelConnectTimeout();
                                connectTimeoutTask.run();
                                break;
                            case CONNECTION_LOST:
                                // Losing the link while REBOOTING is reported as a
                                // reboot-reconnect failure, chosen by whether a transition update
                                // is running.
                                if (stateManager.getState() == State.REBOOTING) {
                                    if (otaManager.isTransitionUpdateInProgress()) {
                                        //Reboot connection lost after starting transition switch
                                        error = Error.OTA_ERROR_CONNECT_REBOOT_TRANS;
                                    } else {
                                        //Reboot connection lost after normal OTA
                                        error = Error.OTA_ERROR_CONNECT_REBOOT;
                                    }
                                } else {
                                    // Outside a reboot, a lost link is retried only when the
                                    // reconnect flag is set; otherwise CONNECTION_LOST is
                                    // reported.
                                    if (stateManager.getReconnect()) {
                                        cancelConnectTimeout();
                                        connectTimeoutTask.run();
                                    } else {
                                        error = Error.CONNECTION_LOST;
                                    }
                                }
                                break;
                            case DISCONNECT_FAILED:
                                // Clearing the flag and the timer keeps the 5 s disconnect timeout
                                // from reporting a second error.
                                stateManager.setDisconnecting(false);
                                cancelDisconnectTimeout();
                                error = Error.DISCONNECT_FAILED;
                                break;
                            case COMMAND_TIMEOUT:
                                error = Error.COMMAND_TIMEOUT;
                                // abortUpdate runs before the error is reported, so a failed abort
                                // sends ABORT_FAILED first and COMMAND_TIMEOUT second.
                                abortUpdate();
                                break;
                            case DEVICE_ERROR:
                                // Settles any pending disconnect, closes the link without clearing
                                // the cache, then picks the error by whether a reboot was in
                                // progress.
                                if (stateManager.isDisconnecting()) {
                                    stateManager.setDisconnecting(false);
                                    cancelDisconnectTimeout();
                                }
                                if (bleManager != null) {
                                    bleManager.disconnect(false);
                                }
                                if (stateManager.getState() == State.REBOOTING) {
                                    if (otaManager.isTransitionUpdateInProgress()) {
                                        error = Error.OTA_ERROR_CONNECT_REBOOT_TRANS;
                                    } else {
                                        error = Error.OTA_ERROR_CONNECT_REBOOT;
                                    }
                                } else {
                                    error = Error.COMMUNICATION_ERROR;
                                }
                                break;
                            case SET_NOTIFY_FAILED:
                                error = Error.OTA_ERROR_INIT_FAILED;
                                break;
                            default:
                                error = Error.UNEXPECTED_ERROR;
                                break;
                        }
                        // Null means the case was handled by a reconnect and nothing is reported.
                        if (error != null) {
                            reportError(error);
                        }
                        break;
                    }
                    //endregion

                    //region Connection actions
                    case "me.ack.yackme.ota.ACTION_CONNECTED":
                        onConnectionEstablished();
                        break;

                    case "me.ack.yackme.ota.ACTION_DISCONNECTED":
                        // The disconnect timeout is cleared on every disconnect; the OTA manager
                        // is deinitialised only when no reconnect is expected, so it stays set up
                        // across a post-update reboot.
                        cancelDisconnectTimeout();
                        if (!getReconnect()) {
                            otaManager.deinit();
                        }
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                        break;
                    //endregion

                    //region OTA actions
                    case "me.ack.yackme.ota.ACTION_OTA_INIT": {
                        // Stored because the reboot poll and the retry task reconnect by this
                        // name.
                        String deviceName = TelnetiaOSBLEService.getDeviceName(intent);
                        stateManager.setDeviceName(deviceName);
                        setState(State.READING_VERSION);
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_OTA_VERSION_READ": {
                        String currentVersion = TelnetiaOSBLEService.getVersion(intent);
                        // A null version is ignored, keeping any earlier value.
                        if (currentVersion != null) {
                            stateManager.setCurrentVersion(currentVersion);
                            if (listener != null) {
                                listener.onCurrentVersionRead(currentVersion);
                            }
                        }
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_OTA_CHECK": {
                        boolean isUpToDate = TelnetiaOSBLEService.getIsUpToDate(intent);
                        String version = TelnetiaOSBLEService.getVersion(intent);
                        // Read once so the progress maximum and the no-data check use the same
                        // size.
                        int fileSize = otaManager.getUpdateFileSize();

                        // Prefix the version with the variant of the chosen firmware file
                        if (!settings.useLatest() && version != null && !version.contains("-")) {
                            String file = settings.getFirmwareFilename();
                            if (file.contains("-")) {
                                String variant = file.substring(0, file.indexOf('-'));
                                version = String.format("%s-%s", variant, version);
                            }
                        }
                        // Stored and sent even when null, before the data check below.
                        stateManager.setLatestVersion(version);
                        if (listener != null) {
                            listener.onUpdateVersionChanged(version);
                        }
                        // Both a version and a positive size are needed, else OTA_ERROR_NO_DATA is
                        // reported; the state then follows the service's up-to-date flag.
                        if (version != null && fileSize > 0) {
                            stateManager.setProgressMax(fileSize);
                            notifyProgressMax(fileSize);
                            setState(isUpToDate ? State.UP_TO_DATE : State.READY);
                        } else {
                            reportError(Error.OTA_ERROR_NO_DATA);
                        }
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_OTA_START":
                        // Only a transition update resets the maximum here; a normal update got
                        // its maximum from beginStateWithProgress.
                        if (stateManager.getState() == State.UPDATING_TRANSITION) {
                            int fileSize = otaManager.getTransitionFileSize();
                            stateManager.setProgressMax(fileSize);
                            notifyProgressMax(fileSize);
                        }
                        break;
                    case "me.ack.yackme.ota.ACTION_OTA_DATA_SENT": {
                        // The int payload is stored and forwarded unchanged as the progress value.
                        int progress = TelnetiaOSBLEService.getIntData(intent);
                        stateManager.setProgress(progress);
                        if (listener != null) {
                            listener.onProgressUpdate(progress);
                        }
                        break;
                    }
                    case "me.ack.yackme.ota.ACTION_OTA_DONE":
                        // Setting reconnect makes the following ACTION_DISCONNECTED keep the OTA
                        // manager; the disconnect runs 500 ms later and then gets the 5 s
                        // disconnect timeout.
                        setState(State.REBOOTING);
                        stateManager.setReconnect(true);
                        handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            bleManager.disconnect(false);
                                            postDelayedTask(disconnectTimeoutTask, 5000L);
                                        }
                                    }
                                , 500);
                        break;
                    case "me.ack.yackme.ota.ACTION_OTA_ABORT":
                        // An abort always returns to READY, whatever the previous state was.
                        setState(State.READY);
                        break;
                    case "me.ack.yackme.ota.ACTION_OTA_ERROR":
                        // OTAStatus parses the byte payload; its code picks the Error, and any
                        // code not listed becomes UNEXPECTED_ERROR.
                        OTAStatus otaStatus = new OTAStatus(TelnetiaOSBLEService.getByteData(intent));
                        Error error;
                        switch (otaStatus.getCode()) {
                            case 1:
                                error = Error.OTA_ERROR_UNSUPPORTED_COMMAND;
                                break;
                            case 2:
                                error = Error.OTA_ERROR_ILLEGAL_STATE;
                                break;
                            case 3:
                                error = Error.OTA_ERROR_VERIFICATION_FAILED;
                                break;
                            case 4:
                                error = Error.OTA_ERROR_INVALID_IMAGE;
                                break;
                            case 8:
                                error = Error.OTA_ERROR_INVALID_VERSION;
                                break;
                            case 7:
                                error = Error.OTA_ERROR_INVALID_APPID;
                                break;
                            case 5:
                                error = Error.OTA_ERROR_INVALID_IMAGE_SIZE;
                                break;
                            case 6:
                                error = Error.OTA_ERROR_MORE_DATA;
                                break;
                            case OTAStatus.NO_INTERNET:
                                error = Error.OTA_ERROR_NO_INTERNET;
                                break;
                            case OTAStatus.FAILED_TO_GET_IMAGE:
                                error = Error.OTA_ERROR_FAILED_TO_GET_IMAGE;
                                // Clears the latest version so later state replays send an empty
                                // one.
                                stateManager.setLatestVersion("");
                                break;
                            case OTAStatus.INIT_FAILED:
                                error = Error.OTA_ERROR_INIT_FAILED;
                                break;
                            case OTAStatus.ABORT_FAILED:
                                error = Error.OTA_ERROR_ABORT_FAILED;
                                break;
                            case OTAStatus.COMMUNICATION_ERROR:
                                error = Error.OTA_ERROR_COMMUNICATION_ERROR;
                                break;
                            default:
                                error = Error.UNEXPECTED_ERROR;
                                break;
                        }
                        reportError(error);
                        break;
                    //endregion

                    //region Transition update actions
                    case "me.ack.yackme.ota.ACTION_OTA_TRANSITION_REQUIRED":
                        // The state returns to READY, and the transition file size becomes the
                        // progress maximum only when a listener is registered.
                        setState(State.READY);
                        if (listener != null) {
                            listener.onTransitionUpdateRequired();
                            int transitionMax = otaManager.getTransitionFileSize();
                            stateManager.setProgressMax(transitionMax);
                            listener.onProgressUpdateMax(transitionMax);
                        }
                        break;
                    case "me.ack.yackme.ota.ACTION_OTA_TRANSITION_COMPLETE":
                        // Same reboot sequence as ACTION_OTA_DONE; the listener hears of
                        // completion at once, before the delayed disconnect runs.
                        setState(State.REBOOTING);
                        stateManager.setReconnect(true);
                        handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            bleManager.disconnect(false);
                                            postDelayedTask(disconnectTimeoutTask, 5000L);
                                        }
                                    }
                                , 500);
                        if (listener != null) {
                            listener.onTransitionUpdateComplete();
                        }
                        break;
                    //endregion
                }
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Cancelled first so the 5 s bind timer cannot report after a successful bind.
                cancelTask(bindTimeoutTask);
                // The cast holds only for the in-process binder of TelnetiaOSBLEService.
                TelnetiaOSBLEService.LocalBinder localBinder = (TelnetiaOSBLEService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;

                bleManager = service.getTelnetiaOSBLEManager();
                otaManager = service.getOTAManager();

                // The model expects the service to hold an existing link; if it is gone by bind
                // time, CONNECTION_LOST is reported instead of onConnected.
                if (!bleManager.isConnected()) {
                    //Connection is no longer available
                    reportError(Error.CONNECTION_LOST);
                } else {
                    if (listener != null) {
                        listener.onConnected(bleManager.getDeviceName());
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
                // A disconnect caused by unbindService is silent and any other is reported; the
                // flag is cleared either way.
                if (!unbinding) {
                    reportError(Error.SERVICE_CONNECTION_LOST);
                }
                unbinding = false;
            }
        };
        // Every action the receiver switches on must be listed here, or its broadcasts never
        // arrive.
        intentFilter = new IntentFilter();
        intentFilter.addAction("me.ack.yackme.ota.ACTION_DISCONNECTED");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_CONNECTED");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_ERROR");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_MODE_WRITE");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_INIT");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_VERSION_READ");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_CHECK");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_START");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_DATA_SENT");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_DONE");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_ABORT");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_ERROR");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_TRANSITION_REQUIRED");
        intentFilter.addAction("me.ack.yackme.ota.ACTION_OTA_TRANSITION_COMPLETE");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Created with no Looper, so it uses the looper of the thread calling init(); all timeouts
        // and polls run on that thread.
        handler = new Handler();
        updateTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // One timer covers every command; which error it reports depends only on the state
                // when it fires.
                if (stateManager.getState() == State.CHECKING_FOR_UPDATE) {
                    reportError(Error.FAILED_TO_GET_IMAGE);
                } else {
                    reportError(Error.COMMAND_TIMEOUT);
                }
            }
        };
        disconnectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                reportError(Error.DISCONNECT_TIMEOUT);
            }
        };
        bindTimeoutTask = new Runnable() {
            @Override
            public void run() {
                reportError(Error.SERVICE_BIND_TIMEOUT);
            }
        };
        connectRetryCount = 0;
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Example: a device that never answers, after a connect request at 0 s, gets
                // retries at 20, 40 and 60 s; the firing at 80 s finds three retries used, resets
                // the count and reports CONNECTION_LOST.
                if (connectRetryCount < 3) {
                    connectRetryCount++;
                    bleManager.disconnect(false);
                    bleManager.connect(stateManager.getDeviceName());
                    handler.postDelayed(connectTimeoutTask, 20000L);
                } else {
                    connectRetryCount = 0;
                    reportError(Error.CONNECTION_LOST);
                }
            }
        };
        rebootTimeoutTask = makeRebootPollTask();
    }

    @Override
    public boolean isOTAInitialised() {
        // Both the OTA manager and the service come from the service connection, so this needs the
        // bind to have completed.
        return otaManager.isInitialised(service);
    }

    @Override
    public void initOTA() {
        // The state is read first, so if the manager is already ready, only a model that was
        // INITIALISING or REBOOTING moves on to reading the version.
        State initialState = stateManager.getState();
        boolean serviceInit = isOTAInitialised();
        if (!serviceInit) {
            if (!service.initOTAManager()) {
                reportError(Error.OTA_ERROR_INIT_FAILED);
            } else {
                postDelayedTask(updateTimeoutTask, 10000L);
                // INITIALISING reaches the listener but is not stored, so getState() keeps its
                // earlier value until a broadcast changes it.
                notifyStateChanged(State.INITIALISING);
            }
        } else {
            //Already initialised while initialising or rebooting: go on to reading the version
            if (initialState == State.INITIALISING || initialState == State.REBOOTING) {
                setState(State.READING_VERSION);
            }
        }
    }

    @Override
    public void readFirmwareVersion() {
        // The version arrives later as ACTION_OTA_VERSION_READ, whose receipt also clears this
        // timeout.
        if (!otaManager.readFirmwareVersion()) {
            reportError(Error.OTA_ERROR_VERSION_READ_FAILED);
        } else {
            postDelayedTask(updateTimeoutTask, 10000L);
        }
    }

    @Override
    public void disconnect(boolean timeoutEnabled, boolean clearCache) {
        if (bleManager != null) {
            // clearCache goes straight to the manager; the 5 s timeout is armed only when
            // requested, even if no manager exists yet.
            bleManager.disconnect(clearCache);
        }
        if (timeoutEnabled) {
            postDelayedTask(disconnectTimeoutTask, 5000L);
        }
    }

    @Override
    public void cancelCommandTimeout() {
        cancelTask(updateTimeoutTask);
    }

    @Override
    public void cancelDisconnectTimeout() {
        cancelTask(disconnectTimeoutTask);
    }

    @Override
    public void cancelConnectTimeout() {
        cancelTask(connectTimeoutTask);
    }

    @Override
    public void cancelRebootTimeout() {
        cancelTask(rebootTimeoutTask);
    }

    @Override
    public void reconnect() {
        // Restarts the 15 s wait from zero before the first 100 ms tick.
        rebootWaitMs = 0;
        scheduleRebootPoll();
    }

    final void scheduleRebootPoll() {
        // Removing any queued tick first keeps at most one poll pending, so calling reconnect
        // twice does not double the tick rate.
        cancelTask(rebootTimeoutTask);
        handler.postDelayed(rebootTimeoutTask, 100);
    }

    @Override
    public boolean isConnected() {
        return bleManager.isConnected();
    }

    @Override
    public void setReconnect(boolean reconnect) {
        stateManager.setReconnect(reconnect);
    }

    @Override
    public boolean getReconnect() {
        return stateManager.getReconnect();
    }

    @Override
    public long getRebootDelay() {
        // Matches the 15000 ms limit of the reboot poll.
        return 15000L;
    }

    @Override
    public void registerEventListener(ModelEventListener listener) {
        this.listener = listener;
    }

    /**
     * Replays the stored state, progress, maximum and both versions to the listener; ERROR is not
     * replayed, since errors reach the listener through onError.
     */
    public void applyStateChanges() {
        if (listener != null) {
            State state = stateManager.getState();
            if (state != State.ERROR) {
                listener.onOTAStateChanged(state);
            }
            listener.onProgressUpdate(stateManager.getProgress());
            listener.onProgressUpdateMax(stateManager.getProgressMax());
            listener.onCurrentVersionRead(stateManager.getCurrentVersion());
            listener.onUpdateVersionChanged(stateManager.getLatestVersion());
        }
    }

    /**
     * Every error path goes through here: the stored state becomes ERROR, and the listener gets
     * the ERROR state first and then the specific error.
     */
    private void reportError(Error error) {
        setState(State.ERROR);
        if (listener != null) {
            listener.onError(error);
        }
    }

    //---------------------------------------------------------------------------------------------
    //endregion

    final void onConnectionEstablished() {
        // Cancelling first stops further retries when a connection arrives during a retry wait.
        cancelConnectTimeout();
        // A new connection gets the full retry budget again.
        connectRetryCount = 0;
        // A connect event before the service binding has delivered its managers is reported as
        // UNINITIALISED.
        if (bleManager != null && service != null) {
            if (listener != null) {
                listener.onConnected(bleManager.getDeviceName());
            }
        } else {
            reportError(Error.UNINITIALISED);
        }
    }
}
