/*
 * Drives a BaristaActivity subclass under Robolectric. Setting it up connects the device that
 * restoreDeviceToConnect returns, and destroying it right after create unbinds the service
 * connection it registered.
 */
package jp.melvalia.lib.baristacore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ServiceConnection
import android.os.Bundle
import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.solnolor.earphones.host.Phone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The library's example of an activity that works with Barista: it reconnects the earphone that
 * the app saved.
 */
@RunWith(RobolectricTestRunner::class)
class BaristaActivityTest {
    class EarphonesActivity : BaristaActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, so it is already applied when the base
            // class's onCreate runs.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }

        /**
         * Gives the base class a fixed device, taken from the default adapter, to reconnect on
         * launch.
         */
        override fun restoreDeviceToConnect(): BluetoothDevice =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("84:39:BE:B2:00:0A")
    }

    @Test
    fun launchingTheActivityConnectsTheRestoredEarphone() {
        val phone = Phone { }
        phone.launch()
        // Disconnects first, so the connection asserted later can only come from the activity.
        phone.call("disconnect")
        phone.waitFor(1.0)
        assertFalse(GaiaLink.getInstance().isConnected)

        val activity = Robolectric.buildActivity(EarphonesActivity::class.java).setup()
        assertTrue(phone.until(10.0) { GaiaLink.getInstance().isConnected })
        activity.pause().stop().destroy()
        phone.close()
    }

    @Test
    fun anActivityDestroyedBeforeItsServiceIsBoundReleasesTheBinding() {
        val phone = Phone { }
        phone.launch()
        // Only create runs, which leaves the bind request open with the connection still
        // registered on the shadow application.
        val activity = Robolectric.buildActivity(EarphonesActivity::class.java).create()
        // Reads the private serviceConnection field so it can be compared with the connections the
        // shadow application holds.
        val connection = ReflectionHelpers.getField<ServiceConnection>(activity.get(), "serviceConnection")
        assertTrue(shadowOf(phone.app).boundServiceConnections.contains(connection))
        activity.destroy()
        assertFalse(shadowOf(phone.app).boundServiceConnections.contains(connection))
        phone.close()
    }
}
