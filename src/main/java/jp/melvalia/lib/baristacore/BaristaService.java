/*
 * Runs the long-lived Android service that drives the Bluetooth device link. Static helpers build
 * an Intent naming serviceClass with one of the ACTION_ strings and start the service, and
 * onStartCommand dispatches on that action to open the basic profiles, connect GAIA, reconnect to
 * a remembered device or disconnect. The device address is kept in the "Barista" shared
 * preferences, so a null or unknown intent can reconnect to it. Each handler returns whether the
 * service is still needed, which chooses between START_STICKY and stopping itself. onCreate sets
 * up the GAIA and Bluetooth links and registers a connection-state receiver whose callbacks here
 * are empty except audio-connected, which connects GAIA.
 */
package jp.melvalia.lib.baristacore;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.receiver.ConnectionStateReceiver;
import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

public abstract class BaristaService extends Service implements ConnectionStateReceiver.Listener {

    private static final String TAG = "BaristaService";

    public static final String ACTION_RECONNECT = "jp.melvalia.barista.ACTION_RECONNECT";
    public static final String ACTION_CONNECT = "jp.melvalia.barista.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "jp.melvalia.barista.ACTION_DISCONNECT";
    public static final String ACTION_OPEN_BASIC_PROFILES = "jp.melvalia.barista.ACTION_OPEN_BASIC_PROFILES";
    public static final String ACTION_CONNECT_BASIC_PROFILES = "jp.melvalia.barista.ACTION_CONNECT_BASIC_PROFILES";
    public static final String ACTION_CONNECT_GAIA = "jp.melvalia.barista.ACTION_CONNECT_GAIA";
    public static final String EXTRA_BLUETOOTH_DEVICE = "jp.melvalia.barista.EXTRA_BLUETOOTH_DEVICE";

    /**
     * Concrete subclass to start. It must be assigned before any static helper or isServiceWorking
     * runs, because createIntent and the class-name comparison read it directly.
     */
    public static Class serviceClass;

    static Intent createIntent(final Context context) {
        return new Intent(context, serviceClass);
    }

    /**
     * From Android O on, startForegroundService obliges the started service to call
     * startForeground promptly. onStartCommand does that when Barista.backgroundMode is set.
     */
    private static void startService(final Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    /**
     * The device travels as a Parcelable extra. onStartCommand then saves its address and
     * connects.
     */
    static void performActionConnect(final Context context, final BluetoothDevice device) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startService(context, intent);
    }

    static void performActionOpenBasicProfiles(final Context context) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_OPEN_BASIC_PROFILES);
        startService(context, intent);
    }

    static void performActionConnectGAIA(final Context context, final BluetoothDevice device) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT_GAIA);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startService(context, intent);
    }

    static void performActionConnectBasicProfiles(final Context context, final BluetoothDevice device) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT_BASIC_PROFILES);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startService(context, intent);
    }

    static void performActionReconnect(final Context context) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_RECONNECT);
        startService(context, intent);
    }

    static void performActionDisconnect(final Context context) {
        Intent intent = createIntent(context);
        intent.setAction(ACTION_DISCONNECT);
        startService(context, intent);
    }

    /**
     * Scans the services reported by ActivityManager for one whose class name equals
     * serviceClass's name, returning on the first match and false when none matches.
     */
    static boolean isServiceWorking(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for(ActivityManager.RunningServiceInfo runningService : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private ConnectionStateReceiver receiver;

    /**
     * Gives bound clients this very instance through LocalBinder.getService, so it is usable only
     * by in-process binding.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Utils.LogDebug(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.LogDebug(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Both links are created in onCreate and released in onDestroy, and every action handler
     * relies on them being set.
     */
    private GaiaLink gaia;
    private BluetoothLink bluetooth;

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.LogDebug(TAG, "onCreate");

        // The links are obtained before the receiver is registered, so a callback such as
        // onBluetoothAudioConnected finds gaia already set.
        gaia = GaiaLink.setInstance(this);
        bluetooth = BluetoothLink.instantiate(this);

        receiver = new ConnectionStateReceiver(this);
        registerReceiver(receiver, ConnectionStateReceiver.getActionFilter());
    }

    @Override
    public void onDestroy() {
        Utils.LogDebug(TAG, "onDestroy");

        bluetooth.close();
        gaia.disconnect();

        // The null check ensures the receiver is unregistered at most once.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean service_is_necessary;

        // A null intent is what the system delivers when it restarts a START_STICKY service, so it
        // is treated as a reconnect, as is any unknown action.
        if (intent == null) {
            service_is_necessary = reconnect();
        } else if (TextUtils.equals(intent.getAction(), ACTION_OPEN_BASIC_PROFILES)) {
            service_is_necessary = openBasicProfile();
        } else if (TextUtils.equals(intent.getAction(), ACTION_RECONNECT)) {
            service_is_necessary = reconnect();
        } else if (TextUtils.equals(intent.getAction(), ACTION_CONNECT)) {
            // The address is saved before connecting, so a later sticky restart reconnects to the
            // same device. connect then opens the profiles and connects GAIA.
            BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
            setDevice(device);
            service_is_necessary = connect(device);
        } else if (TextUtils.equals(intent.getAction(), ACTION_CONNECT_GAIA)) {
            BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
            service_is_necessary = connectGaia(device);
        } else if (TextUtils.equals(intent.getAction(), ACTION_CONNECT_BASIC_PROFILES)) {
            BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
            service_is_necessary = connectBasicProfile(device);
        } else if (TextUtils.equals(intent.getAction(), ACTION_DISCONNECT)) {
            // Forgetting the address stops a restart from reconnecting. disconnect always returns
            // false, so this action always ends the service.
            deleteDevice();
            service_is_necessary = disconnect();
        } else {
            // do reconnect
            service_is_necessary = reconnect();
        }

        // In background mode the service enters the foreground with notification id 1 even when it
        // is about to stop. This meets the startForegroundService contract before
        // stopForeground(true) removes the notification.
        if (Barista.backgroundMode) {
            startForeground(1, Barista.serviceNotification);
            if (!service_is_necessary) {
                stopForeground(true);
            }
        }
        if (!service_is_necessary) {
            stopSelf();
        }
        // Example: ACTION_DISCONNECT yields false, so the service stops and returns
        // START_NOT_STICKY. ACTION_OPEN_BASIC_PROFILES yields true and returns START_STICKY.
        return (service_is_necessary) ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    protected boolean connect(BluetoothDevice device) {
        // Short-circuit: GAIA is connected only when opening the profiles reports success, which
        // openBasicProfile here always does.
        return openBasicProfile() && connectGaia(device);
    }

    protected boolean openBasicProfile() {
        bluetooth.open();
        return true;
    }

    /**
     * The result shows only that a non-null device was handed to gaia.connect, not the outcome of
     * the connection.
     */
    protected boolean connectGaia(BluetoothDevice device) {
        boolean result = false;
        if (device != null) {
            gaia.connect(device);
            result = true;
        }
        return result;
    }

    @Deprecated
    protected boolean connectBasicProfile(BluetoothDevice device) {
        boolean result = false;
        if (device != null) {
            bluetooth.openToConnect(device);
            result = true;
        }
        return result;
    }

    /**
     * Returns true whenever the stored address resolves to a device, whatever connect reports.
     * With no device it returns false and the service stops.
     */
    protected boolean reconnect() {
        BluetoothDevice device = getDevice();
        if (device != null) {
            connect(device);
            return true;
        }
        return false;
    }

    protected boolean disconnect() {
        deleteDevice();
        gaia.disconnect();
        return false;
    }

    /**
     * With no stored address, null is passed to bluetooth.getBluetoothDevice. reconnect treats a
     * null result as nothing to reconnect.
     */
    BluetoothDevice getDevice() {
        SharedPreferences pref = getSharedPreferences("Barista", Context.MODE_PRIVATE);
        String address = pref.getString("BluetoothDeviceAddress", null);
        return bluetooth.getBluetoothDevice(address);
    }

    /**
     * apply writes asynchronously, but a later getSharedPreferences read in this process already
     * sees the new value.
     */
    void setDevice(BluetoothDevice device) {
        SharedPreferences pref = getSharedPreferences("Barista", Context.MODE_PRIVATE);
        pref.edit()
                .putString("BluetoothDeviceAddress", device.getAddress())
                .apply();
    }

    /**
     * Removing the key makes getDevice look up a null address afterwards.
     */
    void deleteDevice() {
        SharedPreferences pref = getSharedPreferences("Barista", Context.MODE_PRIVATE);
        pref.edit()
                .remove("BluetoothDeviceAddress")
                .apply();
    }

    public class LocalBinder extends Binder {
        public BaristaService getService() {
            return BaristaService.this;
        }
    }


    /**
     * The receiver callbacks below are empty here except onBluetoothAudioConnected; subclasses may
     * override them.
     */
    @Override
    public void onBluetoothEnabled() {

    }

    @Override
    public void onBluetoothDisabled() {

    }

    @Override
    public void onBluetoothHeadsetAvailable(BluetoothHeadset proxy) {

    }

    @Override
    public void onBluetoothHeadsetUnavailable(BluetoothHeadset proxy) {

    }

    @Override
    public void onBluetoothHeadsetConnected(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothHeadsetDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothHeadsetSessionOpened(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothHeadsetSessionClosed(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothAudioAvailable(BluetoothA2dp proxy) {

    }

    @Override
    public void onBluetoothAudioUnavailable(BluetoothA2dp proxy) {

    }

    @Override
    public void onBluetoothAudioConnected(BluetoothDevice device) {
        // Once A2DP audio connects, GAIA is connected to the same device. A null device makes
        // connectGaia do nothing.
        connectGaia(device);
    }

    @Override
    public void onBluetoothAudioDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothAudioStartPlaying(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothAudioStopPlaying(BluetoothDevice device) {

    }

    @Override
    public void onGaiaConnected(BluetoothDevice device) {

    }

    @Override
    public void onGaiaDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onGaiaSessionOpened() {

    }
}
