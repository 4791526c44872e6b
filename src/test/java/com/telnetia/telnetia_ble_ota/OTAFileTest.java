/*
 * Tests OTAFile on two image layouts. The current layout is big-endian with a CRC over the rest of
 * the header and the records, and currentImage builds one from a version record and a zero body.
 * The legacy layout is little-endian with the version and the data length in a 12-byte header. The
 * tests check validity, version extraction, data length, and the byte order used when sending the
 * length and CRC.
 */
package com.telnetia.telnetia_ble_ota;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OTAFileTest {

    /** A current-format image: magic, CRC of the rest, page alignment, size, then records */
    static byte[] currentImage(String versionRecord, int bodyLength, short alignment, int size) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Tag 0 holds the version text and tag 3 holds a zero-filled body of the given length.
        record(records, 0, versionRecord.getBytes());
        record(records, 3, new byte[bodyLength]);
        // 12 header bytes: 2 magic, 4 CRC, 2 alignment and 4 size.
        ByteBuffer image = ByteBuffer.allocate(12 + records.size());
        image.put((byte) 0x12).put((byte) 0x34).putInt(0).putShort(alignment).putInt(size).put(records.toByteArray());
        CRC32 crc = new CRC32();
        // The CRC covers everything from offset 6, just past the CRC field, to the end.
        crc.update(image.array(), 6, image.capacity() - 6);
        // An absolute put writes the CRC into the four bytes that were left as zero at offset 2.
        image.putInt(2, (int) crc.getValue());
        return image.array();
    }

    private static void record(ByteArrayOutputStream out, int tag, byte[] data) {
        // Each record has a 6-byte header, a 2-byte tag and a 4-byte length, in ByteBuffer's
        // default big-endian order, followed by the data.
        out.write(ByteBuffer.allocate(6).putShort((short) tag).putInt(data.length).array(), 0, 6);
        out.write(data, 0, data.length);
    }

    @Test
    public void currentImageIsValidWithItsRecordVersion() {
        OTAFile file = new OTAFile(currentImage("truconnect-sfx-1.7.2.0", 100, (short) 256, 130));
        assertTrue(file.isCurrentImage());
        assertTrue(file.isFileValid());
        assertEquals("sfx-1.7.2.0", file.getVersion().toString());
        assertEquals("1.7.2.0", new OTAFile(currentImage("image-1.7.2.0", 10, (short) 1, 40)).getVersion().toString());
    }

    @Test
    public void currentImageChecksCrcAlignmentSizeAndVersion() {
        byte[] tampered = currentImage("x-sfx-1.7.2.0", 100, (short) 256, 130);
        // Flipping one bit of the last byte changes the CRC over the records, so the file is
        // rejected.
        tampered[tampered.length - 1] ^= 1;
        assertFalse(new OTAFile(tampered).isFileValid());
        // The same image with alignment 0, and then with size 0xC001, is rejected.
        assertFalse(new OTAFile(currentImage("x-sfx-1.7.2.0", 100, (short) 0, 130)).isFileValid());
        assertFalse(new OTAFile(currentImage("x-sfx-1.7.2.0", 100, (short) 256, 0xC001)).isFileValid());
        assertFalse(new OTAFile(currentImage("no version here", 100, (short) 256, 130)).isFileValid());
    }

    @Test
    public void legacyImageTakesHeaderVersionAndLength() {
        ByteBuffer legacy = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
        legacy.put((byte) 0x34).put((byte) 0x12).putShort((short) 0).put(new byte[] { 1, 6, 0, 0 }).putInt(100);
        OTAFile file = new OTAFile(legacy.array());
        assertTrue(file.isLegacyImage());
        assertTrue(file.isFileValid());
        assertEquals("1.6.0.0", file.getVersion().toString());
        assertEquals(100, file.getDataLength());
        // The data buffer starts right after the 12-byte legacy header.
        assertEquals(12, file.getData(OTAFile.BUFFER_COPY).position());

        // A stated length of 99 no longer matches the 100 bytes that follow, so the file is
        // invalid.
        legacy.putInt(8, 99);
        assertFalse(new OTAFile(legacy.array()).isFileValid());
    }

    @Test
    public void unknownMagicIsInvalid() {
        OTAFile file = new OTAFile(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
        assertFalse(file.isFileValid());
        assertEquals("", file.getVersion().toString());
        // An unknown magic gives an empty version and a data length of -1.
        assertEquals(-1, file.getDataLength());
    }

    @Test
    public void lengthAndCrcAreSentLittleEndian() {
        // The body length is chosen so the whole image is 70000 bytes: 12 header, 6 plus 13 for
        // the version record, 6 for the body record header, and 69963 body bytes.
        byte[] data = currentImage("x-sfx-1.7.2.0", 70000 - 12 - 6 - 13 - 6, (short) 256, 100);
        OTAFile file = new OTAFile(data);
        assertEquals(70000, file.getDataLength());
        // 70000 is 0x11170. Only the low 16 bits, 0x1170, come back, low byte first as 0x70 then
        // 0x11.
        assertArrayEquals(new byte[] { 0x70, 0x11 }, file.getDataLengthBytes());
        CRC32 crc = new CRC32();
        // This CRC covers the whole image rather than the part from offset 6, and getCRC returns
        // it little-endian.
        crc.update(data);
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array(),
                file.getCRC());
    }
}
