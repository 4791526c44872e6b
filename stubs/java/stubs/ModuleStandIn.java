package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telnetia.telnetia_ble.OTABLEHandler;
import com.telnetia.telnetia_ble_ota.OTAFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the BLE module, a device that can't be had here. It plays the module inside
 * Robolectric's Bluetooth, as the shadow of every BluetoothGatt (named in robolectric.properties),
 * once switchOn() puts it in range: it advertises under its name, accepts GATT connections,
 * offers the Device Information firmware revision and the OTA service, and answers the app's OTA
 * commands as the module does, checking the image's length and CRC. On FINISH it takes the
 * image's version as its own and reboots. A test or a try can make it ask to bond, answer a
 * command with a given status, stay silent, drop the link or go out of range.
 * Its answers come through the main looper, as the Bluetooth stack's would.
 */
@Implements(BluetoothGatt.class)
public class ModuleStandIn extends ShadowBluetoothGatt {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    private static final int IDLE = 0, PREPARED = 1, DOWNLOADING = 2, VERIFIED = 3;

    private static boolean inRange;
    private static boolean silent;
    private static boolean bondRequest;
    private static boolean bondAccepted;
    private static boolean deviceInformation;
    private static boolean otaService;
    private static boolean refusing;
    private static String firmware;
    private static int forcedCommand;
    private static int forcedStatus;
    private static BluetoothGatt link;
    private static int otaState;
    private static int expectedLength;
    private static ByteArrayOutputStream image;

    @RealObject
    private BluetoothGatt gatt;

    /**
     * Puts the module in range, advertising under the name and running the firmware version.
     * Bluetooth must be there; it may be off.
     */
    public static BluetoothDevice switchOn(String name, String firmwareVersion) {
        inRange = true;
        silent = false;
        bondRequest = false;
        deviceInformation = true;
        otaService = true;
        refusing = false;
        firmware = firmwareVersion;
        forcedCommand = -1;
        link = null;
        otaState = IDLE;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        shadowDevice.setGattConnectionInterceptor(gatt -> post(() -> accept(gatt)));
        boolean enabled = adapter.isEnabled();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        shadowOf(adapter).setEnabled(enabled);
        scanner.addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    /** Takes the module out of range: it no longer accepts connections */
    public static void goOutOfRange() {
        inRange = false;
    }

    /** Makes the module ask to bond when notifications are set up; the pairing succeeds or fails */
    public static void askToBond(boolean accepted) {
        bondRequest = true;
        bondAccepted = accepted;
    }

    /** Chooses the services that the module offers */
    public static void offerServices(boolean deviceInformationService, boolean otaServices) {
        deviceInformation = deviceInformationService;
        otaService = otaServices;
    }

    /** Makes the module refuse connections, as a failed connect */
    public static void refuseConnections() {
        refusing = true;
    }

    /** Makes the module answer the OTA command of the given code with the given status */
    public static void answer(int commandCode, int status) {
        forcedCommand = commandCode;
        forcedStatus = status;
    }

    /** Makes the module answer nothing at all */
    public static void staySilent() {
        silent = true;
    }

    /** Drops the link from the module's side */
    public static void dropLink() {
        if (link != null) {
            ModuleStandIn shadow = Shadow.extract(link);
            link = null;
            shadow.notifyDisconnection(ADDRESS);
        }
    }

    public static String getFirmware() {
        return firmware;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void accept(BluetoothGatt gatt) {
        ModuleStandIn shadow = Shadow.extract(gatt);
        if (!inRange || silent || shadow.isClosed()) {
            return;
        }
        if (refusing) {
            shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        link = gatt;
        otaState = IDLE;
        if (deviceInformation) {
            BluetoothGattService information = new BluetoothGattService(OTABLEHandler.DEVICE_INFORMATION_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            information.addCharacteristic(new BluetoothGattCharacteristic(OTABLEHandler.FIRMWARE_REVISION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
            shadow.addDiscoverableService(information);
        }
        BluetoothGattService ota = new BluetoothGattService(OTABLEHandler.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(OTABLEHandler.OTA_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(OTABLEHandler.CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        ota.addCharacteristic(control);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTABLEHandler.OTA_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (otaService) {
            shadow.addDiscoverableService(ota);
            shadow.allowCharacteristicNotification(control);
        }
        shadow.notifyConnection(ADDRESS);
    }

    /** Runs an answer of the module's on this link, unless it is silent or the link is gone */
    private void answer(Runnable runnable) {
        post(() -> {
            if (!silent && link == gatt && getGattCallback() != null) {
                runnable.run();
            }
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        answer(() -> super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothDevice device = gatt.getDevice();
        if (bondRequest && device.getBondState() == BluetoothDevice.BOND_NONE) {
            answer(() -> bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> bond(device, bondAccepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE,
                            BluetoothDevice.BOND_BONDING), 2000);
        }
        answer(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private static void bond(BluetoothDevice device, int state, int previous) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /**
     * Any characteristic read gets the firmware string, and the call always returns true.
     * BluetoothGatt instead reads the given characteristic from the remote device and returns
     * false when it lacks the read property.
     */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        answer(() -> {
            characteristic.setValue(firmware);
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /**
     * Always returns true. BluetoothGatt instead returns false for a characteristic that has
     * neither write property.
     */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        answer(() -> {
            BluetoothGattCallback callback = getGattCallback();
            if (OTABLEHandler.OTA_DATA.equals(characteristic.getUuid())) {
                if (otaState == DOWNLOADING) {
                    image.write(value, 0, value.length);
                }
                callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            } else if (OTABLEHandler.OTA_CONTROL.equals(characteristic.getUuid())) {
                callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                int status = command(value);
                if (value[0] == forcedCommand) {
                    status = forcedStatus;
                    forcedCommand = -1;
                }
                characteristic.setValue(new byte[] { (byte) status });
                callback.onCharacteristicChanged(gatt, characteristic);
                if (value[0] == 4 && status == 0) {
                    reboot();
                }
            }
        });
        return true;
    }

    /**
     * Runs an OTA command.
     *
     * @return the status: 0 for success, 1 for an unknown command, 2 for a command out of turn,
     *         3 for a CRC that fails its check, 4 for an image that isn't valid, 5 for more data
     *         than announced, 6 for less
     */
    private static int command(byte[] value) {
        switch (value[0]) {
            case 1: // PREPARE_DOWNLOAD
                otaState = PREPARED;
                return 0;
            case 2: // DOWNLOAD with the length, 16 bits little-endian
                if (otaState != PREPARED || value.length < 3) {
                    return 2;
                }
                expectedLength = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                image = new ByteArrayOutputStream();
                otaState = DOWNLOADING;
                return 0;
            case 3: { // VERIFY with the CRC32 of the data, little-endian
                if (otaState != DOWNLOADING || value.length < 5) {
                    return 2;
                }
                byte[] data = image.toByteArray();
                if ((data.length & 0xFFFF) != expectedLength) {
                    return (data.length & 0xFFFF) < expectedLength ? 6 : 5;
                }
                CRC32 crc = new CRC32();
                crc.update(data);
                byte[] ours = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
                if (!Arrays.equals(ours, Arrays.copyOfRange(value, 1, 5))) {
                    return 3;
                }
                otaState = VERIFIED;
                return 0;
            }
            case 4: { // FINISH
                if (otaState != VERIFIED) {
                    return 2;
                }
                OTAFile file = new OTAFile(image.toByteArray());
                if (!file.isFileValid()) {
                    return 4;
                }
                firmware = file.getVersion().toString();
                otaState = IDLE;
                return 0;
            }
            case 7: // ABORT
                otaState = IDLE;
                image = null;
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Reboots into the new image: the link drops unless the app disconnects first, and the next
     * connection is accepted.
     */
    private void reboot() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (link == gatt) {
                dropLink();
            }
        }, 3000);
    }

    @Implementation
    @Override
    protected void disconnect() {
        answer(() -> {
            link = null;
            super.disconnect();
        });
    }

    @Implementation
    @Override
    protected void close() {
        if (link == gatt) {
            link = null;
        }
        super.close();
    }
}
