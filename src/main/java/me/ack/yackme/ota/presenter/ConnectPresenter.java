/*
 * Connects the scan screen to a connection model. The constructor initialises the model,
 * subscribes to its events and wires the view's scan button and list clicks. The lifecycle starts
 * the service in onCreate, binds in onStart and unbinds and deinitialises in onStop. Once the
 * service reports it is connected, a scan starts only if model.checkRequirements passes.
 * Pre-connection errors open Bluetooth, permission or location prompts, and their results come
 * back through onActivityResult or onRequestPermissionsResult to retry the scan. A successful
 * connect opens OTAActivity.
 */
package me.ack.yackme.ota.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import me.ack.yackme.ota.R;
import me.ack.yackme.ota.common.GenericActivityLifecycleMethods;
import me.ack.yackme.ota.common.GenericActivityResultMethods;
import me.ack.yackme.ota.common.Util;
import me.ack.yackme.ota.model.ConnectModel;
import me.ack.yackme.ota.model.ConnectModelAPI;
import me.ack.yackme.ota.view.ConnectViewAPI;
import me.ack.yackme.ota.view.OTAActivity;

public class ConnectPresenter implements
    GenericActivityLifecycleMethods,
    GenericActivityResultMethods,
    ConnectModelAPI.EventHandler
{
    private static final String TAG = ConnectPresenter.class.getSimpleName();

    /**
     * Request code sent with the Bluetooth enable intent in onError; onActivityResult matches it
     * to know the user came back from that prompt.
     */
    public static final int BLE_ENABLE_REQ_CODE = 1;

    /**
     * One code serves both the location permission request and the location settings result, so
     * onActivityResult and onRequestPermissionsResult both branch on the value 2.
     */
    public static final int LOC_ENABLE_REQ_CODE = 2;
    public static final String LOC_PERM = android.Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Held weakly so the presenter does not keep the activity reachable; get() returns null once
     * the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private ConnectModelAPI model;
    private ConnectViewAPI view;

    public ConnectPresenter(Activity activity, ConnectModelAPI model, ConnectViewAPI view) {
        this.activityRef = new WeakReference<Activity>(activity);

        this.model = model;
        this.view = view;
        // The model gets the activity first, then this presenter becomes its handler for scan,
        // connection and error callbacks.
        this.model.init(activity);
        this.model.registerEventHandler(this);

        this.view.registerScanButtonHandler(new ConnectViewAPI.OnButtonClickListener() {
            @Override
            public void onClick() {
                startScanning();
            }
        });

        this.view.registerListClickHandler(new ConnectViewAPI.OnListItemClickListener() {
            @Override
            public void onClick(String name) {
                // The dialog opens before connect is requested, so the onConnected and
                // connection-error paths that dismiss it find it showing.
                view.showConnectingDialog();
                model.connect(name);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service is started on create and stopped in onDestroy, while binding follows the
        // onStart/onStop pair.
        ConnectModel.startService(activityRef.get());
    }

    @Override
    public void onStart() {
        this.model.bindService();
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {
        // deinit runs here and again in onDestroy, so the model sees it on every stop as well as
        // on destroy.
        this.model.unbindService();
        this.model.deinit();

        // Dismiss any connecting dialog still showing
        view.dismissConnectingDialog();
    }

    @Override
    public void onDestroy() {
        // Stop the service if the activity is being destroyed.
        ConnectModel.stopService(activityRef.get());
        this.model.deinit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks the adapter's real state instead of resultCode, so the scan goes ahead whenever
        // Bluetooth is now on, however the prompt closed.
        if (requestCode == BLE_ENABLE_REQ_CODE) {
            if (model.isBLEEnabled()) {
                scanWhenReady();
            } else {
                view.showErrorDialog(R.string.enable_ble_msg, true);
            }
        } else if (requestCode == LOC_ENABLE_REQ_CODE) {
            if(Util.isLocationEnabled(activityRef.get())) {
                scanWhenReady();
            } else {
                view.showErrorDialog(R.string.init_fail_msg, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOC_ENABLE_REQ_CODE:
                // Asks Util for the permission state instead of reading grantResults; when the
                // permission is held the scan retries through scanWhenReady.
                if (Util.hasLocationPermission(activityRef.get())) {
                    scanWhenReady();
                } else {
                    view.showErrorDialog(R.string.error_permission_denied, true);
                }
                break;
        }
    }

    @Override
    public void onScanResult(String deviceName) {
        // Null names and names made of six colon-separated hex pairs, such as "0A:1B:2C:3D:4E:5F",
        // are skipped; any other name is added to the list.
        if (deviceName != null && !Pattern.matches("(\\p{XDigit}{2}:){5}\\p{XDigit}{2}", deviceName)) {
            view.addToList(deviceName);
        }
    }

    @Override
    public void onScanTimeout() {
        // Reverses what startScanning did to the view, so the user can scan again.
        view.stopProgressBar();
        view.enableScanButton();
    }

    @Override
    public void onServiceConnected() {
        this.scanWhenReady();
    }

    private void scanWhenReady() {
        // When requirements fail nothing starts here; the retry paths in onActivityResult and
        // onRequestPermissionsResult call back into this method.
        if (model.checkRequirements()) {
            startScanning();
        }
    }

    @Override
    public void onConnected(String deviceName) {
        view.dismissConnectingDialog();
        view.showToast("Connected to " + deviceName, Toast.LENGTH_SHORT);
        Activity activity = activityRef.get();
        Context context = activity.getApplicationContext();
        // The connecting dialog is dismissed and a toast shown before the OTA screen is launched.
        activity.startActivity(new Intent(context, OTAActivity.class));
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onBondingRequired(String deviceName) {
        view.showPairingDialog();
    }

    @Override
    public void onError(ConnectModelAPI.Error error) {
        switch (error) {
            /*******************************************************
             * Pre connection errors.
             ******************************************************/
            case BLE_DISABLED:
                // Its result returns through onActivityResult under BLE_ENABLE_REQ_CODE, which
                // rechecks Bluetooth and retries the scan.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activityRef.get().startActivityForResult(enableIntent, BLE_ENABLE_REQ_CODE);
                break;
            case LOCATION_PERMISSION:
                Activity activity = activityRef.get();
                // If the user has already refused once, a rationale dialog is shown instead of
                // asking again; otherwise the answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, LOC_PERM)) {
                    view.showPermissionsRationaleDialog();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[] {LOC_PERM}, LOC_ENABLE_REQ_CODE);
                }
                break;
            case LOCATION_DISABLED:
                view.showLocationEnableDialog();
                break;
            /*******************************************************
             * Connection errors.
             ******************************************************/
            case SERVICE_DISCOVERY_ERROR:
                // Connection failures close the connecting dialog and pass false to
                // showErrorDialog, while the pre-connection result paths and DISCONNECT_FAILED
                // pass true.
                view.dismissConnectingDialog();
                view.showErrorDialog(R.string.error_service_disc, false);
                break;
            case CONNECT_FAILED:
                view.dismissConnectingDialog();
                view.showErrorDialog(R.string.con_err_message, false);
                break;
            case CONNECT_TIMEOUT:
                view.dismissConnectingDialog();
                view.showErrorDialog(R.string.con_timeout_message, false);
                break;
            case DISCONNECT_FAILED:
                Activity a = activityRef.get();
                // The dialog is shown only while the activity still exists and is not finishing.
                if (a != null && !a.isFinishing()) {
                    view.showErrorDialog(R.string.discon_err_message, true);
                }
                break;
            case DEVICE_ERROR:
                // No error dialog here; only the connecting dialog is closed.
                view.dismissConnectingDialog();
                break;
            case SET_NOTIFY_FAILED:
                view.dismissConnectingDialog();
                view.showErrorDialog(R.string.error_configuration, false);
                break;
        }
    }

    private void startScanning() {
        // Called from the scan button and scanWhenReady; the button stays disabled until
        // onScanTimeout enables it again.
        model.startScan();
        view.startProgressBar();
        view.disableScanButton();
    }
}
