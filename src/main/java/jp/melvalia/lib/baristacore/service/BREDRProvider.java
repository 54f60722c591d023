package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

/**
 * Base of the BR/EDR profile connections: the adapter, the target device and the connection
 * state, whose changes reach onConnectionStateChanged.
 */
abstract class BREDRProvider {
    /**
     * onConnectionError types.
     */
    static final int ERROR_BLUETOOTH_NOT_AVAILABLE = 0;
    static final int ERROR_DEVICE_UNKNOWN = 1;

    protected final BluetoothAdapter mBluetoothAdapter;
    protected BluetoothDevice mDevice;
    private int mState = BluetoothProfile.STATE_DISCONNECTED;

    BREDRProvider(BluetoothManager manager) {
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    abstract boolean connect(BluetoothDevice device);

    abstract boolean disconnect();

    boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * A connect can be attempted only with Bluetooth on and a device; otherwise
     * onConnectionError tells why.
     */
    boolean isConnectable(BluetoothDevice device) {
        if (!isBluetoothAvailable()) {
            onConnectionError(ERROR_BLUETOOTH_NOT_AVAILABLE);
            return false;
        }
        if (device == null) {
            onConnectionError(ERROR_DEVICE_UNKNOWN);
            return false;
        }
        return true;
    }

    /**
     * The target device while it is connected, else null.
     */
    BluetoothDevice getDevice() {
        return mState == BluetoothProfile.STATE_CONNECTED ? mDevice : null;
    }

    void setState(int state) {
        if (mState != state) {
            mState = state;
            onConnectionStateChanged(state);
        }
    }

    void onConnectionStateChanged(int state) {
    }

    void onConnectionError(int type) {
    }
}
