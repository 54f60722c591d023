package jp.melvalia.lib.baristacore;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Barista service for Application
 * Use when you need to create a service for the entire application.
 */
@SuppressWarnings("unused")
public abstract class BaristaApplication extends Application {
    private static final String TAG = "BaristaApplication";
    BaristaService service;
    private final ServiceConnection serviceConnection;

    {
        serviceConnection = new ApplicationServiceConnection(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent serviceIntent = new Intent(this, BaristaService.serviceClass);
        // Bound for the whole process; this class never unbinds.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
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
        // A null restored device means no connection is attempted.
        if (device == null) {
            return;
        }

        // The service is told only if bound.
        if (service != null) {
            service.connect(device);
        }
        // Runs whether or not the service is bound, so a subclass calling connect early still
        // opens the Bluetooth profiles.
        BluetoothLink.getInstance().openToConnect(device);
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
     * Implement this method only to specify the device that Barista will connect.
     * @return The saved device retrieved. If the retrieved result is null, Barista will not try to connect.
     */
    protected abstract BluetoothDevice restoreDeviceToConnect();

    /**
     * Holds the application weakly, like the activity version.
     */
    private static class ApplicationServiceConnection implements ServiceConnection {
        final WeakReference<BaristaApplication> app;

        ApplicationServiceConnection(BaristaApplication app) {
            this.app = new WeakReference<>(app);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BaristaApplication a = this.app.get();

            if (componentName.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaService.LocalBinder binder = (BaristaService.LocalBinder) iBinder;
                a.service = binder.getService();
            }

            if (a.service != null) {
                // The connect request is made before the subclass hook runs.
                a.initService();
                a.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only this service's disconnect clears the reference and notifies the subclass.
            if (componentName.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaApplication a = this.app.get();
                a.service = null;
                a.onServiceDisconnected();
            }
        }
    }
}
