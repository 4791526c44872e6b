package com.telnetia.telnetia_ble_command;

/**
 * Listener for command callbacks.
 */
interface CommandListener {
}
