/*
 * Adapts the Bluetooth headset profile to the shared BR/EDR provider base. When the HEADSET proxy
 * arrives, onServiceConnected stores it, snapshots the devices it reports as connected, and only
 * then registers the broadcast receiver. Headset broadcasts for the actions picked in
 * addActionsProfileSpecific reach onReceiveActionProfileSpecific, which keeps that device list
 * current and drives setState for the device held in mDevice. Audio link changes for that device
 * go to onAudioStateChanged, which subclasses may override.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.melvalia.lib.baristacore.util.Utils;

abstract class HFPProvider extends BREDRProfileProvider {
    private final String TAG = "HFPProvider";
    private boolean mShowDebugLogs = false;

    HFPProvider(Context context) {
        // Passing BluetoothProfile.HEADSET makes the base's proxy handling target the headset
        // profile rather than another BR/EDR profile.
        super(BluetoothProfile.HEADSET, context);
        Utils.LogDebug(TAG, "Creation of a new instance of HFPProvider: " + this);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Callbacks for any other profile id are ignored.
        if (profile == BluetoothProfile.HEADSET) {
            Utils.LogDebug(TAG, "onServiceConnected HEADSET");
            // A proxy that arrives after close() is given back, and the provider stays closed.
            if (!isOpen()) {
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }
            // The proxy and device snapshot are stored before registerReceiver so that broadcasts
            // handled afterwards add to and remove from an already filled list.
            this.bluetoothProfile = proxy;
            bluetoothProfileDevices = this.bluetoothProfile.getConnectedDevices();

            registerReceiver();
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            Utils.LogDebug(TAG, "onServiceDisconnected HEADSET");

            // A disconnect with no stored proxy, such as after the closed-provider branch above,
            // changes nothing.
            if (bluetoothProfile == null) {
                return;
            }

            // The device list is cleared only when the proxy reports no connected devices;
            // otherwise the last known entries are kept while the proxy reference is dropped.
            if (bluetoothProfile.getConnectedDevices().isEmpty()) {
                // Reset the List
                bluetoothProfileDevices.clear();
            }

            // Service was disconnected
            bluetoothProfile = null;
        }
    }

    @Override
    void addActionsProfileSpecific(IntentFilter filter) {
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    }

    @Override
    boolean onReceiveActionProfileSpecific(String action, Bundle extras) {
        boolean result = true;
        // Bundle.getInt yields 0 when an extra is missing, so absent states fall through to the
        // "Unknown" labels below.
        final int state = extras.getInt(BluetoothHeadset.EXTRA_STATE);
        final int prevState = extras.getInt(BluetoothHeadset.EXTRA_PREVIOUS_STATE);
        final BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
        // Intents without a device are reported as not handled, before the action is even checked.
        if (device == null) {
            return false;
        }

        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // These labels exist only for the debug log; a state outside the four known values is
            // logged as "Unknown".
            String sStateMsg = "Unknown";
            String sPrevStateMsg = "Unknown";
            if (state == BluetoothHeadset.STATE_CONNECTED) {
                sStateMsg = "CONNECTED";
            } else if (state == BluetoothHeadset.STATE_CONNECTING) {
                sStateMsg = "CONNECTING";
            } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                sStateMsg = "DISCONNECTED";
            } else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
                sStateMsg = "DISCONNECTING";
            }
            if (prevState == BluetoothHeadset.STATE_CONNECTED) {
                sPrevStateMsg = "CONNECTED";
            } else if (prevState == BluetoothHeadset.STATE_CONNECTING) {
                sPrevStateMsg = "CONNECTING";
            } else if (prevState == BluetoothHeadset.STATE_DISCONNECTED) {
                sPrevStateMsg = "DISCONNECTED";
            } else if (prevState == BluetoothHeadset.STATE_DISCONNECTING) {
                sPrevStateMsg = "DISCONNECTING";
            }

            Utils.LogDebug(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: " + sPrevStateMsg + " -> " + sStateMsg);

            // The list is updated for every device, but the provider state changes only for
            // mDevice. For example, if headset A connects while mDevice is B, A is added and
            // setState is not called. CONNECTING and DISCONNECTING touch neither.
            if (state == BluetoothHeadset.STATE_CONNECTED) {
                bluetoothProfileDevices.add(device);
                if (device.equals(mDevice)) {
                    setState(BluetoothProfile.STATE_CONNECTED);
                }
            }

            if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                bluetoothProfileDevices.remove(device);
                if (device.equals(mDevice)) {
                    setState(BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
            String sStateMsg = "Unknown";
            String sPrevStateMsg = "Unknown";
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                sStateMsg = "AUDIO_CONNECTED";
            } else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
                sStateMsg = "AUDIO_CONNECTING";
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                sStateMsg = "AUDIO_DISCONNECTED";
            }
            if (prevState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                sPrevStateMsg = "AUDIO_CONNECTED";
            } else if (prevState == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
                sPrevStateMsg = "AUDIO_CONNECTING";
            } else if (prevState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                sPrevStateMsg = "AUDIO_DISCONNECTED";
            }
            Utils.LogDebug(TAG, "BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: " + sPrevStateMsg + " -> " + sStateMsg);

            // Only the final audio states are forwarded; AUDIO_CONNECTING is logged and otherwise
            // ignored.
            if (device.equals(mDevice)) {
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    onAudioStateChanged(true);
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    onAudioStateChanged(false);
                }
            }
        } else {
            // A false result marks an action other than the two headset actions as not handled
            // here.
            result = false;
        }

        return result;
    }

    /**
     * Empty by default; it runs only for mDevice, with true on AUDIO_CONNECTED and false on
     * AUDIO_DISCONNECTED.
     */
    void onAudioStateChanged(boolean isConnected) {
    }
}
