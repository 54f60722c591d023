/*
 * Connects to a device over Bluetooth Low Energy and carries GAIA packets over it. connectToDevice
 * opens the GATT connection. The callback then discovers services, enables notifications on the
 * response characteristic and, once the descriptor write succeeds, marks the link ready. Outgoing
 * packets are written to the command characteristic, and each incoming notification is reported
 * whole to the handlers. A disconnect from either side closes the GATT object and resets the
 * state.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * GAIA over GATT: commands are written to the GAIA service's command characteristic, and each
 * notification of its response characteristic is a GAIA packet. Ready once notifications are on.
 */
public class GAIABLEService extends GaiaLinkService {
    static final UUID GAIA_SERVICE = UUID.fromString("00001100-D102-11E1-9B23-00025B00A5A5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-D102-11E1-9B23-00025B00A5A5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-D102-11E1-9B23-00025B00A5A5");
    /**
     * The standard client characteristic configuration descriptor, which must be written before
     * the device sends notifications.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final IBinder binder = new LocalBinder();
    /**
     * gatt and command are accessed under this object's lock, because GATT callbacks run on
     * another thread than the callers.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;

    public class LocalBinder extends Binder {
        public GAIABLEService getService() {
            return GAIABLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized void connectToDevice(String address) {
        // Ignored unless fully disconnected, so a second call cannot open a second GATT
        // connection.
        if (state != STATE_DISCONNECTED) {
            return;
        }
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        setState(STATE_CONNECTING);
        // With autoConnect false the stack makes a direct connection attempt; the outcome arrives
        // in onConnectionStateChange.
        gatt = device.connectGatt(this, false, callback);
    }

    @Override
    public synchronized void disconnectDevice() {
        if (gatt != null) {
            // disconnect followed by close releases the GATT client. Clearing gatt and command
            // makes sendGAIAPacket fail until a new link is ready.
            gatt.disconnect();
            gatt.close();
            gatt = null;
            command = null;
            setState(STATE_DISCONNECTED);
        }
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] packet) {
        // command is set only after services are found, and ready only after notifications are on,
        // so sends fail until both have happened.
        if (gatt == null || command == null || !ready) {
            return false;
        }
        command.setValue(packet);
        // The result tells only whether the write was started, not whether the device received it.
        return gatt.writeCharacteristic(command);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt linkGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_CONNECTED);
                // The GAIA characteristics can be looked up only after service discovery finishes.
                linkGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop reported by the stack runs the same cleanup as a local disconnect, which
                // also clears ready.
                disconnectDevice();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt linkGatt, int status) {
            BluetoothGattService service = linkGatt.getService(GAIA_SERVICE);
            if (service == null) {
                // A device without the GAIA service is disconnected at once.
                disconnectDevice();
                return;
            }
            BluetoothGattCharacteristic response = service.getCharacteristic(GAIA_RESPONSE);
            // Enabling notification locally does not make the device send notifications; the
            // descriptor write below does.
            linkGatt.setCharacteristicNotification(response, true);
            BluetoothGattDescriptor descriptor = response.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            linkGatt.writeDescriptor(descriptor);
            synchronized (GAIABLEService.this) {
                // Taken under the lock because sendGAIAPacket reads command while holding it.
                command = service.getCharacteristic(GAIA_COMMAND);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt linkGatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful write makes the link ready; on failure the link stays
                // connected but never reports ready.
                setReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt linkGatt, BluetoothGattCharacteristic characteristic) {
            if (GAIA_RESPONSE.equals(characteristic.getUuid())) {
                // Each notification is reported as one complete packet, with no joining of pieces.
                report(MESSAGE_GAIA_PACKET, characteristic.getValue());
            }
        }
    };
}
