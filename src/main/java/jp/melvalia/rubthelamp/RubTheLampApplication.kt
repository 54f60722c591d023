/*
 * Configures the Barista library before the base class binds its service. Each requested feature
 * is mapped to a listener: UPGRADE goes to UpgradeStateListener, and the others go to DeviceModel.
 * The vendor ID and service class are also set. After super.onCreate, it creates a low-importance
 * notification channel on Android 8.0 and above and initialises DeviceLocationManager.
 * restoreDeviceToConnect picks the device the base class connects to after binding.
 */
package jp.melvalia.rubthelamp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.os.Build
import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem
import jp.melvalia.lib.baristacore.Barista
import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.lib.baristacore.FlutterBaristaApplication
import jp.melvalia.rubthelamp.data.Constants
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.service.DeviceListenerService
import jp.melvalia.rubthelamp.service.DeviceLocationManager
import jp.melvalia.rubthelamp.service.UpgradeStateListener

class RubTheLampApplication : FlutterBaristaApplication() {
    companion object {
        val features: ArrayList<Int> = arrayListOf(Barista.BASICS, Barista.VENDOR, Barista.EQUALIZER, Barista.UPGRADE)
    }

    private lateinit var upgradeListener: UpgradeStateListener

    override fun onCreate() {
        // upgradeListener must be set before the feature map below is built, since the upgrade
        // feature uses it.
        upgradeListener = UpgradeStateListener(applicationContext)
        DataStore.init(applicationContext)

        // Barista is started before super.onCreate, so this configuration runs before the base
        // class binds BaristaService.
        Barista.create(DeviceListenerService::class.java)
            .withFeatures(features.associateWithTo(HashMap<Int, BaristaAPI.Listener>()) {
                when(it) {
                    Barista.BASICS -> DeviceModel
                    Barista.UPGRADE -> upgradeListener
                    Barista.EQUALIZER -> DeviceModel
                    Barista.VENDOR -> DeviceModel
                    else -> DeviceModel
                }
            })
            .setVendorID(GAIAExPanoem.VENDOR_PANASONIC)
            .debug(false)
            .start(applicationContext)

        super.onCreate()

        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel("messages", "Messages", importance)

            val notificationManager =
                getSystemService(NotificationManager::class.java)

            notificationManager.createNotificationChannel(channel)
        }

        DeviceLocationManager.init(applicationContext)
    }

    /**
     * Prefers a currently connected device over a paired one. The first device whose name is in
     * Constants.BT_DEVICE_NAMES wins, and null lists are skipped.
     */
    override fun restoreDeviceToConnect(): BluetoothDevice? {
        val bluetooth = BaristaAPI.Bluetooth()
        // Try to connect to the already connected device.
        bluetooth.connectedDevices?.forEach {
            // This return leaves restoreDeviceToConnect itself, because forEach is inline, so the
            // search stops at the first match.
            if (Constants.BT_DEVICE_NAMES.contains(it.name)) return it
        }
        // Try to connect to the already paired device.
        bluetooth.pairedDevices?.forEach {
            if (Constants.BT_DEVICE_NAMES.contains(it.name)) return it
        }
        return null
    }
}
