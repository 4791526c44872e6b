package com.telnetia.telnetia_ble_command;

/**
 * A command that can be sent to the remote device; its text is its toString().
 */
interface Command {
}
