/*
 * Tests the connect screen from launch onward. It covers the scan on start, the recovery paths for
 * Bluetooth, permission and location being off, the manual 25-second rescan, and filtering out
 * modules without a name. It also covers tapping a module through connecting, pairing, each
 * connect error and the start of the OTA screen, leaving before the service binds, and the About
 * dialog on both screens. Each case sets up ModuleStandIn or the shadows before launch, then runs
 * the looper for a fixed time and reads the list, dialogs, toasts and started intents.
 */
package me.ack.yackme.ota;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;
import me.ack.yackme.ota.model.TelnetiaOSBLEService;
import me.ack.yackme.ota.presenter.ConnectPresenter;
import me.ack.yackme.ota.view.ConnectActivity;
import stubs.AndroidHost;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest extends AppTest {

    /**
     * Checks the count first and then each item in order, so calling it with no names asserts an
     * empty list.
     */
    private void assertListed(String... names) {
        assertEquals(names.length, deviceList().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], deviceList().getItemAtPosition(i));
        }
    }

    private Button scanButton() {
        return (Button) connect.get().findViewById(R.id.scanButton);
    }

    /**
     * The indeterminate drawable's isRunning shows whether the scanning animation is playing.
     */
    private SmoothProgressDrawable progressDrawable() {
        SmoothProgressBar bar = (SmoothProgressBar) connect.get().findViewById(R.id.progressBar);
        return (SmoothProgressDrawable) bar.getIndeterminateDrawable();
    }

    @Test
    public void startBindsServiceChecksAndScans() {
        launch();
        assertListed(MODULE);
        // A scan starts on launch, and the scan button stays disabled while it runs.
        assertFalse(scanButton().isEnabled());
    }

    @Test
    public void bluetoothOffAsksToEnableThenRechecks() {
        // Bluetooth is off before launch, so the presenter asks to enable it instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity activity = launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertListed();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Switching the adapter on and then returning RESULT_OK makes the presenter check again
        // and scan.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AndroidHost.run(500);
        assertListed(MODULE);
    }

    @Test
    public void bluetoothLeftOffShowsErrorThatFinishes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity activity = launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled enable request leads to an error dialog whose OK finishes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AndroidHost.run(200);
        assertEquals(activity.getString(R.string.enable_ble_msg), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionIsRequestedThenRechecked() {
        // Denying the permission before launch makes the presenter request it with
        // LOC_ENABLE_REQ_CODE, and nothing is listed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectActivity activity = launch();
        assertEquals(ConnectPresenter.LOC_ENABLE_REQ_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertListed();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED. With the permission now granted, the presenter
        // checks again and scans.
        activity.onRequestPermissionsResult(ConnectPresenter.LOC_ENABLE_REQ_CODE,
                new String[] { ConnectPresenter.LOC_PERM }, new int[] { 0 });
        AndroidHost.run(500);
        assertListed(MODULE);
    }

    private ConnectActivity launchWithLocationOff() {
        // With location switched off in secure settings, launch shows the location dialog instead
        // of scanning.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return launch();
    }

    @Test
    public void locationOffShowsLocationDialog() {
        ConnectActivity activity = launchWithLocationOff();
        assertEquals(activity.getString(R.string.loc_enable_msg), dialogMessage());
        // The positive button opens the system location settings for a result.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Location is on again before the result is returned, so the recheck passes and the module
        // is listed.
        Settings.Secure.putInt(activity.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AndroidHost.run(500);
        assertListed(MODULE);
    }

    @Test
    public void locationDialogCancelShowsErrorThatFinishes() {
        ConnectActivity activity = launchWithLocationOff();
        // Declining the location dialog replaces it with an error dialog whose OK finishes the
        // activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.error_loc_disabled), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanButtonClearsListScansAndStopsAfter25Seconds() {
        launch();
        // After 25 s the scan from launch has ended and the button is enabled again.
        AndroidHost.run(25000);
        assertTrue(scanButton().isEnabled());

        // A click empties the list, disables the button and starts the animation.
        scanButton().performClick();
        assertListed();
        assertFalse(scanButton().isEnabled());
        assertTrue(progressDrawable().isRunning());
        AndroidHost.run(500);
        assertListed(MODULE);
        // 500 plus 24000 ms is 24.5 s into the new scan, so it is still running. The next 1000 ms
        // pass the 25 s mark and re-enable the button.
        AndroidHost.run(24000);
        assertFalse(scanButton().isEnabled());
        AndroidHost.run(1000);
        assertTrue(scanButton().isEnabled());
    }

    @Test
    public void modulesWithoutNameAreNotListed() {
        // A module that advertises no name is never added to the list.
        ModuleStandIn.switchOn(null, "sfx-1.7.1.0");
        launch();
        assertListed();
    }

    @Test
    public void tapConnectsAndOpensOTAScreen() {
        launch();
        // A null view works, because only the position picks the module.
        deviceList().performItemClick(null, 0, 0);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Within 1 s the connection is made, the connecting dialog closes, a toast names the
        // module, and the OTA screen is started.
        AndroidHost.run(1000);
        assertFalse(connecting.isShowing());
        assertEquals("Connected to " + MODULE, ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals("me.ack.yackme.ota.view.OTAActivity", next.getComponent().getClassName());
    }

    /** Each connect failure closes the connecting dialog and shows its error */
    @Test
    public void connectFailuresShowTheirErrors() {
        // Each failure is set up before the tap. A refused connection and missing
        // service-discovery results show within 1 s, and a module out of range shows the timeout
        // message within 31 s.
        assertConnectError(R.string.con_err_message, 1000, ModuleStandIn::refuseConnections);
        assertConnectError(R.string.con_timeout_message, 31000, ModuleStandIn::goOutOfRange);
        assertConnectError(R.string.error_service_disc, 1000, () -> ModuleStandIn.offerServices(false, true));
        assertConnectError(R.string.error_configuration, 1000, () -> ModuleStandIn.offerServices(true, false));
    }

    /**
     * Switching the module on again resets it for each case, and the activity is destroyed at the
     * end so the next launch starts clean.
     */
    private void assertConnectError(int message, long wait, Runnable failure) {
        ModuleStandIn.switchOn(MODULE, "sfx-1.7.1.0");
        launch();
        failure.run();
        deviceList().performItemClick(null, 0, 0);
        Dialog connecting = ShadowDialog.getLatestDialog();
        AndroidHost.run(wait);
        assertFalse(connecting.isShowing());
        assertEquals(connect.get().getString(message), dialogMessage());
        // After a failure, no OTA screen has been started.
        assertNull(shadowOf(connect.get()).getNextStartedActivity());
        connect.pause().stop().destroy();
    }

    @Test
    public void pairingRequestShowsDialogThenConnects() {
        // The module asks to bond and the bond is accepted: the pairing dialog shows after 500 ms,
        // and the connection completes within 3 s in total.
        ModuleStandIn.askToBond(true);
        launch();
        deviceList().performItemClick(null, 0, 0);
        AndroidHost.run(500);
        assertEquals(connect.get().getString(R.string.pairing_msg), dialogMessage());
        assertNull(shadowOf(connect.get()).getNextStartedActivity());
        AndroidHost.run(2500);
        assertEquals("Connected to " + MODULE, ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(connect.get()).getNextStartedActivity() != null);
    }

    @Test
    public void pairingRefusedShowsConnectErrorAndDisconnects() {
        // A refused bond ends in the connect error, no OTA screen is started, and the manager is
        // disconnected.
        ModuleStandIn.askToBond(false);
        launch();
        deviceList().performItemClick(null, 0, 0);
        AndroidHost.run(3000);
        assertEquals(connect.get().getString(R.string.con_err_message), dialogMessage());
        assertNull(shadowOf(connect.get()).getNextStartedActivity());
        assertFalse(service.getTelnetiaOSBLEManager().isConnected());
    }

    /** Leaving before the service has bound does not crash */
    @Test
    public void stopBeforeTheServiceBinds() {
        // The service is made unbindable, so the connection never arrives and stopping must work
        // without a service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TelnetiaOSBLEService.class));
        launch();
        connect.pause().stop();
    }

    @Test
    public void aboutOpensDialogOnBothScreens() {
        launch();
        // Util.makeAboutDialog titles the dialog with app_name, which is what the assertion
        // checks.
        shadowOf(connect.get()).clickMenuItem(R.id.action_about);
        AndroidHost.run(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(connect.get().getString(R.string.app_name), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        tapModuleAndOpen();
        // Clearing the recorded dialogs makes sure the next latest dialog is the OTA screen's own
        // About dialog.
        ShadowDialog.reset();
        shadowOf(ota.get()).clickMenuItem(R.id.action_about);
        AndroidHost.run(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
