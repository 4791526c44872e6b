package me.ack.yackme.ota;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.ModuleStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OTAScreenTest extends AppTest {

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
    public void updateSendsImageRebootsAndReconnects() {
        openOTA();
        waitForStatus(R.string.status_ready, 10000);
        button().performClick();
        AndroidHost.runUntil(() -> statusIs(R.string.status_rebooting), 20000);
        assertEquals(string(R.string.status_rebooting), status());
        waitForStatus(R.string.status_upToDate, 40000);
        assertEquals("sfx-1.7.2.0", ModuleStandIn.getFirmware());
        assertEquals("sfx-1.7.2.0", text(R.id.textview_current_version));
    }
}
