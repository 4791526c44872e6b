/*
 * Tests how firmware version strings and byte buffers are parsed into four numeric parts with an
 * optional prefix, how out-of-range or missing parts are handled, and how isLessThan and isEqualTo
 * treat the prefix.
 */
package com.telnetia.telnetia_ble_ota;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FirmwareVersionTest {

    @Test
    public void parsesPrefixAndFourParts() {
        assertEquals("sfx-1.7.2.0", new FirmwareVersion("sfx-1.7.2.0").toString());
        // Text after the four parts is dropped, and with no leading word there is no prefix.
        assertEquals("1.7.0.1", new FirmwareVersion("1.7.0.1 (build)").toString());
        // Only the first dash-separated word stays as the prefix. The middle word and the trailing
        // ".bin" are dropped.
        assertEquals("truconnect-1.7.0.1", new FirmwareVersion("truconnect-sfx-1.7.0.1.bin").toString());
    }

    @Test
    public void invalidVersionsAndPartsBecomeZero() {
        assertEquals("", new FirmwareVersion("1.2.3").toString());
        assertEquals("", new FirmwareVersion("version").toString());
        // Only the out-of-range part becomes 0: 100 turns into 0, while 5 and 1 are kept.
        assertEquals("0.0.5.1", new FirmwareVersion("0.100.5.1").toString());
        assertEquals("", new FirmwareVersion(ByteBuffer.wrap(new byte[] { 1, 2, 3 })).toString());
        // The byte 200 is out of range and becomes 0. Fewer than four bytes, as in the case above,
        // gives an empty version.
        assertEquals("1.0.3.4", new FirmwareVersion(ByteBuffer.wrap(new byte[] { 1, (byte) 200, 3, 4 })).toString());
    }

    @Test
    public void colourStyleStringIsKept() {
        assertEquals("#12ab34c", new FirmwareVersion("#12ab34c").toString());
    }

    @Test
    public void comparesPartsInOrderIgnoringPrefix() {
        assertTrue(new FirmwareVersion("sfx-1.7.0.1").isLessThan(new FirmwareVersion("1.7.2.0")));
        assertTrue(new FirmwareVersion("1.99.99.99").isLessThan(new FirmwareVersion("2.0.0.0")));
        assertFalse(new FirmwareVersion("1.7.2.0").isLessThan(new FirmwareVersion("sfx-1.7.2.0")));
        // Equality, unlike ordering, also needs the prefixes to match.
        assertFalse(new FirmwareVersion("1.7.2.0").isEqualTo(new FirmwareVersion("sfx-1.7.2.0")));
        assertTrue(new FirmwareVersion("sfx-1.7.2.0").isEqualTo(new FirmwareVersion("sfx-1.7.2.0")));
    }
}
