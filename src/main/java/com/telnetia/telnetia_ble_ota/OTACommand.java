package com.telnetia.telnetia_ble_ota;

/**
 * Enum type representing the commands sent over the OTA target
 */
    enum OTACommand {
    /** Prepares the device for a new firmware file upload */
    PREPARE_DOWNLOAD((byte) 0x01),
    /** Starts the transfer of firmware data */
    DOWNLOAD((byte) 0x02),
    /** Verifies the received firmware image */
    VERIFY((byte) 0x03),
    /** Finishes the firmware update */
    FINISH((byte) 0x04),
    /** Reads the current status of the OTA update procedure */
    GET_STATUS((byte) 0x05),
    /** Clears the status of the OTA update procedure */
    CLEAR_STATUS((byte) 0x06),

    ABORT((byte) 0x07),
    /** Sets the type of the image to be written */
    SET_TYPE((byte) 0x08);

    /**
     * The one-byte value for each command. The codes are unique and run from 0x01 to 0x08 in
     * declaration order.
     */
    byte code;

    private OTACommand(byte code) {
        this.code = code;
    }

}
