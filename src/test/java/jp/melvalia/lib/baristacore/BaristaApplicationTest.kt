/*
 * Boots an application whose onCreate sets up DataStore and Barista and then calls super.onCreate.
 * It then checks that the device from restoreDeviceToConnect gets connected and its GAIA session
 * opens, with no activity involved.
 */
package jp.melvalia.lib.baristacore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem
import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.service.DeviceListenerService
import jp.solnolor.earphones.host.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/**
 * The library's example of an application that is not a Flutter one: it sets Barista up, and
 * connects the earphone that it saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaristaApplicationTest.EarphonesApplication::class)
class BaristaApplicationTest {
    class EarphonesApplication : BaristaApplication() {
        override fun onCreate() {
            // DataStore and Barista are set up before super.onCreate runs, so the base class's
            // startup finds both already in place.
            DataStore.init(applicationContext)
            Barista.create(DeviceListenerService::class.java)
                .withFeatures(mapOf(Barista.BASICS to DeviceModel))
                .setVendorID(GAIAExPanoem.VENDOR_PANASONIC)
                .start(applicationContext)
            super.onCreate()
        }

        override fun restoreDeviceToConnect(): BluetoothDevice =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("84:39:BE:B2:00:0A")
    }

    @Test
    fun theApplicationConnectsTheRestoredEarphone() {
        // The phone is not launched here, unlike in the other tests. The application starts the
        // link itself once the shadow socket's blocked connect is released below.
        val phone = Phone { }
        // No activity waits for the first link here.
        Shadow.extract<ShadowBluetoothSocket>(
            ReflectionHelpers.getStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket")).unblockConnect()
        // The safe call is needed because GaiaLink.getInstance() can return null before the link
        // exists.
        assertTrue(phone.until(10.0) { GaiaLink.getInstance()?.isConnected == true })
        // A connected link alone is not enough; the session must also report opened through
        // DeviceModel.
        assertTrue(phone.until(5.0) { DeviceModel.connectionState.isGAIASessionOpened.value })
        // Gives the newly opened session a moment before the phone is closed.
        phone.waitFor(1.0)
        phone.close()
    }
}
