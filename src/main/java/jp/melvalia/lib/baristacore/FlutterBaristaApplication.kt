/*
 * Binds the application to BaristaService on creation and, once bound, connects the service to a
 * Bluetooth device chosen by the subclass. ApplicationServiceConnection stores the bound service
 * into the application, then calls initService. initService asks restoreDeviceToConnect for a
 * device, and a null device skips the connect. Both connect and disconnect do nothing while no
 * service is stored.
 */
package jp.melvalia.lib.baristacore

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import io.flutter.app.FlutterApplication
import java.lang.ref.WeakReference
import jp.melvalia.lib.baristacore.util.Utils

abstract class FlutterBaristaApplication : FlutterApplication() {
    companion object {
        private const val TAG = "BaristaApplication"
    }

    private var service: BaristaService? = null
    /**
     * Holds the application through a WeakReference, so the callbacks below do nothing once the
     * application has been collected.
     */
    private val serviceConnection = ApplicationServiceConnection(this)

    override fun onCreate() {
        super.onCreate()
        bindService(
            Intent(this, BaristaService.serviceClass),
            serviceConnection,
            BIND_AUTO_CREATE
        )
    }

    fun connect() {
        connect(restoreDeviceToConnect())
    }

    fun disconnect() {
        service?.disconnect()
    }

    private class ApplicationServiceConnection(application: FlutterBaristaApplication) :
        ServiceConnection {
        internal val app: WeakReference<FlutterBaristaApplication> = WeakReference(application)

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            val application = app.get()
            // Only a binder from BaristaService is cast to LocalBinder; any other component leaves
            // service unchanged.
            if (componentName.className == BaristaService.serviceClass.name && application != null) {
                application.service = (service as BaristaService.LocalBinder).service
            }
            // Also runs for a non-matching component if a service was stored earlier, which starts
            // another connect attempt.
            if (application != null && application.service != null) {
                application.initService()
                application.onServiceConnected()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            if (componentName.className == BaristaService.serviceClass.name) {
                val application = app.get()
                // Clearing service makes connect and disconnect no-ops until the next
                // onServiceConnected.
                application?.service = null
                application?.onServiceDisconnected()
            }
        }
    }

    private fun initService() {
        Utils.LogDebug(TAG, "initService")
        connect()
    }

    protected fun onServiceConnected() {
    }

    protected fun onServiceDisconnected() {
    }

    /**
     * Returns the device to connect to once the service is bound, or null to skip connecting.
     */
    protected abstract fun restoreDeviceToConnect(): BluetoothDevice?

    protected fun connect(device: BluetoothDevice?) {
        if (device == null) {
            return
        }
        service?.connect(device)
    }
}
