/*
 * Holds the shared lifecycle of a BR/EDR profile provider for A2DP or headset. open() registers a
 * broadcast receiver and asks the adapter for the profile proxy, which arrives later through the
 * ServiceListener callbacks of a subclass. close() gives the proxy back, empties the device list
 * and unregisters the receiver, and the receiver itself calls close() when Bluetooth starts
 * turning off. connect() and disconnect() call the proxy's connect and disconnect methods through
 * reflection and set the base state, and whether the receiver is registered doubles as the open
 * flag.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Base provider for BR/EDR (Basic Rate / Enhanced Data Rate) Bluetooth profiles such as A2DP and headset.
 */
abstract class BREDRProfileProvider extends BREDRProvider
        implements BluetoothProfile.ServiceListener {

    private final String TAG = "BREDRProfileProvider";
    private boolean mShowDebugLogs = false;

    /**
     * One of BluetoothProfile.A2DP or HEADSET, as checked in the constructor.
     */
    protected final int profile;
    /**
     * Null until the adapter delivers the proxy, and null again after close() or a subclass's
     * onServiceDisconnected.
     */
    protected BluetoothProfile bluetoothProfile;
    /**
     * Never null. Subclasses fill and trim it from broadcasts, and close() empties it.
     */
    protected List<BluetoothDevice> bluetoothProfileDevices;

    protected final Context context;

    /**
     * Non-null exactly while registered with context; isOpen() reads it.
     */
    private StateReceiver stateReceiver;

    public BREDRProfileProvider(int profile, Context context) throws IllegalArgumentException {
        // The system service is fetched before the profile check, so a null context fails here
        // rather than with IllegalArgumentException.
        super((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));

        if (mShowDebugLogs) {
            Utils.LogDebug(TAG, "Creation of a new instance of BREDRProvider: " + this);
        }

        // Only A2DP and HEADSET profiles are accepted
        if (profile != BluetoothProfile.A2DP && profile != BluetoothProfile.HEADSET) {
            throw new IllegalArgumentException();
        }

        this.stateReceiver = null;
        this.profile = profile;
        this.bluetoothProfile = null;
        this.bluetoothProfileDevices = new ArrayList<>();

        // We need the context to get bluetooth profiles and register the broadcast receiver
        this.context = context;
    }

    public void open() {
        // isBluetoothAvailable comes from the base provider. When it is false nothing is
        // registered and isOpen() stays false.
        if (!isBluetoothAvailable()) {
            return;
        }

        registerReceiver();

        // A proxy already held is reused; otherwise the result arrives asynchronously in the
        // subclass's onServiceConnected.
        if (bluetoothProfile == null) {
            mBluetoothAdapter.getProfileProxy(context, this, profile);
        }
    }

    public void close() {
        if (bluetoothProfile != null) {
            // The proxy is handed back only while the adapter is enabled, but the reference and
            // the device list are dropped either way.
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);
            }
            bluetoothProfile = null;
            bluetoothProfileDevices.clear();
        }

        // Runs even when no proxy was held, so close() still unregisters after an open() whose
        // proxy never arrived. A second close() does nothing.
        unregisterReceiver();
    }

    @Override
    boolean connect(BluetoothDevice device) {
        if (mShowDebugLogs) {
            Utils.LogDebug(TAG, "Request received to connect to a BluetoothDevice " + device.getAddress());
        }
        // The base provider decides isConnectable; a refused device returns false and leaves the
        // state unchanged.
        if (!isConnectable(device)) {
            return false;
        }

        boolean ok = false;
        if (bluetoothProfile != null) {
            try {
                // Looked up by name at run time on the proxy's class. Any exception, including a
                // missing method, is printed and leaves ok false, and a null proxy also yields
                // false.
                ok = (Boolean) bluetoothProfile.getClass().getMethod("connect", BluetoothDevice.class)
                        .invoke(bluetoothProfile, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ok) {
            // Only CONNECTING is set here; reaching CONNECTED is left to the subclass's broadcast
            // handling.
            setState(BluetoothProfile.STATE_CONNECTING);
        }

        return ok;
    }

    @Override
    boolean disconnect() {
        boolean ok = false;
        if (bluetoothProfile != null) {
            try {
                ok = (Boolean) bluetoothProfile.getClass().getMethod("disconnect", BluetoothDevice.class)
                        .invoke(bluetoothProfile, mDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set whatever the proxy call returned, so a failed request still leaves the state
        // DISCONNECTED; only the return value carries the real outcome.
        setState(BluetoothProfile.STATE_DISCONNECTED);
        return ok;
    }

    /**
     * Called once per registration, after ACTION_STATE_CHANGED is already in the filter.
     */
    abstract void addActionsProfileSpecific(IntentFilter iFilter);

    /**
     * Receives every registered action except adapter state changes; StateReceiver ignores the
     * boolean it returns.
     */
    abstract boolean onReceiveActionProfileSpecific(String action, Bundle bundle);

    protected void setTargetDevice(BluetoothDevice device) {
        // mDevice is the device whose broadcasts move the provider state in subclasses, and the
        // one disconnect() targets.
        mDevice = device;
    }

    /**
     * open() registers the receiver before it asks for a proxy, and close() unregisters it, so a
     * proxy that arrives while this is false came after close().
     */
    protected boolean isOpen() {
        return stateReceiver != null;
    }

    protected void registerReceiver() {
        // Does nothing when already registered, so both open() and a subclass's onServiceConnected
        // can call it.
        if (stateReceiver == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            addActionsProfileSpecific(iFilter);

            stateReceiver = new StateReceiver();
            context.registerReceiver(stateReceiver, iFilter);
        }
    }

    protected void unregisterReceiver() {
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            // Cleared so that isOpen() turns false and a later registerReceiver() builds a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    /**
     * This broadcast receiver handles adapter state events, closing the provider when Bluetooth
     * turns off, and forwards the other actions to the profile specific handling.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();

            if (action == null || extras == null) {
                return;
            }

            // Adapter state broadcasts stop here and never reach the subclass handler.
            if (handleStateAction(action, extras)) {
                return;
            }

            onReceiveActionProfileSpecific(action, extras);
        }

        private boolean handleStateAction(String action, Bundle bundle) {
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Utils.LogDebug(TAG, "Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Utils.LogDebug(TAG, "Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Utils.LogDebug(TAG, "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Utils.LogDebug(TAG, "Turning Bluetooth off...");
                        // close() unregisters this receiver from inside its own onReceive. The
                        // STATE_OFF that follows is therefore not seen here, and no broadcasts
                        // arrive after Bluetooth returns until open() is called again.
                        close();
                        break;
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
