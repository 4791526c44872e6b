package me.ack.yackme.ota;

import android.support.v4.app.NavUtils;
import android.widget.ProgressBar;

import com.telnetia.telnetia_ble_ota.OTAManager;
import com.telnetia.telnetia_ble_ota.OTAState;
import com.telnetia.telnetia_ble_ota.OTAStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.ack.yackme.ota.view.ConnectActivity;
import stubs.AndroidHost;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTAScreenTest extends AppTest {

    private ProgressBar progressBar() {
        return (ProgressBar) ota.get().findViewById(R.id.progressbar);
    }

    @Test
    public void openReadsVersionAndChecksForUpdate() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        assertEquals(MODULE, ota.get().getTitle().toString());
        assertEquals("sfx-1.7.1.0", text(R.id.textview_current_version));
        assertEquals("sfx-1.7.2.0", text(R.id.textview_update_version));
        assertEquals(string(R.string.button_update), button().getText().toString());
    }

    @Test
    public void upArrowGoesToTheConnectScreen() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        // The home item must be handled, and the parent activity of this screen must be
        // ConnectActivity.
        assertTrue(shadowOf(ota.get()).clickMenuItem(android.R.id.home));
        assertEquals(ConnectActivity.class.getName(),
                NavUtils.getParentActivityIntent(ota.get()).getComponent().getClassName());
    }

    @Test
    public void moduleAlreadyUpToDateOffersForce() {
        // Switching the module on at the newest version makes the check end in up to date, and the
        // button then offers to force the update anyway.
        ModuleStandIn.switchOn(MODULE, "sfx-1.7.2.0");
        openOTA();
        waitForStatus(R.string.status_upToDate, 10000);
        assertEquals(string(R.string.button_force), button().getText().toString());
    }

    @Test
    public void updateSendsImageRebootsAndReconnects() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        button().performClick();
        stepUntil(() -> progressBar().getProgress() > 0);
        assertEquals(string(R.string.status_updating), status());
        // While the image is written the bar's maximum is 375.
        assertEquals(375, progressBar().getMax());
        AndroidHost.runUntil(() -> statusIs(R.string.status_rebooting), 20000);
        assertEquals(string(R.string.status_rebooting), status());
        // During the reboot the bar is reused with a maximum of 15000, and 5 s of looper time
        // brings it to at least 4500.
        AndroidHost.run(5000);
        assertTrue(progressBar().getProgress() >= 4500);
        assertEquals(15000, progressBar().getMax());
        waitForStatus(R.string.status_upToDate, 40000);
        assertEquals("sfx-1.7.2.0", ModuleStandIn.getFirmware());
        assertEquals("sfx-1.7.2.0", text(R.id.textview_current_version));
        assertEquals(MODULE, ota.get().getTitle().toString());
    }

    @Test
    public void recreateRestoresStateProgressVersionsAndError() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        // The recreated screen must restore status, versions and bar maximum from what it kept,
        // because the looper runs only 500 ms, too short for a new check.
        ota.recreate();
        AndroidHost.run(500);
        assertEquals(string(R.string.status_ready), status());
        assertEquals("sfx-1.7.1.0", text(R.id.textview_current_version));
        assertEquals("sfx-1.7.2.0", text(R.id.textview_update_version));
        assertEquals(375, progressBar().getMax());

        // PREPARE_DOWNLOAD, code 1, is answered with status 2, so the update fails at its first
        // command with the illegal-state error.
        ModuleStandIn.answer(1, 2);
        button().performClick();
        waitForStatus(R.string.error_illegal_state, 5000);
        ota.recreate();
        AndroidHost.run(500);
        assertEquals(string(R.string.error_illegal_state), status());
        assertEquals(ota.get().getResources().getColor(R.color.telnetia_red), ((android.widget.TextView)
                ota.get().findViewById(R.id.textview_status)).getCurrentTextColor());
        assertEquals(string(R.string.button_check), button().getText().toString());
    }

    @Test
    public void managerAnswersFromSession() {
        // Made before the screen opens and never tied to it, yet it follows the session, so
        // OTAManager instances read one shared session.
        OTAManager manager = new OTAManager();
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        assertEquals(OTAState.READY, manager.getState());
        assertFalse(manager.isOTAInProgress());
        assertTrue(manager.isUpToDate("sfx-1.7.2.0"));
        assertFalse(manager.isUpToDate("sfx-1.7.1.0"));
        button().performClick();
        // UPDATING right after the click, with no looper run between.
        assertEquals(OTAState.UPDATING, manager.getState());
        assertTrue(manager.isOTAInProgress());
        AndroidHost.runUntil(() -> statusIs(R.string.status_rebooting), 20000);
        // The manager counts the session complete once the module reboots, before the reconnect.
        assertEquals(OTAState.COMPLETE, manager.getState());
        assertFalse(manager.isOTAInProgress());
    }

    /** OTAModel maps each status code to its message */
    @Test
    public void statusCodesMapToTheirErrors() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        int[][] mapping = {
                { 1, R.string.error_unsupported_command }, { 2, R.string.error_illegal_state },
                { 3, R.string.error_verify_failed }, { 4, R.string.error_invalid_image },
                { 5, R.string.error_invalid_size }, { 6, R.string.error_more_data },
                { 7, R.string.error_invalid_app_id }, { 8, R.string.error_invalid_version },
                { 100, R.string.error_comms }, { 101, R.string.error_get_failed },
                { 102, R.string.error_no_internet }, { 103, R.string.error_init_failed },
                { 104, R.string.error_abort_failed }, { 200, R.string.error_unexpected },
        };
        for (int[] codeAndMessage : mapping) {
            // Each code goes straight to the service as a one-byte status, bypassing the module,
            // so codes the module never sends are covered too.
            service.onUpdateError(ModuleStandIn.ADDRESS, new OTAStatus(new byte[] { (byte) codeAndMessage[0] }));
            AndroidHost.run(100);
            assertEquals("code " + codeAndMessage[0], string(codeAndMessage[1]), status());
            assertEquals(string(codeAndMessage[1]), dialogMessage());
        }
    }
}
