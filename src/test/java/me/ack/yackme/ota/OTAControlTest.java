/*
 * Drives the OTA screen end to end under Robolectric against ModuleStandIn and FirmwareServer. It
 * covers abort, the transition image, the settings dialog, back navigation and each error path.
 * Each test first brings the screen to a known status with openReady or openOTA, then acts through
 * button and dialog clicks and moves the main looper on with AndroidHost.run or runUntil, so every
 * timeout is measured in looper time. Error tests check the shared error look in assertErrorShown
 * and, where recovery matters, check again until the screen is ready.
 */
package me.ack.yackme.ota;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.telnetia.telnetia_ble_ota.OTAManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.ack.yackme.ota.common.Settings;
import me.ack.yackme.ota.common.SettingsManager;
import me.ack.yackme.ota.model.TelnetiaOSBLEService;
import stubs.AndroidHost;
import stubs.FirmwareServer;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTAControlTest extends AppTest {

    private void openReady() {
        openOTA();
        // Allows up to 10 s of looper time, because the version read and the update check against
        // FirmwareServer must both finish before a test may act on the button.
        waitForStatus(R.string.status_ready, 10000);
    }

    private void saveSettings(boolean useLatest, String file) {
        // Tapping the update version opens the settings dialog. The latest dialog is then taken to
        // be that one, so no other dialog may open between the tap and the cast.
        ota.get().findViewById(R.id.textview_update_version).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.settings_use_latest_checkbox)).setChecked(useLatest);
        ((EditText) dialog.findViewById(R.id.settings_editText)).setText(file);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main looper 100 ms so that what the save posts runs before the caller starts
        // waiting on the status.
        AndroidHost.run(100);
    }

    private void assertErrorShown(int message) {
        // An error shows in three places at once: the status text in red, the main button back as
        // an enabled check button, and the same message in a dialog.
        assertEquals(string(message), status());
        assertEquals(ota.get().getResources().getColor(R.color.telnetia_red), ((android.widget.TextView)
                ota.get().findViewById(R.id.textview_status)).getCurrentTextColor());
        assertEquals(string(R.string.button_check), button().getText().toString());
        assertTrue(button().isEnabled());
        assertEquals(string(message), dialogMessage());
    }

    /** Check, after an error, checks again */
    private void checkAgainEndsReady() {
        // Clears the error dialog first; the main button, which reads check after an error, then
        // runs the check again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        button().performClick();
        waitForStatus(R.string.status_ready, 10000);
    }

    @Test
    public void abortDuringImageWriteStopsUpdate() {
        openReady();
        button().performClick();
        ProgressBar bar = (ProgressBar) ota.get().findViewById(R.id.progressbar);
        // Steps only until the first bytes show on the bar, so the abort lands while the image is
        // still being written.
        stepUntil(() -> bar.getProgress() > 0);
        assertEquals(string(R.string.button_abort), button().getText().toString());
        button().performClick();
        waitForStatus(R.string.status_ready, 5000);
        // 375 is the bar's maximum while the image is written, so a lower value shows the write
        // stopped part way. The firmware keeps its starting version because FINISH, the only
        // command that changes it, was never sent.
        assertTrue(bar.getProgress() < 375);
        assertEquals(string(R.string.button_update), button().getText().toString());
        assertEquals("sfx-1.7.1.0", ModuleStandIn.getFirmware());
        // A fresh OTAManager reports the shared session, as managerAnswersFromSession shows, so
        // this proves the library's session ended too.
        assertFalse(new OTAManager().isOTAInProgress());
    }

    /** While a command waits for its answer the abort is marked; with nothing under way it fails */
    @Test
    public void abortStepsFollowTheSession() {
        openReady();
        assertFalse(new OTAManager().updateAbort());
        button().performClick();
        // The second click comes before the looper runs any answer from the module, so the abort
        // is marked while the first command still waits. The screen reads updating until that
        // answer arrives.
        button().performClick();
        assertEquals(string(R.string.status_updating), status());
        waitForStatus(R.string.status_ready, 5000);
        assertEquals("sfx-1.7.1.0", ModuleStandIn.getFirmware());
    }

    @Test
    public void transitionUpdateThenMainImage() {
        ModuleStandIn.switchOn(MODULE, "sfx-1.6.0.0");
        openReady();
        assertEquals(string(R.string.transition_update_msg), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepUntil(() -> statusIs(R.string.status_transition));
        AndroidHost.runUntil(() -> statusIs(R.string.status_rebooting), 10000);
        assertEquals("sfx-1.7.0.1", ModuleStandIn.getFirmware());
        // The module drops the link 3 s after FINISH. The app must reconnect and read the new
        // revision before it goes on to the main image.
        assertTrue(AndroidHost.runUntil(() -> text(R.id.textview_current_version).equals("sfx-1.7.0.1"), 30000));
        waitForStatus(R.string.status_upToDate, 60000);
        assertEquals("sfx-1.7.2.0", ModuleStandIn.getFirmware());
        assertEquals("sfx-1.7.2.0", text(R.id.textview_current_version));
    }

    /** A transition is needed only while the module is below the transition image and the update above it */
    @Test
    public void transitionRuleAndDecline() {
        ModuleStandIn.switchOn(MODULE, "sfx-1.6.0.0");
        openReady();
        // Declining leaves the module untouched and the screen ready, with no update started.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(500);
        assertEquals(string(R.string.status_ready), status());
        assertEquals("sfx-1.6.0.0", ModuleStandIn.getFirmware());

        // Clears the latest dialog so that the null message below proves no dialog opened for the
        // chosen file.
        ShadowDialog.reset();
        // The chosen update is the transition image itself, which is not above it, so no
        // transition is offered.
        saveSettings(false, "sfx-1.7.0.1");
        waitForStatus(R.string.status_ready, 10000);
        assertEquals("sfx-1.7.0.1", text(R.id.textview_update_version));
        assertEquals(null, dialogMessage());
    }

    @Test
    public void settingsChooseFileKeepAndCheckAgain() {
        openReady();
        saveSettings(false, "sfx-1.7.1.0");
        waitForStatus(R.string.status_upToDate, 10000);
        assertEquals("sfx-1.7.1.0", text(R.id.textview_update_version));
        // Read back through SettingsManager, which shows the choice was stored and not only
        // displayed.
        Settings kept = SettingsManager.loadSettings(ota.get());
        assertFalse(kept.useLatest());
        assertEquals("sfx-1.7.1.0", kept.getFirmwareFilename());

        saveSettings(true, "");
        waitForStatus(R.string.status_ready, 10000);
        assertEquals("sfx-1.7.2.0", text(R.id.textview_update_version));
    }

    @Test
    public void settingsOpenAgainAfterAnotherDialogReplacedThem() {
        openReady();
        ota.get().findViewById(R.id.textview_update_version).performClick();
        // The about dialog replaces the open settings dialog as the latest dialog, so saveSettings
        // must get a new settings dialog from its own tap.
        shadowOf(ota.get()).clickMenuItem(R.id.action_about);
        AndroidHost.run(100);
        saveSettings(false, "sfx-1.7.1.0");
        waitForStatus(R.string.status_upToDate, 10000);
    }

    @Test
    public void settingsDuringUpdateShowInProgress() {
        openReady();
        button().performClick();
        // While the update runs, tapping the version gives the in-progress message instead of
        // opening the settings dialog.
        ota.get().findViewById(R.id.textview_update_version).performClick();
        assertEquals(string(R.string.update_in_progress_error_msg), dialogMessage());
    }

    @Test
    public void backDisconnectsAndCloses() {
        openReady();
        ota.get().onBackPressed();
        // A dialog shows while the disconnect waits for the module's answer, which ModuleStandIn
        // posts to the main looper.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AndroidHost.run(500);
        assertTrue(ota.get().isFinishing());
    }

    @Test
    public void backWithoutAnswerShowsDisconnectTimeout() {
        openReady();
        // A silent module never runs its disconnect answer, so the disconnect never completes.
        // After 5.5 s the timeout message shows and the screen stays open.
        ModuleStandIn.staySilent();
        ota.get().onBackPressed();
        AndroidHost.run(5500);
        assertFalse(ota.get().isFinishing());
        assertEquals(string(R.string.discon_timeout_message), dialogMessage());
    }

    @Test
    public void moduleStatusErrorThenCheck() {
        openReady();
        // Makes the module answer VERIFY, code 3, with status 3, which maps to the verify-failed
        // message. The firmware stays as it was.
        ModuleStandIn.answer(3, 3);
        button().performClick();
        waitForStatus(R.string.error_verify_failed, 5000);
        assertErrorShown(R.string.error_verify_failed);
        assertEquals("sfx-1.7.1.0", ModuleStandIn.getFirmware());
        checkAgainEndsReady();
    }

    @Test
    public void noNetworkThenCheck() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be given back before the check is run again.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openOTA();
        waitForStatus(R.string.error_no_internet, 5000);
        assertErrorShown(R.string.error_no_internet);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        checkAgainEndsReady();
    }

    @Test
    public void imageMissingOnServer() {
        openReady();
        // The server's folder has no such file, so it answers 404 and the check fails. The update
        // version then shows its error text.
        saveSettings(false, "sfx-9.9.9.9");
        waitForStatus(R.string.error_get_failed, 5000);
        assertErrorShown(R.string.error_get_failed);
        assertEquals(string(R.string.update_version_on_error), text(R.id.textview_update_version));
    }

    @Test
    public void updateCheckWithoutAnswerTimesOut() {
        // The server takes the request but never answers, so the app's own timeout must end the
        // check within 15 s.
        FirmwareServer.staySilent();
        openOTA();
        waitForStatus(R.string.error_get_failed, 15000);
        assertErrorShown(R.string.error_get_failed);
    }

    @Test
    public void commandWithoutAnswerTimesOut() {
        openReady();
        ModuleStandIn.staySilent();
        button().performClick();
        // 9.5 s into the silence the update is still running, and 1 s later it has failed, so the
        // command timeout falls between these two points of looper time.
        AndroidHost.run(9500);
        assertEquals(string(R.string.status_updating), status());
        AndroidHost.run(1000);
        assertErrorShown(R.string.error_comms);
    }

    @Test
    public void lostConnectionAfterReconnectTries() {
        openReady();
        // Once out of range, the module ignores every reconnect. dropLink then tells the app that
        // the link is gone.
        ModuleStandIn.goOutOfRange();
        ModuleStandIn.dropLink();
        AndroidHost.run(50000);
        // After 50 s the reconnect tries are still going and the status is unchanged. By 61 s they
        // have run out and the lost-connection error shows.
        assertEquals(string(R.string.status_ready), status());
        AndroidHost.run(11000);
        assertErrorShown(R.string.error_connection_lost_message);
    }

    @Test
    public void bindWithoutAnswerEndsInBindTimeout() {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TelnetiaOSBLEService.class));
        // Robolectric was just told the BLE service can't be bound, so the screen never gets the
        // service and shows the connection-timeout error within 5.5 s.
        tapModuleAndOpen();
        AndroidHost.run(5500);
        assertErrorShown(R.string.error_connection_timeout);
    }
}
