/*
 * Base class for the screen tests. Before each test it starts a fresh host and switches the module
 * on in range with firmware sfx-1.7.1.0. Its helpers launch the connect screen, tap a module and
 * build the OTA screen in the order Android would. Other helpers read the status text and buttons,
 * run the looper until a condition holds, and press or read the latest dialog. ota is set only by
 * tapModuleAndOpen, so the OTA screen helpers need that call first.
 */
package me.ack.yackme.ota;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.ack.yackme.ota.model.TelnetiaOSBLEService;
import me.ack.yackme.ota.view.ConnectActivity;
import me.ack.yackme.ota.view.OTAActivity;
import stubs.AndroidHost;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would: the host's part done, the module stand-in in range.
 */
public abstract class AppTest {
    protected static final String MODULE = "OTA-Module";

    protected ActivityController<ConnectActivity> connect;
    protected ActivityController<OTAActivity> ota;
    protected TelnetiaOSBLEService service;

    @Before
    public void startHost() throws Exception {
        // A fresh host for each test, so the service a test holds belongs to that run only.
        service = AndroidHost.start();
        ModuleStandIn.switchOn(MODULE, "sfx-1.7.1.0");
    }

    protected ConnectActivity launch() {
        connect = Robolectric.buildActivity(ConnectActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // 500 ms lets the service bind and the first scan report the module.
        AndroidHost.run(500);
        return connect.get();
    }

    protected ListView deviceList() {
        return (ListView) connect.get().findViewById(R.id.listView);
    }

    /** Taps the first listed module and opens the screen that the app starts, as Android would */
    protected OTAActivity tapModuleAndOpen() {
        ListView list = deviceList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Connecting can take up to a timeout, so this waits up to 35 s for the next activity. If
        // it never starts, the assertion fails.
        assertTrue(AndroidHost.runUntil(() -> shadowOf(connect.get()).peekNextStartedActivity() != null, 35000));
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals(OTAActivity.class.getName(), next.getComponent().getClassName());
        // The old screen pauses, the new one is fully set up, and only then does the old one stop,
        // the same order Android uses when one activity opens another.
        connect.pause();
        ota = Robolectric.buildActivity(OTAActivity.class, next).setup();
        connect.stop();
        return ota.get();
    }

    protected OTAActivity openOTA() {
        launch();
        return tapModuleAndOpen();
    }

    protected String text(int id) {
        return ((TextView) ota.get().findViewById(id)).getText().toString();
    }

    protected String status() {
        return text(R.id.textview_status);
    }

    protected Button button() {
        return (Button) ota.get().findViewById(R.id.button);
    }

    protected String string(int id) {
        return ota.get().getString(id);
    }

    protected boolean statusIs(int id) {
        return status().equals(string(id));
    }

    protected void waitForStatus(int id, long maxMillis) {
        AndroidHost.runUntil(() -> statusIs(id), maxMillis);
        assertEquals(string(id), status());
    }

    /** Runs the main looper's tasks one at a time until the condition holds */
    protected void stepUntil(java.util.function.BooleanSupplier condition) {
        // At most 1000 tasks, so a condition that never holds ends in the assertion below rather
        // than a loop that never stops.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // 200 ms lets the click's handlers and any dialog they open run.
        AndroidHost.run(200);
    }

    protected String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or when the dialog has no message view.
        TextView message = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }
}
