package com.telnetia.telnetia_ble_command;

import android.content.Context;

import com.telnetia.telnetia_ble.BLEHandlerAPI;

/** Sender of commands to the remote device
 * Enforces a sequential approach to sending commands to the remote device, so that
 * the response can be interpreted appropriately.
 * Uses a queue to store all commands being sent.
 */
final class BLECommandSender {
	
	/**
	 * The Context where the application resides
	 */
	Context context;
	
	/**
	 * The callbacks for BLE communications
 	 */
	BLECallbacks callbacks;

	/**
	 * The bleHandler to perform BLE operations
	 */
	BLEHandlerAPI bleHandler;
	
	/**
	 * The listener for any command callbacks
	 */
	CommandListener commandListener;
	
	/**
	 * The parser for received responses
	 */
	ResponseParser responseParser;
	
	/**
	 * The address of the remote device to be controlled.
	 */
	String address;
		
	/**
	 *  The queue of all commands to be sent
	 */
	CommandQueue queue;
	
	/** Unique transmit id */
	int currentId;
	
	/**
	 * The currentCommand that is being sent
	 */
	Command currentCommand;

	/**
	 * Set by connect() and handleError(); cleared by reset().
	 */
	boolean connected = false;
	
	/**
	 * The data currently pending to be sent
	 */
	private String pendingData;
	
	/**
	 * Whether this command is currently sending data
	 */
	boolean busy;
	
	/**
	 * Whether the queue should be stopped
	 */
	boolean stopped;
	
	/**
	 * An enum providing the current state of the CommandSender
	 */
	static final class CommandState {
		/**
		 * Indicates to the CommandSender that it is not currently sending
		 * a command and is waiting for a command to action
		 */
		public static final int STATE_IDLE = 1;
		/**
		 * Indicates to the CommandSender that it is currently waiting for
		 * a response to a sent command
		 */
		public static final int STATE_WAITING = 2;
		
		protected CommandState() {}
		
		private static final int[] values = {
			STATE_IDLE,
			STATE_WAITING
		};
	}
	
	/**
	 * The queue and bleHandler are not created here. They must be assigned before send() or
	 * sendNext() run.
	 */
	BLECommandSender() {
		responseParser = new ResponseParser();
		pendingData = "";
		busy = false;
		stopped = false;
	}
	
	/**
	 * Connects to a remote device
	 * 
	 * @param address - the peripheral address of the remote device
	 * @param automatic - whether this should be an automatic connection attempt
	 */
	final boolean connect(String address, boolean automatic) {
		boolean success = false;
		if (bleHandler != null) {
			success = bleHandler.connect(address, automatic);
			connected = success;
			this.address = address;
		}
		return success;
	}

	/**
	 * Submit a command to the queue to be sent
	 *
	 * @param command The command to send
	 * @param param Parameter related to the command
	 * @return The command ID that can be used to associate a parser with the result,
	 *         or -1 if the command was not queued
	 */
	final int send(Command command, String param) {
		// not sending command with invalid params
		if (command == null || param == null) {
			return -1;
		}
		
		int toReturn = -1;
		String commandString = command + " " + param + "\r\n";
		// The full string, including the space and "\r\n", may be at most 127 characters. Longer
		// commands are rejected with -1 and nothing is sent.
		if (commandString.length() <= 20 * 6 + 7) {
			// the id wraps back to 0 once it reaches the maximum
			if (queue.lastId < Integer.MAX_VALUE) {
				queue.lastId++;
			} else {
				queue.lastId = 0;
			}
			int id = queue.lastId;
			boolean queueOk = queue.commands.add(new QueuedCommand(id, command, commandString));
			if (queueOk) {
				toReturn = id;
			}
			// This runs even when the add failed, so an already queued command can still go out.
			sendNext();
		}
		return toReturn;
	}
	
	/**
	 * sends the next command in the queue. if the queue is empty or
	 * currently awaiting response to a command then does nothing
	 */
	final synchronized void sendNext() {
		// Only one command is in flight at a time. While busy is true, queued commands wait.
		if (!busy) {
			QueuedCommand p = queue.next();
			if (p != null) {
				busy = true;
				currentId = p.id;
				currentCommand = p.command;
				pendingData = p.data;
				// The address is the one given to the last connect() call.
				bleHandler.writeData(address, p.data);
			}
		}
	}

	// Resets or marks the connection state depending on the error
	protected final void handleError(ErrorCode error) {
		// Both failure cases discard every queued command. A reconnect only restores the flag and
		// keeps the queue.
		switch (error) {
		case CONNECT_FAILED:
			this.reset();
			break;
		case CONNECTION_LOST:
			this.reset();
			break;
		case CONNECTION_RECONNECT:
			connected = true;
			break;
		}
	}
	
	/**
	 * Leaves pendingData and currentId as they were.
	 */
	final void reset() {
		queue.commands.clear();
		currentCommand = null;
		busy = false;
		connected = false;
	}
	
	/**
	 * Called when there is a response to a previous command
	 * 
	 * @param state The state of the CommandSender
	 */
	protected final void handleResponse(int state) {
		// The current command is cleared in every state. Only STATE_WAITING writes a bare line
		// end.
		currentCommand = null;
		switch (state) {
		case CommandState.STATE_IDLE:
			// The answer is complete, so the next queued command may go out.
			busy = false;
			sendNext();
			break;
		case CommandState.STATE_WAITING:
			bleHandler.writeData(this.address, "\r\n");
			
		}
	}
}
