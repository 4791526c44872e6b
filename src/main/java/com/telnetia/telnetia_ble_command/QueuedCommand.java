/*
 * Pairs a queued Command with its id and the exact text to send. All three fields are fixed when
 * the object is built.
 */
package com.telnetia.telnetia_ble_command;

/**
 * A command waiting in the CommandQueue, with its id and the full text to send.
 */
final class QueuedCommand {
    final int id;
    final Command command;
    final String data;

    QueuedCommand(int id, Command command, String data) {
        this.id = id;
        this.command = command;
        this.data = data;
    }
}
