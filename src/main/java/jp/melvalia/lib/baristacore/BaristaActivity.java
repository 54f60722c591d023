package jp.melvalia.lib.baristacore;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * BaristaActivity is an AppCompatActivity with BaristaService.
 * Inherit this class when you create an Activity to work with Barista.
 */
@SuppressWarnings("unused")
public abstract class BaristaActivity extends AppCompatActivity {
    private static final String TAG = "BaristaServiceActivity";

    BaristaService service;
    private final ServiceConnection serviceConnection;

    {
        // Built in an initializer so it exists before onCreate binds. It holds the activity only
        // weakly, so the connection kept by the system while bound does not by itself keep the
        // activity reachable.
        serviceConnection = new ActivityServiceConnection(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous, so service stays null until onServiceConnected runs.
        startService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If binding has not finished yet, initService runs later from onServiceConnected instead.
        // Once bound, every resume reconnects the restored device.
        if (service != null) {
            initService();
        } else {
            Utils.LogDebug(TAG, "BaristaService not bound yet.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so connect() becomes a no-op. The binding is released whether or not it
        // has completed, or the service has disconnected since.
        service = null;
        unbindService(serviceConnection);
    }

    private void initService() {
        Utils.LogDebug(TAG, "initService");
        BluetoothDevice restored = restoreDeviceToConnect();
        connect(restored);
    }

    /**
     * Connect to specified device
     * This function should be called when restoring the saved device.
     * @param device the device to connect
     */
    protected void connect(BluetoothDevice device) {
        // Skips quietly when no device was restored or the service is not bound yet.
        if (device != null && service != null) {
            service.connect(device);
        }
    }

    private boolean startService() {
        Intent serviceIntent = new Intent(this, BaristaService.serviceClass);
        // BIND_AUTO_CREATE starts the service if it is not running. The returned result is ignored
        // by onCreate.
        return bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Callback that is called when the service is connected.
     */
    protected void onServiceConnected() {}

    /**
     * Callback that is called when the service is disconnected.
     */
    protected void onServiceDisconnected() {}

    /**
     * Helper method to get the saved device information from app and restore it.
     * @return The saved device retrieved.
     */
    protected BluetoothDevice restoreDeviceToConnect() {
        // The default returns null, so no automatic reconnection happens unless a subclass
        // overrides this.
        return null;
    }

    private static class ActivityServiceConnection implements ServiceConnection {
        final WeakReference<BaristaActivity> activity;

        ActivityServiceConnection(BaristaActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BaristaActivity a = this.activity.get();
            if (a == null) return;
            // Only a binder from BaristaService.serviceClass is cast; a binder from any other
            // component leaves service unchanged.
            if (componentName.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaService.LocalBinder binder = (BaristaService.LocalBinder) iBinder;
                a.service = binder.getService();
            }

            if (a.service != null) {
                // initService runs before the subclass hook, so the restored device's connection
                // has already been requested when onServiceConnected is called.
                a.initService();
                a.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnects from other components are ignored.
            if (componentName.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaActivity a = this.activity.get();
                if (a == null) return;
                a.service = null;
                a.onServiceDisconnected();
            }
        }
    }
}
