/*
 * Wraps a raw status payload and reads its first byte as an unsigned code. One type thus carries
 * both the module's answers and the app's own failure codes.
 */
package com.telnetia.telnetia_ble_ota;

/**
 * The status of an OTA operation, as the module answers it or as the app reports its own
 * failures. Its first byte is the code: 0 for success, 1 to 8 from the module, 100 and above
 * from the app.
 */
public class OTAStatus {
    static final int SUCCESS = 0;
    public static final int COMMUNICATION_ERROR = 100;
    public static final int FAILED_TO_GET_IMAGE = 101;
    public static final int NO_INTERNET = 102;
    public static final int INIT_FAILED = 103;
    public static final int ABORT_FAILED = 104;

    private final byte[] bytes;

    public OTAStatus(byte[] bytes) {
        // A null payload becomes an empty one, so getCode never meets null and reports -1 instead.
        this.bytes = bytes != null ? bytes : new byte[0];
    }

    OTAStatus(int code) {
        // The code is stored as a single byte, so the values 0 to 255 read back unchanged.
        this(new byte[] { (byte) code });
    }

    /**
     * @return the status code, or -1 for an empty status
     */
    public int getCode() {
        // The mask makes the byte unsigned, so 0xFF reads as 255, and -1 can only mean an empty
        // status.
        return bytes.length > 0 ? bytes[0] & 0xFF : -1;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "OTAStatus " + getCode();
    }
}
