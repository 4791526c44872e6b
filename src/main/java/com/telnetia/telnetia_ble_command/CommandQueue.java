/*
 * Holds queued commands first in, first out in a LinkedList. next() polls the head, so an empty
 * queue gives null instead of throwing.
 */
package com.telnetia.telnetia_ble_command;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The queue of commands to be sent, in the order they were queued.
 */
final class CommandQueue {
    /** The id given to the last queued command */
    int lastId = 0;

    final Queue<QueuedCommand> commands = new LinkedList<>();

    /**
     * @return the next command to send, taken off the queue, or null if there is none
     */
    QueuedCommand next() {
        return commands.poll();
    }
}
