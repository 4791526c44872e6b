package com.telnetia.telnetia_ble_ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Wrapper class for OTA image files.
 *
 * Firmware update files (OTA files) come in a legacy and a current format, which are
 * told apart by the magic number at the start of the file.
 */
public class OTAFile {

    private ByteBuffer buffer;
    private FirmwareVersion version;
    private String description;

    /**
     * The same two bytes in swapped order, compared with the first two bytes of the data.
     */
    private final static byte[] LEGACY_MAGIC = { 0x34, 0x12 };
    private final static byte[] CURRENT_MAGIC = { 0x12, 0x34 };
    private final static FirmwareVersion ZERO_VERSION = new FirmwareVersion("0.0.0.0");

    public final static boolean BUFFER_COPY = true;
    public final static boolean BUFFER_ORIGINAL = false;

    /**
     * Instantiates an instance of this wrapper class with the specified data.
     *
     * @param data the contents of a firmware image file
     */
    public OTAFile( byte[] data ) {
        // wrap() shares the caller's array, so later changes to data show through.
        buffer = ByteBuffer.wrap(data);
        description = "";

        // Check magic number and determine image type
        if( isLegacyImage() ) {
            // The version will be parsed from the legacy image header
            buffer.position(4);
            version = new FirmwareVersion(buffer);
            // The legacy OTA file format uses Little Endian
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else if ( isCurrentImage() ) {
            // The 'Friendly' version will need to be parsed from the records
            parseRecords();
            // Current OTA file format uses Big Endian
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            // Use a zero version where the magic number does not match valid OTA file magic number.
            // This ensures that no process can consider the OTA as valid and suitable for continuing.
            version = ZERO_VERSION;
        }
    }

    /**
     * Gets the underlying data as a ByteBuffer.
     *
     * Returns either the underlying data for a Current image, or the data at an offset of 12
     * for a Legacy image .
     *
     * If isFileValid() returns false for the OTA file, then the method has undefined behavour.
     *
     * @param copy a boolean value indicating if the original data buffer is to be copied and
     *             returned. If "true" then a duplicated buffer is returned, otherwise the
     *             original buffer is returned.
     * @return The data associated with a version control record
     */
    public ByteBuffer getData( boolean copy ) {
        ByteBuffer dataBuffer = null;
        if( isCurrentImage() ) {
            // The data for a Current format image is all within the OTA file
            buffer.position(0);
            dataBuffer = buffer;
        } else if( isLegacyImage() ) {
            // The data for a Legacy format image starts at a 12 byte offset from the start of the image data.
            buffer.position(12);
            dataBuffer = buffer;
        }

        // A duplicate shares the content but has its own position. Without a copy, the caller gets
        // this object's buffer at the position just set.
        return copy ? dataBuffer.duplicate() : dataBuffer;
    }

    public int getDataLength() {
        int dataLength = -1;
        if( isCurrentImage() ) {
            dataLength = buffer.capacity();
        } else if( isLegacyImage() ) {
            dataLength = legacyDataLength();
        }
        return dataLength;
    }

    /**
     * Calculates the length of data of a legacy OTA file from the real file length
     *
     * The legacy OTA file starts with a 12 byte header.
     *
     * @return the byte length of the data to be transferred.
     */
    private int legacyDataLength() {
        return buffer.capacity() - 12;
    }

    public byte[] getDataLengthBytes() {
        int len = getDataLength();
        // Only the low 16 bits are sent, little-endian. For example, 70000 (0x11170) becomes
        // {0x70, 0x11}.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)len).array();
    }

    public FirmwareVersion getVersion() {
        return version;
    }

    public boolean isLegacyImage() {
        return matchesMagic(LEGACY_MAGIC);
    }

    public boolean isCurrentImage() {
        return matchesMagic(CURRENT_MAGIC);
    }

    public boolean isFileValid() {
        boolean valid = false;
        if( isLegacyImage()  && !version.isEqualTo( ZERO_VERSION ) ) {
            int dataLength = 0;
            if( buffer != null )
            {
                // Read little-endian, as set in the constructor. The value must be positive and
                // equal the file length minus the 12-byte header.
                dataLength = buffer.getInt(8);
            }

            int legacyFileLength = legacyDataLength();

            if( dataLength > 0 && legacyFileLength == dataLength) {
                valid = true;
            }
        } else if( isCurrentImage() && !version.isEqualTo( ZERO_VERSION )) {
            // The short at offset 6 must be positive for a current image.
            short pageAlignment = buffer.getShort(6);

            boolean sizeDefined = (isLegacyImage() && pageAlignment == 0) || (isCurrentImage() && pageAlignment > 0);
            // The int at offset 8 may be at most 0xC000 (49152).
            boolean sizeOk = buffer.getInt(8) <= 0xC000;

            // The CRC stored at offset 2 must match the CRC calculated from offset 6
            byte[] ourCrc = ByteBuffer.allocate(4).put( buffer.array(), 2, 4 ).array();
            // The CRC is taken over everything from offset 6 and compared big-endian, byte for
            // byte, with bytes 2 to 5.
            byte[] crc    = computeCrc( 6, ByteOrder.BIG_ENDIAN );
            boolean crcMatch = Arrays.equals( ourCrc, crc );

            valid = sizeDefined && sizeOk && crcMatch;
        }
        return valid;
    }

    private void parseRecords() {
        final short TYPE_FRIENDLY_DESCRIPTION = 2;
        final short TYPE_FRIENDLY_VERSION = 0;
        buffer.position(12);

        // Measured once at offset 12 and not reduced per record, so lengths are checked against
        // the whole record area.
        int remaining = buffer.remaining();
        // Each record is a 2-byte tag, a 4-byte length, then that many data bytes.
        while (buffer.remaining() >= 6) {
            int offset = buffer.position();
            short tagId = buffer.getShort(offset + 0);
            int nextRecord = 6 + readLength(offset);
            int len = readLength(offset);
            int recordOffset = offset + 2 + 4;

            // Stop on a negative length or one that runs past the buffer limit.
            if ( !((len >= 0) && (len <= remaining) && (len <= buffer.limit() - recordOffset)) )
                break;

            switch (tagId) {
                case TYPE_FRIENDLY_DESCRIPTION: {
                    // Decoded with the platform default charset.
                    String data = new String(buffer.array(), recordOffset, len);

                    description += data;
                    break;
                }

                case TYPE_FRIENDLY_VERSION: {
                    String data = new String(buffer.array(), recordOffset, len);

                    Pattern p = Pattern.compile("-[a-zA-Z]{1,12}-[0-9]{1,4}[.][0-9]{1,4}[.][0-9]{1,4}[.][0-9]{1,4}");
                    Matcher m = p.matcher(data);
                    if (m.find()) {
                        int offsetStart = m.start() + 1;
                        int offsetEnd = m.end();
                        String ver = data.substring(offsetStart, offsetEnd);
                        // A later version record overwrites an earlier one.
                        version = new FirmwareVersion(ver);
                    } else {
                        // Check for version numbers without prefix
                        p = Pattern.compile("-[0-9]{1,4}[.][0-9]{1,4}[.][0-9]{1,4}[.][0-9]{1,4}");
                        m = p.matcher(data);
                        if (m.find()) {
                            int offsetStart = m.start() + 1;
                            int offsetEnd = m.end();
                            String ver = data.substring(offsetStart, offsetEnd);
                            version = new FirmwareVersion(ver);
                        }
                    }
                    break;
                }
                default:
                        break;
            }

            if( remaining < nextRecord )
                break;

            buffer.position(offset + nextRecord);
        }

        // Without a version record, the file stays invalid.
        if( version == null )
        {
            version = ZERO_VERSION;
        }
    }

    private int readLength( int offset ) {
        return buffer.getInt( offset + 2 );
    }

    public byte[] getCRC() {
        // Little-endian, over the data only; a legacy image skips its 12-byte header. This differs
        // from the check in isFileValid().
        final int offset = isLegacyImage() ? 12 : 0;
        return computeCrc( offset, ByteOrder.LITTLE_ENDIAN );
    }

    private boolean matchesMagic( byte[] magic ) {
        boolean fileMatchesMagic = false;

        for( int i = 0; i < magic.length; ++i )
        {
            // Data shorter than the magic makes get(i) throw an IndexOutOfBoundsException.
            if( buffer.get(i) != magic[i] )
            {
                fileMatchesMagic = false;
                break;
            }
            else if( i + 1 == magic.length )
            {
                fileMatchesMagic = true;
            }
        }
        return fileMatchesMagic;
    }

    private byte[] computeCrc( int offset, ByteOrder order ) {
        byte[] buf = buffer.array();
        CRC32 crc = new CRC32();
        crc.reset();
        // Covers the whole backing array from the offset, regardless of position or limit.
        crc.update( buf, offset, buf.length - offset);
        int ourCrc = (int)crc.getValue();
        ByteBuffer bb = ByteBuffer.allocate(4).order(order).putInt(ourCrc);
        return bb.array();
    }
}
