/*
 * Keeps one process-wide link to the default Bluetooth adapter that owns an A2DP connection and a
 * headset connection, and turns their callbacks into broadcast Intents built from the ACTION_ and
 * EXTRA_ constants below. Callers create it once with instantiate(context) and then read it with
 * getInstance(). open() asks for the profile proxies. The deprecated openToConnect overloads set a
 * target device on both connections and start a connect on one profile. A successful connect posts
 * a timeout runnable. A state change, an error or the timeout cancels that runnable and broadcasts
 * the outcome. Both inner connections read the shared connectTimeout field.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.melvalia.lib.baristacore.util.Utils;

public class BluetoothLink {
    private static final String TAG = "BluetoothLink";

    /**
     * Set only by instantiate; getInstance() returns null until instantiate has run.
     */
    private static BluetoothLink ourInstance;

    /**
     * Connection actions carry EXTRA_CONNECTION_CONNECTED and EXTRA_DEVICE, audio actions carry
     * EXTRA_AUDIO_STREAMED and EXTRA_DEVICE, and service actions carry only
     * EXTRA_SERVICE_AVAILABLE.
     */
    public static final String ACTION_A2DP_CONNECTION = "jp.melvalia.barista.ACTION_A2DP_CONNECTION";
    public static final String ACTION_A2DP_AUDIO = "jp.melvalia.barista.ACTION_A2DP_AUDIO";
    public static final String ACTION_A2DP_SERVICE = "jp.melvalia.barista.ACTION_A2DP_SERVICE";
    public static final String ACTION_HEADSET_CONNECTION = "jp.melvalia.barista.ACTION_HEADSET_CONNECTION";
    public static final String ACTION_HEADSET_AUDIO = "jp.melvalia.barista.ACTION_HEADSET_AUDIO";
    public static final String ACTION_HEADSET_SERVICE = "jp.melvalia.barista.ACTION_HEADSET_SERVICE";

    /** 接続・切断時のDevice */
    public static final String EXTRA_DEVICE = "jp.melvalia.barista.EXTRA_DEVICE";
    /** 接続・切断 */
    public static final String EXTRA_CONNECTION_CONNECTED = "jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED";
    /** サービスの準備完了 */
    public static final String EXTRA_SERVICE_AVAILABLE = "jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE";
    /** 開始・停止 */
    public static final String EXTRA_AUDIO_STREAMED = "jp.melvalia.barista.EXTRA_AUDIO_STREAMED";

    /**
     * Both stay null when the device has no Bluetooth adapter, because the constructor returns
     * before creating them, which is why every method null-checks them.
     */
    private A2DPConnection a2dp;
    private HFPConnection hfp;
    /**
     * getDefaultAdapter() returns null on hardware without Bluetooth; the field initializer runs
     * before the constructor body, so the constructor's check sees the result.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Delay in milliseconds used by both inner connect() overrides. Only the openToConnect
     * overloads assign it, and the default fills it only while it is null, so a value passed once
     * stays in effect for later calls.
     */
    private Integer connectTimeout;

    /**
     * Only the first call uses its context; later calls ignore the argument and return the
     * existing instance.
     */
    public static BluetoothLink instantiate(Context context) {
        if (ourInstance == null) {
            ourInstance = new BluetoothLink(context);
        }

        return ourInstance;
    }

    public static BluetoothLink getInstance() {
        return ourInstance;
    }

    /**
     * open() treats a null result here as meaning the proxy has not been obtained yet.
     */
    public BluetoothA2dp getA2dpProfile() {
        return a2dp == null ? null : (BluetoothA2dp) a2dp.bluetoothProfile;
    }

    public BluetoothHeadset getHeadsetProfile() {
        return hfp == null ? null : (BluetoothHeadset) hfp.bluetoothProfile;
    }

    /**
     * The connections are still built when Bluetooth is off, so open() can be used after the
     * adapter is enabled later.
     */
    private BluetoothLink(Context context) {
        // Bluetoothが無いなら無視
        if (adapter == null) {
            Log.e(TAG, "Bluetooth is not supported");
            return;
        }

        // ブルートゥース有効ではない場合
        if (!adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth OFF");
        }

        // 読み込み
        a2dp = new A2DPConnection(context);
        hfp = new HFPConnection(context);
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void enable() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * checkBluetoothAddress accepts only the upper-case colon form: "00:11:22:AA:BB:CC" passes,
     * while the same address in lower case returns null here.
     */
    public BluetoothDevice getBluetoothDevice(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }

        if (adapter == null) {
            return null;
        }

        return adapter.getRemoteDevice(address);
    }

    /**
     * Always returns a new list that the caller may modify. It is empty when there is no adapter
     * or getBondedDevices() yields null.
     */
    public List<BluetoothDevice> getPairedDevices() {
        if (adapter == null) {
            return new ArrayList<BluetoothDevice>();
        }

        Set<BluetoothDevice> list = adapter.getBondedDevices();
        return list != null ? new ArrayList<BluetoothDevice>(list) : new ArrayList<BluetoothDevice>();
    }

    /**
     * Returns the first device in the connection's profile device list, or null when that list is
     * empty.
     */
    public BluetoothDevice getConnectedA2DPDevice() {
        if (a2dp == null) {
            return null;
        }

        if (a2dp.bluetoothProfileDevices.isEmpty()) {
            return null;
        }

        return a2dp.bluetoothProfileDevices.get(0);
    }

    public BluetoothDevice getConnectedHeadsetDevice() {
        if (hfp == null) {
            return null;
        }

        if (hfp.bluetoothProfileDevices.isEmpty()) {
            return null;
        }

        return hfp.bluetoothProfileDevices.get(0);
    }

    /**
     * Headset devices come first, then any A2DP devices not already present. contains() uses
     * BluetoothDevice.equals, which compares addresses. Example: headset [X] and A2DP [X, Y] give
     * [X, Y].
     */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

        if (hfp != null) {
            for (BluetoothDevice hdevice : hfp.bluetoothProfileDevices) {
                if (!devices.contains(hdevice)) {
                    devices.add(hdevice);
                }
            }
        }

        if (a2dp != null) {
            for (BluetoothDevice adevice : a2dp.bluetoothProfileDevices) {
                if (!devices.contains(adevice)) {
                    devices.add(adevice);
                }
            }
        }

        return devices;
    }

    public boolean isAudioDeviceConnected() {
        return isA2dpDeviceConnected() || isHeadsetDeviceConnected();
    }


    public boolean isA2dpDeviceConnected() {
        return a2dp != null && a2dp.getDevice() != null;
    }


    public boolean isHeadsetDeviceConnected() {
        return hfp != null && hfp.getDevice() != null;
    }
    
    /**
     * Opens only the profiles that have no proxy yet, so repeated calls do not reopen a ready
     * profile.
     */
    public void open() {
        if (getA2dpProfile() == null && a2dp != null) {
            a2dp.open();
        }

        if (getHeadsetProfile() == null && hfp != null) {
            hfp.open();
        }
    }

    @Deprecated
    @SuppressWarnings("unused")
    public void openToConnect(String deviceAddress) {
        // An invalid address or a missing adapter makes this return without doing anything.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            return;
        }

        if (adapter == null) {
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        openToConnect(device);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public void openToConnect(BluetoothDevice device, Integer ms) {
        // Stored before delegating and kept for every later connect, including those made through
        // the one-argument overload.
        connectTimeout = ms;
        openToConnect(device);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public void openToConnect(BluetoothDevice device) {
        // Both connections get the target even though the code below starts a connect on only one
        // of them.
        if (a2dp != null) {
            a2dp.setTargetDevice(device);
        }

        if (hfp != null) {
            hfp.setTargetDevice(device);
        }

        // Default of 10000 ms, so with no explicit value a disconnected broadcast follows ten
        // seconds after an accepted connect unless a state change or error arrives first.
        if (connectTimeout == null) {
            connectTimeout = 10000;
        }

        // A2DP is tried first. Headset is used only when the A2DP proxy is missing. When neither
        // proxy is ready, this method only requests the proxies and does not call connect itself.
        if (getA2dpProfile() != null) {
            a2dp.connect(device);
        } else if (getHeadsetProfile() != null) {
            hfp.connect(device);
        } else {
            open();
        }
    }

    @Deprecated
    @SuppressWarnings("unused")
    public void close() {
        if (a2dp != null) {
            a2dp.close();
        }

        if (hfp != null) {
            hfp.close();
        }
    }

    private class A2DPConnection extends A2DPProvider {
		/**
		 * Created lazily in connect(). new Handler() binds to the calling thread's Looper, so
		 * connect must run on a thread that has one.
		 */
		private Handler handler = null;

        A2DPConnection(Context context) {
            super(context);
        }

        /**
         * サービス用意完了
         * @param profile A2DP or Headset
         * @param proxy BluetoothProfile
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The superclass runs first, so its state is updated before receivers hear that the
            // service is available.
            super.onServiceConnected(profile, proxy);

            Utils.LogDebug(TAG, "onServiceConnected: A2DP");
            Intent intent = new Intent(ACTION_A2DP_SERVICE);
            intent.putExtra(EXTRA_SERVICE_AVAILABLE, true);
            context.sendBroadcast(intent);
        }

        /**
         * サービス切断
         * @param profile A2DP or Headset
         */
        @Override
        public void onServiceDisconnected(int profile) {
            super.onServiceDisconnected(profile);

            Utils.LogDebug(TAG, "onServiceDisconnected: A2DP");
            Intent intent = new Intent(ACTION_A2DP_SERVICE);
            intent.putExtra(EXTRA_SERVICE_AVAILABLE, false);
            context.sendBroadcast(intent);
        }

        /**
         * 接続し、成功すればタイムアウトを設定する
         */
        @Override
        public boolean connect(BluetoothDevice device) {
            // The timer starts only when the superclass connect returns true. A failed request
            // returns false without any broadcast.
            boolean result = super.connect(device);
            if (result) {
                if (handler == null) {
                    handler = new Handler();
                }

                handler.postDelayed(connectTimeoutRunnable, connectTimeout);
            }

            return result;
        }

        /**
         * 状態が変更された
         * @param state 状態
         */
        @Override
        void onConnectionStateChanged(int state) {
            Utils.LogDebug(TAG, "onConnectionStateChanged: A2DP");

            // Only CONNECTED and DISCONNECTED are broadcast; other states are only logged. Both
            // branches cancel the pending timeout and drop the handler, so the next connect
            // creates a new one.
            if (state == BluetoothA2dp.STATE_CONNECTED) {
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_A2DP_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, true);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_A2DP_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            }
        }

        /**
         * 接続エラー
         * @param type 種類
         */
        @Override
        void onConnectionError(int type) {
            // An error is broadcast exactly like a disconnection, with EXTRA_CONNECTION_CONNECTED
            // set to false. The error type is not forwarded.
            Utils.LogDebug(TAG, "onConnectionError: A2DP");

            if (handler != null) {
                handler.removeCallbacks(connectTimeoutRunnable);
                handler = null;
            }

            Intent intent = new Intent(ACTION_A2DP_CONNECTION);
            intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
            intent.putExtra(EXTRA_DEVICE, mDevice);
            context.sendBroadcast(intent);
        }
        
        /**
         * 音楽再生状態の変化
         * @param isPlaying 再生中か？
         */
        @Override
        void onPlayingStateChanged(boolean isPlaying) {
            // Forwards the playing flag as it is and leaves the connect timeout untouched.
            Intent intent = new Intent(ACTION_A2DP_AUDIO);
            intent.putExtra(EXTRA_AUDIO_STREAMED, isPlaying);
            intent.putExtra(EXTRA_DEVICE, mDevice);
            context.sendBroadcast(intent);
        }

        /**
         * On expiry it sends the same Intent as an error, so receivers cannot tell a timeout from
         * a failure. Clearing the handler means a later state change has nothing left to cancel.
         */
        private final Runnable connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.LogDebug(TAG, "connectTimeoutRunnable: A2DP");
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_A2DP_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            }
        };
    }


    /**
     * Mirrors A2DPConnection but broadcasts the headset actions. States are compared with the
     * BluetoothProfile constants, which BluetoothA2dp inherits, so both classes test the same
     * values.
     */
    private class HFPConnection extends HFPProvider {
		private Handler handler = null;

        HFPConnection(Context context) {
            super(context);
        }

        /**
         * サービス用意完了
         * @param profile A2DP or Headset
         * @param proxy BluetoothProfile
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            super.onServiceConnected(profile, proxy);

            Utils.LogDebug(TAG, "onServiceConnected: Headset");
            Intent intent = new Intent(ACTION_HEADSET_SERVICE);
            intent.putExtra(EXTRA_SERVICE_AVAILABLE, true);
            context.sendBroadcast(intent);
        }

        /**
         * サービス切断
         * @param profile A2DP or Headset
         */
        @Override
        public void onServiceDisconnected(int profile) {
            // Unlike the A2DP version, this callback does not log before broadcasting.
            super.onServiceDisconnected(profile);

            Intent intent = new Intent(ACTION_HEADSET_SERVICE);
            intent.putExtra(EXTRA_SERVICE_AVAILABLE, false);
            context.sendBroadcast(intent);
        }

        /**
         * 接続し、成功すればタイムアウトを設定する
         */
        @Override
        public boolean connect(BluetoothDevice device) {
            boolean result = super.connect(device);
            if (result) {
                if (handler == null) {
                    handler = new Handler();
                }

                // Uses the same connectTimeout as the A2DP connection, so one value governs both
                // profiles.
                handler.postDelayed(connectTimeoutRunnable, connectTimeout);
            }

            return result;
        }

        /**
         * 状態が変更された
         * @param state 状態
         */
        @Override
        void onConnectionStateChanged(int state) {
            Utils.LogDebug(TAG, "onConnectionStateChanged: Headset");

            // As with A2DP, states between connected and disconnected produce no broadcast and
            // leave any pending timeout running.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_HEADSET_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, true);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_HEADSET_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            }
        }

        /**
         * 接続エラー
         * @param type 種類
         */
        @Override
        void onConnectionError(int type) {
            // Cancels the timeout first, so a timeout broadcast cannot follow this one for the
            // same attempt.
            Utils.LogDebug(TAG, "onConnectionError: Headset");

            if (handler != null) {
                handler.removeCallbacks(connectTimeoutRunnable);
                handler = null;
            }
            
            Intent intent = new Intent(ACTION_HEADSET_CONNECTION);
            intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
            intent.putExtra(EXTRA_DEVICE, mDevice);
            context.sendBroadcast(intent);
        }

        /**
         * 音声状態の変化
         * @param isStreamed 音声？
         */
        @Override
        void onAudioStateChanged(boolean isStreamed) {
            // Forwards the flag with the current device and does not affect the connect timeout.
            Intent intent = new Intent(ACTION_HEADSET_AUDIO);
            intent.putExtra(EXTRA_AUDIO_STREAMED, isStreamed);
            intent.putExtra(EXTRA_DEVICE, mDevice);
            context.sendBroadcast(intent);
        }

        /**
         * Headset counterpart of the A2DP timeout. It reports a timeout as a failed connection on
         * ACTION_HEADSET_CONNECTION.
         */
        private final Runnable connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.LogDebug(TAG, "connectTimeoutRunnable: Headset");
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent intent = new Intent(ACTION_HEADSET_CONNECTION);
                intent.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                intent.putExtra(EXTRA_DEVICE, mDevice);
                context.sendBroadcast(intent);
            }
        };
    }
}
