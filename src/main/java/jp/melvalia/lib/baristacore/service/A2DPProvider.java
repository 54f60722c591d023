/*
 * Tracks A2DP connections for the one target device held in the base class and reports that
 * device's playing state through an overridable hook. The base open() registers a receiver and
 * asks for the profile proxy. onServiceConnected stores the proxy, snapshots the devices already
 * connected and makes sure the receiver is registered. Connection and playing broadcasts then
 * update the device list, and they change the base state or call the hook only when they concern
 * the target device.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.melvalia.lib.baristacore.util.Utils;

abstract class A2DPProvider extends BREDRProfileProvider {

    private final String TAG = "A2DPProvider";
    /**
     * Left false, so the constructor log runs only if this is changed.
     */
    private boolean mShowDebugLogs = false;

    public A2DPProvider(Context context) {
        super(BluetoothProfile.A2DP, context);
        if (mShowDebugLogs) {
            Utils.LogDebug(TAG, "Creation of a new instance of A2DPProvider: " + this);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.A2DP) {
            Utils.LogDebug(TAG, "onServiceConnected A2DP");
            // A proxy that arrives after close() is given back, and the provider stays closed.
            if (!isOpen()) {
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }
            bluetoothProfile = proxy;
            // The list starts from the devices already connected when the proxy arrives; later
            // connection broadcasts add and remove entries.
            bluetoothProfileDevices = bluetoothProfile.getConnectedDevices();
            // registerReceiver does nothing if open() already registered one, so this call only
            // makes sure broadcasts are received once the proxy is held.
            registerReceiver();
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP) {
            Utils.LogDebug(TAG, "onServiceDisconnected A2DP");

            if (bluetoothProfile != null) {
                // The list is emptied only when the proxy still reports no connected devices;
                // otherwise its entries are kept while the proxy reference is dropped.
                if (bluetoothProfile.getConnectedDevices().isEmpty()) {
                    bluetoothProfileDevices.clear();
                }
                bluetoothProfile = null;
            }
        }
    }

    @Override
    boolean connect(BluetoothDevice device) {
        // Adds nothing to the base behaviour. The CONNECTING state set there is moved on later by
        // the connection broadcasts handled below.
        return super.connect(device);
    }

    @Override
    void addActionsProfileSpecific(IntentFilter iFilter) {
        iFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        iFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    }

    @Override
    boolean onReceiveActionProfileSpecific(String action, Bundle bundle) {
        // Extract state information
        int itemState = bundle.getInt(BluetoothProfile.EXTRA_STATE);
        // getInt yields 0 for a missing extra, so an absent previous state logs as DISCONNECTED on
        // a connection broadcast and as Unknown on a playing broadcast.
        int itemPrevstate = bundle.getInt(BluetoothProfile.EXTRA_PREVIOUS_STATE);
        BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

        // Without a device nothing can be matched against the target, so the broadcast is reported
        // as unhandled.
        if (device == null) {
            return false;
        }

        boolean handled = true;
        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            String state = itemState == BluetoothA2dp.STATE_CONNECTED ? "CONNECTED" :
                    (itemState == BluetoothA2dp.STATE_CONNECTING ? "CONNECTING" :
                            (itemState == BluetoothA2dp.STATE_DISCONNECTED ? "DISCONNECTED" :
                                    (itemState == BluetoothA2dp.STATE_DISCONNECTING ? "DISCONNECTING" :
                                            "Unknown")));
            String prevState = itemPrevstate == BluetoothA2dp.STATE_CONNECTED ? "CONNECTED" :
                    (itemPrevstate == BluetoothA2dp.STATE_CONNECTING ? "CONNECTING" :
                            (itemPrevstate == BluetoothA2dp.STATE_DISCONNECTED ? "DISCONNECTED" :
                                    (itemPrevstate == BluetoothA2dp.STATE_DISCONNECTING ? "DISCONNECTING" :
                                            "Unknown")));
            Utils.LogDebug(TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: " + prevState + " -> " + state);

            // Only the settled states change anything. CONNECTED (2) adds the device and, for the
            // target, sets STATE_CONNECTED; DISCONNECTED (0) removes it and, for the target, sets
            // STATE_DISCONNECTED. CONNECTING and DISCONNECTING are only logged.
            if (itemState == BluetoothA2dp.STATE_CONNECTED) {
                // log the new connected device in the bluetooth profile device list
                bluetoothProfileDevices.add(device);

                // if we were waiting for this device to connect...
                if (device.equals(mDevice)) {
                    setState(BluetoothProfile.STATE_CONNECTED);
                }
            } else if (itemState == BluetoothA2dp.STATE_DISCONNECTED) {
                bluetoothProfileDevices.remove(device);
                if (device.equals(mDevice)) {
                    setState(BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
            String state = itemState == BluetoothA2dp.STATE_PLAYING ? "PLAYING" :
                    (itemState == BluetoothA2dp.STATE_NOT_PLAYING ? "NOT_PLAYING" :
                            "Unknown");
            String prevState = itemPrevstate == BluetoothA2dp.STATE_PLAYING ? "PLAYING" :
                    (itemPrevstate == BluetoothA2dp.STATE_NOT_PLAYING ? "NOT_PLAYING" :
                            "Unknown");
            Utils.LogDebug(TAG, "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: " + prevState + " -> " + state);

            if (device.equals(mDevice)) {
                // Reduced to a boolean, so any value other than STATE_PLAYING, including a missing
                // extra, reports not playing.
                onPlayingStateChanged(itemState == BluetoothA2dp.STATE_PLAYING);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Empty by default; a subclass overrides it to react when the target device starts or stops
     * streaming.
     */
    void onPlayingStateChanged(boolean playing) {

    }
}
