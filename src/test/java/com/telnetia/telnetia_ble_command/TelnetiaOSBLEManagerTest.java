/*
 * Tests the command layer. Connecting works only for a name a scan has already seen. Queued
 * commands go out one at a time, each released by the previous answer. With Bluetooth switched
 * off, initialisation fails and scanning is refused.
 */
package com.telnetia.telnetia_ble_command;

import android.bluetooth.BluetoothAdapter;

import com.telnetia.telnetia_ble.BLEHandlerAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ack.yackme.ota.model.TelnetiaOSBLEService;
import stubs.AndroidHost;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelnetiaOSBLEManagerTest {

    @Test
    public void findsModulesByTheNameTheScanSaw() throws Exception {
        TelnetiaOSBLEService service = AndroidHost.start();
        ModuleStandIn.switchOn("Module-A", "sfx-1.7.1.0");
        service.initTelnetiaOSBLEManager();
        TelnetiaOSBLEManager manager = service.getTelnetiaOSBLEManager();
        // No scan has run yet, so the manager knows no module by this name and refuses to connect.
        assertFalse(manager.connect("Module-A"));
        assertFalse(manager.isConnected());

        assertTrue(manager.startScan());
        manager.stopScan();
        // A name the scan never reported is refused even after scanning.
        assertFalse(manager.connect("Module-B"));
        assertTrue(manager.connect("Module-A"));
        assertEquals(ModuleStandIn.ADDRESS, manager.getAddress());
        assertEquals("Module-A", manager.getDeviceName());
        assertTrue(manager.isConnected());
        // Running the looper lets the connection callbacks finish before the disconnect starts.
        AndroidHost.run(500);
        manager.disconnect(false);
        // The disconnect completes only once the looper has run, which is why isConnected is
        // checked after this call.
        AndroidHost.run(500);
        assertFalse(manager.isConnected());
    }

    @Test
    public void answerLetsTheNextQueuedCommandGoOut() {
        final List<String> written = new ArrayList<>();
        BLECommandSender sender = new BLECommandSender();
        // The sender's fields are set directly, which this test can do because it sits in the
        // sender's package.
        sender.queue = new CommandQueue();
        sender.bleHandler = new BLEHandlerAPI() {
            @Override
            public boolean connect(String address, boolean automatic) {
                return true;
            }

            @Override
            public boolean writeData(String address, String data) {
                // List.add returns true, so every write reports success.
                return written.add(data);
            }
        };
        Command get = new Command() {
            @Override
            public String toString() {
                return "get";
            }
        };
        sender.send(get, "a");
        sender.send(get, "b");
        // The second command stays queued, because the first has had no answer yet. Each write is
        // the command's toString, a space, the argument and CRLF.
        assertEquals(Arrays.asList("get a\r\n"), written);
        // An idle answer frees the sender, so the queued "get b" is written next.
        sender.handleResponse(BLECommandSender.CommandState.STATE_IDLE);
        assertEquals(Arrays.asList("get a\r\n", "get b\r\n"), written);
    }

    @Test
    public void bluetoothOffIsNotInitialisedAndCannotScan() throws Exception {
        TelnetiaOSBLEService service = AndroidHost.start();
        // The adapter is switched off before init, so init, isInitialised and startScan all report
        // false.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(service.initTelnetiaOSBLEManager());
        assertFalse(service.getTelnetiaOSBLEManager().isInitialised());
        assertFalse(service.getTelnetiaOSBLEManager().startScan());
    }
}
