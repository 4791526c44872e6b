/*
 * Runs all of the app's Bluetooth LE work on one GATT connection: scanning, connecting and setup,
 * command text writes, and the OTA control, firmware read and chunked image writes. Public calls
 * only start a GATT operation and return at once. Each outcome arrives in a BluetoothGattCallback
 * override, which first checks that it belongs to the current connection, then updates the shared
 * flags and reports to BLECallbacks or the OTA session. Setup runs connect, then service
 * discovery, then the write of the control notification descriptor, and only that write's callback
 * reports onConnected. Image data goes out one chunk per write callback, and an OTA command issued
 * while a chunk is in flight waits until that chunk's write completes.
 */
package com.telnetia.telnetia_ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telnetia.telnetia_ble_command.BLECallbacks;
import com.telnetia.telnetia_ble_command.ErrorCode;
import com.telnetia.telnetia_ble_ota.OTASession;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The BLE handler: scans with Android's LE scanner, keeps one GATT connection, and runs the
 * GATT operations of the command and OTA layers. Connection events and errors go up through
 * BLECallbacks, OTA events to the OTA session.
 *
 * A connection is set up once its services are discovered and the notifications of the OTA
 * control characteristic are enabled.
 */
public class OTABLEHandler extends BluetoothGattCallback implements BLEHandlerAPI {
    public static final UUID DEVICE_INFORMATION_SERVICE = uuid16(0x180A);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    public static final UUID CLIENT_CONFIGURATION = uuid16(0x2902);
    public static final UUID OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    /** Takes the OTA commands and notifies the device's status answers */
    public static final UUID OTA_CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    /** Takes the image data */
    public static final UUID OTA_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    /** Takes command texts */
    public static final UUID COMMAND = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** The size of each image data write */
    static final int CHUNK_SIZE = 20;

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Receives connection, scan and error events and is set by init. onConnectionStateChange calls
     * it without a null check, so init must run before connect.
     */
    private BLECallbacks callbacks;
    /**
     * Receives OTA events. Every OTA callback below checks it for null, so OTA events are dropped
     * until setOTACallbacks is called.
     */
    private OTASession session;

    /**
     * The current connection, or null. Callbacks that carry any other BluetoothGatt object are
     * ignored by comparing them with this one.
     */
    private BluetoothGatt gatt;
    /**
     * Address of the last connect. close keeps it, so error reports after a close still name the
     * device. findCharacteristic serves only calls for this address.
     */
    private String address;
    /**
     * True from the moment the link comes up, before services are discovered, until close.
     */
    private boolean connected = false;
    /**
     * True between the link coming up and the first descriptor write callback. It sends that
     * callback to setup, and it makes a drop during setup count as a failed connect.
     */
    private boolean settingUp = false;
    /**
     * Set only by disconnect(), so the next disconnected state is reported as onDisconnected
     * instead of as an error.
     */
    private boolean disconnecting = false;

    /**
     * Image data still to send. Its position moves forward one chunk per write, and null means no
     * image write is active or the write was aborted.
     */
    private ByteBuffer binary;
    /**
     * Bytes confirmed written, and the total at the start, both passed to onBinaryProgress. With a
     * 45-byte image the progress goes 20/45, 40/45, 45/45.
     */
    private int binarySent;
    private int binaryTotal;
    /**
     * True while a data chunk write waits for its callback. writeOTACommand uses it to hold a
     * command back, because the Android GATT client runs one operation at a time and would refuse
     * an overlapping write.
     */
    private boolean binaryInFlight = false;
    /**
     * Holds only one command. A second command queued during the same chunk replaces the first.
     */
    private byte[] pendingCommand;

    /**
     * Reports every scan result, so the same device may be reported many times. A device with no
     * name is reported with its address as the name.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String deviceAddress = result.getDevice().getAddress();
            String name = result.getDevice().getName();
            if (callbacks != null) {
                callbacks.onScanResult(name != null ? name : deviceAddress, deviceAddress);
            }
        }
    };

    OTABLEHandler() {}

    /**
     * Puts a 16-bit id into the standard Bluetooth base UUID. For example, 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * Sets up Bluetooth and the receiver of the BLE events.
     *
     * @return true if Bluetooth is there and on
     */
    public boolean init(Context context, BLECallbacks callbacks) {
        // Keeps the application context, because the handler is a process-wide singleton and would
        // otherwise hold on to whatever context init was called with.
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service, adapter stays null, and every later operation then returns
        // false through isEnabled.
        adapter = manager != null ? manager.getAdapter() : null;
        return isEnabled();
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean startScan() {
        // The scanner is requested only while the adapter is on. It can still be null, which
        // counts as a failure.
        BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        scanner.startScan(scanCallback);
        return true;
    }

    public void stopScan() {
        BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            // stopScan must get the same callback object that startScan was given.
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    public boolean connect(String address, boolean automatic) {
        // checkBluetoothAddress rejects any text that is not in the form of a Bluetooth address,
        // such as a device name.
        if (!isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // One connection at a time
        close();
        // The previous connection is closed without any report to BLECallbacks. The address is
        // stored before connectGatt so that every event of the new attempt reports it.
        this.address = address;
        // This handler is the GATT callback, and automatic is passed as connectGatt's autoConnect
        // flag. A null result means no attempt was started.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, automatic, this);
        return gatt != null;
    }

    /**
     * Disconnects the connected device; the disconnection is reported by onDisconnected. A
     * connection attempt that is still pending is dropped without a report.
     *
     * @param clearCache whether the device's cached services are dropped as well
     */
    public void disconnect(boolean clearCache) {
        // Stops the chunk writes first, so no image chunk is written after the current one.
        abortBinaryWrite();
        if (gatt != null && clearCache) {
            try {
                // refresh is not part of BluetoothGatt's public API, so it is looked up by
                // reflection. If it cannot be called, the error is printed and the disconnect
                // still goes ahead.
                gatt.getClass().getMethod("refresh").invoke(gatt);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        // Only an established link gets a GATT disconnect and a later onDisconnected. Any other
        // client is closed at once.
        if (gatt != null && connected) {
            disconnecting = true;
            gatt.disconnect();
        } else {
            close();
        }
    }

    /**
     * Releases the GATT client and resets every connection and write flag. address and the image
     * buffer are left as they are.
     */
    private void close() {
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
        connected = false;
        settingUp = false;
        disconnecting = false;
        binaryInFlight = false;
        pendingCommand = null;
    }

    @Override
    public boolean writeData(String address, String data) {
        // A command text goes to the COMMAND characteristic in the OTA service, encoded as UTF-8,
        // in a single write.
        BluetoothGattCharacteristic characteristic = findCharacteristic(address, OTA_SERVICE, COMMAND);
        return characteristic != null && write(characteristic, data.getBytes(StandardCharsets.UTF_8));
    }

    public void setOTACallbacks(OTASession session) {
        this.session = session;
    }

    /**
     * Enables or disables the notifications of the OTA control characteristic.
     *
     * @return true if the change was started; the session hears of its outcome
     */
    public boolean setOTAControlNotify(String address, boolean enable) {
        BluetoothGattCharacteristic control = findCharacteristic(address, OTA_SERVICE, OTA_CONTROL);
        // Both steps are needed: setCharacteristicNotification lets the local stack deliver the
        // notifications, and writing the client configuration descriptor asks the device to send
        // them.
        BluetoothGattDescriptor config = control != null ? control.getDescriptor(CLIENT_CONFIGURATION) : null;
        // config can only be non-null if findCharacteristic succeeded, so gatt is set here.
        if (config == null || !gatt.setCharacteristicNotification(control, enable)) {
            return false;
        }
        config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(config);
    }

    /**
     * Reads the Device Information firmware revision string; the session gets the result.
     */
    public boolean readFirmwareRev(String address) {
        BluetoothGattCharacteristic revision = findCharacteristic(address, DEVICE_INFORMATION_SERVICE, FIRMWARE_REVISION);
        // The value arrives later in onCharacteristicRead.
        return revision != null && gatt.readCharacteristic(revision);
    }

    /**
     * Writes an OTA command on the control characteristic. While image data is being written,
     * the command waits for that write to complete.
     */
    public boolean writeOTACommand(String address, byte[] command) {
        BluetoothGattCharacteristic control = findCharacteristic(address, OTA_SERVICE, OTA_CONTROL);
        if (control == null) {
            return false;
        }
        // While a chunk is in flight, the command is only stored and true is returned.
        // onCharacteristicWrite sends it when that chunk completes.
        if (binaryInFlight) {
            pendingCommand = command;
            return true;
        }
        return write(control, command);
    }

    /**
     * Writes the remaining bytes of the data on the OTA data characteristic in chunks; the
     * session hears of the progress after each chunk.
     */
    public boolean writeBinary(String address, ByteBuffer data) {
        if (findCharacteristic(address, OTA_SERVICE, OTA_DATA) == null) {
            return false;
        }
        // What gets sent is the buffer's bytes from its current position onward. binaryTotal fixes
        // the total used in the progress reports.
        binary = data;
        binarySent = 0;
        binaryTotal = data.remaining();
        return writeNextChunk();
    }

    /**
     * Stops the image data write after the chunk in flight.
     */
    public void abortBinaryWrite() {
        // Only the buffer is dropped. The chunk already in flight still completes, and it reports
        // no progress because binary is null.
        binary = null;
    }

    private boolean writeNextChunk() {
        // The last chunk can be shorter: 45 bytes go as 20, then 20, then 5.
        byte[] chunk = new byte[Math.min(CHUNK_SIZE, binary.remaining())];
        binary.get(chunk);
        // binaryInFlight records whether the write started. It both holds back writeOTACommand and
        // is returned to the caller.
        binaryInFlight = write(findCharacteristic(address, OTA_SERVICE, OTA_DATA), chunk);
        return binaryInFlight;
    }

    /**
     * A write with response, so onCharacteristicWrite follows every write that started. False
     * means the stack refused the write, for example while another operation is pending.
     */
    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic findCharacteristic(String address, UUID service, UUID characteristic) {
        BluetoothGattService gattService = null;
        // Serves only the connected device it is asked about. Another address, a closed connection
        // or services not yet discovered all give null, which every caller turns into false.
        if (gatt != null && connected && address != null && address.equals(this.address)) {
            gattService = gatt.getService(service);
        }
        return gattService != null ? gattService.getCharacteristic(characteristic) : null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Ignores events from a connection that was replaced or closed.
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            connected = true;
            // Setup goes on in onServicesDiscovered and ends in onDescriptorWrite.
            settingUp = true;
            if (!g.discoverServices()) {
                callbacks.onError(address, ErrorCode.SERVICE_DISCOVERY_ERROR);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Any failure status lands here, even one that comes with a connected state. The flags
            // are read before close resets them: a link that drops before setup finished counts as
            // a failed connect, not as a lost connection.
            boolean wasConnected = connected && !settingUp;
            boolean requested = disconnecting;
            close();
            if (requested) {
                callbacks.onDisconnected(address);
            } else {
                callbacks.onError(address, wasConnected ? ErrorCode.CONNECTION_LOST : ErrorCode.CONNECT_FAILED);
            }
            // Only an unrequested loss of an established link fails a running OTA operation. The
            // session ignores it when nothing is running.
            if (session != null && wasConnected && !requested) {
                session.onWriteFailed();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callbacks.onError(address, ErrorCode.SERVICE_DISCOVERY_ERROR);
        } else if (!setOTAControlNotify(address, true)) {
            callbacks.onError(address, ErrorCode.SET_NOTIFY_FAILED);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (g != gatt) {
            return;
        }
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        // The first descriptor write after connecting belongs to setup. Any later one answers the
        // session's setOTAControlNotify.
        if (settingUp) {
            settingUp = false;
            if (success) {
                // serviceCount is the number of services the discovery found.
                callbacks.onConnected(address, g.getServices().size());
            } else {
                callbacks.onError(address, ErrorCode.SET_NOTIFY_FAILED);
            }
        } else if (session != null) {
            session.onControlNotifySet(success);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        if (g == gatt && session != null && FIRMWARE_REVISION.equals(characteristic.getUuid())) {
            // Reads the value as a string from offset 0. A failed read passes null, which the
            // session reports as a communication error.
            session.onFirmwareRevRead(status == BluetoothGatt.GATT_SUCCESS ? characteristic.getStringValue(0) : null);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        if (g != gatt || session == null) {
            return;
        }
        // Any failed write, whether a command or data, stops the image write and tells the
        // session, which ignores it when no operation is running.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            binary = null;
            binaryInFlight = false;
            session.onWriteFailed();
        } else if (OTA_DATA.equals(characteristic.getUuid())) {
            binaryInFlight = false;
            // Adds the length of the chunk that was just confirmed.
            binarySent += characteristic.getValue().length;
            if (binary != null) {
                session.onBinaryProgress(binarySent, binaryTotal);
            }
            // A held command takes the next write slot before the next chunk. It can be written at
            // once because binaryInFlight is now false.
            if (pendingCommand != null) {
                byte[] command = pendingCommand;
                pendingCommand = null;
                if (!writeOTACommand(address, command)) {
                    session.onWriteFailed();
                }
            } else if (binary != null && binary.hasRemaining() && !writeNextChunk()) {
                session.onWriteFailed();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        if (g == gatt && session != null && OTA_CONTROL.equals(characteristic.getUuid())) {
            // Every control notification is taken as the status answer to the last OTA command.
            session.onControlResponse(characteristic.getValue());
        }
    }
}
