/*
 * Turns Bluetooth broadcasts into calls on a single Listener supplied at construction. onReceive
 * drops intents that lack an action or extras. It then offers the intent to four handlers in a
 * fixed order (adapter state, A2DP, headset, GAIA) and stops at the first that returns true. A
 * handler returns true only for the private actions it owns or a GAIA action, so a system
 * connection-state broadcast passes through every later handler. getActionFilter builds the filter
 * a caller registers this receiver with; the receiver does not register itself.
 */
package jp.melvalia.lib.baristacore.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

public class ConnectionStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionStateReceiver";

    /**
     * Must be non-null. Every handler calls it without a check, so a null listener fails on the
     * first broadcast that maps to a callback.
     */
    private final Listener mListener;

    public ConnectionStateReceiver(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.LogDebug(TAG, "onReceive");
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // Every handler reads from the bundle, so an intent whose getExtras returns null cannot be
        // dispatched at all.
        if (action == null || bundle == null) {
            return;
        }

        // handleStateAction returns false in every case. An adapter state broadcast therefore
        // still passes through the A2DP, headset and GAIA handlers, none of which match its
        // action.
        if (handleStateAction(action, bundle)) {
            return;
        }

        if (handleA2dpAction(action, bundle)) {
            return;
        }

        if (handleHeadsetAction(action, bundle)) {
            return;
        }

        if (handleGaiaAction(action, bundle)) {
            return;
        }
    }

    private boolean handleStateAction(String action, Bundle bundle) {
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the fallback for a missing extra and matches no case, so nothing is
            // reported. Only the settled OFF and ON states reach the listener; the transitional
            // states are only logged.
            int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    mListener.onBluetoothDisabled();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Utils.LogDebug(TAG, "Turning Bluetooth on...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    mListener.onBluetoothEnabled();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Utils.LogDebug(TAG, "Turning Bluetooth off...");
                    break;
            }
        }
        return false;
    }

    private boolean handleA2dpAction(String action, Bundle bundle) {
        boolean handled = true;
        // Read before the action is known. It is null for any intent without this extra, and only
        // the connection and audio branches pass it on.
        BluetoothDevice device = bundle.getParcelable("jp.melvalia.barista.EXTRA_DEVICE");
        if (action.equals("jp.melvalia.barista.ACTION_A2DP_SERVICE")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE")) {
                // The proxy is taken from the object BluetoothLink.getInstance() returns at the
                // moment of the broadcast, not from the intent.
                mListener.onBluetoothAudioAvailable(
                        BluetoothLink.getInstance().getA2dpProfile());
            } else {
                mListener.onBluetoothAudioUnavailable(
                        BluetoothLink.getInstance().getA2dpProfile());
            }
        } else if (action.equals("jp.melvalia.barista.ACTION_A2DP_CONNECTION")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED")) {
                mListener.onBluetoothAudioConnected(device);
            } else {
                mListener.onBluetoothAudioDisconnected(device);
            }
        } else if (action.equals("jp.melvalia.barista.ACTION_A2DP_AUDIO")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_AUDIO_STREAMED")) {
                mListener.onBluetoothAudioStartPlaying(device);
            } else {
                mListener.onBluetoothAudioStopPlaying(device);
            }
        } else {
            // The system connection state change is reported but not marked as handled
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // getInt falls back to 0 when the extra is absent, which equals
                // STATE_DISCONNECTED, so such an intent reports a disconnection. CONNECTING (1)
                // and DISCONNECTING (3) match neither branch and produce no callback.
                int status = bundle.getInt(BluetoothProfile.EXTRA_STATE);
                BluetoothDevice btdevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    mListener.onBluetoothAudioConnected(btdevice);
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    mListener.onBluetoothAudioDisconnected(btdevice);
                }
            }
            // Returning false lets the intent continue to handleHeadsetAction and handleGaiaAction
            // even after a callback has fired here.
            handled = false;
        }
        return handled;
    }

    private boolean handleHeadsetAction(String action, Bundle bundle) {
        boolean handled = true;
        // Same private device extra as in handleA2dpAction; null when the intent does not carry
        // it.
        BluetoothDevice device = bundle.getParcelable("jp.melvalia.barista.EXTRA_DEVICE");
        if (action.equals("jp.melvalia.barista.ACTION_HEADSET_SERVICE")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE")) {
                mListener.onBluetoothHeadsetAvailable(
                        BluetoothLink.getInstance().getHeadsetProfile());
            } else {
                mListener.onBluetoothHeadsetUnavailable(
                        BluetoothLink.getInstance().getHeadsetProfile());
            }
        } else if (action.equals("jp.melvalia.barista.ACTION_HEADSET_CONNECTION")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED")) {
                mListener.onBluetoothHeadsetConnected(device);
            } else {
                mListener.onBluetoothHeadsetDisconnected(device);
            }
        } else if (action.equals("jp.melvalia.barista.ACTION_HEADSET_AUDIO")) {
            if (bundle.getBoolean("jp.melvalia.barista.EXTRA_AUDIO_STREAMED")) {
                // Here the AUDIO action reports a headset session being opened or closed, where
                // the A2DP counterpart reports playback starting or stopping.
                mListener.onBluetoothHeadsetSessionOpened(device);
            } else {
                mListener.onBluetoothHeadsetSessionClosed(device);
            }
        } else {
            // The system connection state change is reported but not marked as handled
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // As in handleA2dpAction, a missing state reads as 0 and reports a disconnection,
                // and transitional states are ignored.
                int status = bundle.getInt(BluetoothProfile.EXTRA_STATE);
                BluetoothDevice btdevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    mListener.onBluetoothHeadsetConnected(btdevice);
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    mListener.onBluetoothHeadsetDisconnected(btdevice);
                }
            }
            // Because this is false, the system headset broadcast also reaches handleGaiaAction,
            // where it matches nothing.
            handled = false;
        }
        return handled;
    }

    private boolean handleGaiaAction(String action, Bundle bundle) {
        boolean handled = true;
        // A missing extra yields 0. A connection broadcast without a state is therefore logged as
        // DISCONNECTED and reported through onGaiaDisconnected.
        int state = bundle.getInt("jp.melvalia.lib.baristacore.gaia.extra.STATE");

        if (action.equals("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED")) {
            Utils.LogDebug(TAG, "BluetoothGaia.ACTION_CONNECTION_STATE_CHANGED: "
                    + (state == 2 ? "CONNECTED" :
                    (state == 1 ? "CONNECTING" :
                    (state == 0 ? "DISCONNECTED" :
                    (state == 3 ? "DISCONNECTING" :
                    "Unknown")))));
            BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            // Only 2 and 0 reach the listener; 1 and 3 are only logged. For example, state 3 logs
            // DISCONNECTING and no callback follows.
            if (state == 2) {
                mListener.onGaiaConnected(device);
            } else if (state == 0) {
                mListener.onGaiaDisconnected(device);
            }
        } else if (action.equals("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_")) {
            Utils.LogDebug(TAG, "BluetoothGaia.ACTION_SESSION_STATE_CHANGED");
            // Only state 1 opens a session. Any other session state is logged but has no callback.
            if (state == 1) {
                mListener.onGaiaSessionOpened();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Only these actions reach a receiver registered with this filter. The jp.melvalia.barista actions
     * are not among them.
     */
    public static IntentFilter getActionFilter() {
        // The GAIA action strings here must stay identical to those compared in handleGaiaAction,
        // or those branches are never reached.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED");
        filter.addAction("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_");
        return filter;
    }

    /**
     * Each broadcast triggers at most one of these calls, made synchronously from onReceive,
     * because each action string is matched by only one handler.
     */
    public interface Listener {
        /**
         * The Available/Unavailable pairs receive a profile proxy; the other calls receive the
         * device from the intent, which may be null.
         */
        public void onBluetoothAudioAvailable(BluetoothA2dp a2dpProxy);
        public void onBluetoothAudioUnavailable(BluetoothA2dp a2dpProxy);
        public void onBluetoothAudioStartPlaying(BluetoothDevice device);
        public void onBluetoothAudioStopPlaying(BluetoothDevice device);
        public void onBluetoothAudioConnected(BluetoothDevice device);
        public void onBluetoothAudioDisconnected(BluetoothDevice device);

        public void onBluetoothHeadsetAvailable(BluetoothHeadset headsetProxy);
        public void onBluetoothHeadsetUnavailable(BluetoothHeadset headsetProxy);
        public void onBluetoothHeadsetConnected(BluetoothDevice device);
        public void onBluetoothHeadsetDisconnected(BluetoothDevice device);
        public void onBluetoothHeadsetSessionOpened(BluetoothDevice device);
        public void onBluetoothHeadsetSessionClosed(BluetoothDevice device);

        public void onGaiaConnected(BluetoothDevice device);
        public void onGaiaDisconnected(BluetoothDevice device);
        public void onGaiaSessionOpened();

        public void onBluetoothEnabled();
        public void onBluetoothDisabled();
    }
}
