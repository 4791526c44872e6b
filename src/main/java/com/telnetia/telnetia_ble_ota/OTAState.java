package com.telnetia.telnetia_ble_ota;

/**
* This enum contains the possible states of the OTAManager.
*/
public enum OTAState {
    /**
     * init() sets this before its arguments are checked.
     */
    INITIALISING,
    INITIALISED,
    READING_VERSION,
    VERSION_READ,
    CHECKING_FOR_UPDATE,
    READY,
    UPDATING_TRANSITION,
    UPDATING,
    UP_TO_DATE,
    COMPLETE,
    ERROR
}
