/*
 * Drives the app through Bluetooth and location events from Phone and checks what it stores and
 * publishes. It covers the device record saved at first connect, the device cleared and the
 * location stored when Bluetooth goes off, A2DP and headset states, an address outside the
 * accepted ranges, a retry after a failed first link, and the foreground notification. Most tests
 * start through start, which waits for the GAIA session. close resets the app's singletons after
 * each test, so one test's state does not reach the next.
 */
package jp.solnolor.earphones

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.data.LastLocation
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * What the app does in the background: connecting, remembering the earphones, following
 * Bluetooth, and its foreground service.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * Every line Phone shows lands here, so tests check toasts, notifications and stream events by
     * their text.
     */
    private val seen = ArrayList<String>()
    private lateinit var phone: Phone

    /**
     * Builds the phone for the given address, launches MainActivity and waits up to 30 seconds on
     * the app's clock for the GAIA session.
     */
    private fun start(address: String = "84:39:BE:B2:00:0A") {
        phone = Phone(address) { seen.add(it) }
        phone.launch()
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })
    }

    @After
    fun close() = phone.close()

    @Test
    fun theIdentityIsSavedOnTheFirstConnectAndNotOverwritten() {
        start()
        // The record is looked up by address and holds the Bluetooth name as its nickname after
        // the first connect.
        val saved = DataStore.getInstance().retrieveDevice("84:39:BE:B2:00:0A")!!
        assertEquals("ZERO AUDIO TWZ-1000 R", saved.nickName)

        DeviceModel.setDeviceNickName("mine")
        phone.call("disconnect")
        phone.waitFor(1.0)
        phone.call("connect")
        // The reconnect gets up to 10 seconds, and the nickname set by the app must survive it
        // rather than being replaced by the Bluetooth name again.
        assertTrue(phone.until(10.0) { DeviceModel.connectionState.isGAIASessionOpened.value })
        assertEquals("mine", DataStore.getInstance().retrieveDevice("84:39:BE:B2:00:0A")!!.nickName)
    }

    @Test
    fun bluetoothOffClearsTheDeviceAndStoresWhereItWas() {
        start()
        phone.setLocation(43.06, 141.35)
        // setBluetoothEnabled(false) drops the earphones' link before broadcasting TURNING_OFF and
        // then OFF; the location set just before is what gets stored.
        phone.setBluetoothEnabled(false)
        assertFalse(DeviceModel.connectionState.isBluetoothEnabled.value)
        assertEquals("", DeviceModel.staticInfo.deviceName.value)
        assertEquals("", DeviceModel.staticInfo.deviceAddress.value)
        assertEquals(LastLocation(43.06, 141.35), DataStore.getInstance().retrieveLocation())

        phone.setBluetoothEnabled(true)
        assertTrue(DeviceModel.connectionState.isBluetoothEnabled.value)
    }

    @Test
    fun a2dpAndHeadsetChangesArePublished() {
        start()
        phone.setA2dpConnected(false)
        // Phone has no helper for the headset profile, so this broadcast is sent by hand and given
        // half a second.
        phone.app.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, phone.device))
        phone.waitFor(0.5)
        assertFalse(DeviceModel.connectionState.a2dpSubject.value!!.connected)
        assertFalse(DeviceModel.connectionState.headsetSubject.value!!.connected)

        phone.setA2dpConnected(true)
        assertTrue(DeviceModel.connectionState.a2dpSubject.value!!.connected)
    }

    @Test
    fun anEarphoneOutsideTheSupportedRangesIsNotTakenAsTheDevice() {
        // This address lies outside the accepted ranges, so even after A2DP connects and a second
        // passes, the device address stays empty.
        start("00:11:22:33:44:55")
        phone.setA2dpConnected(true)
        phone.waitFor(1.0)
        assertEquals("", DeviceModel.staticInfo.deviceAddress.value)
        assertFalse(DeviceModel.connectionState.a2dpSubject.value?.device == phone.device)
    }

    @Test
    fun theAppRetriesWhenTheFirstLinkFails() {
        phone = Phone { seen.add(it) }
        // Closing the socket Phone prepared makes the first link fail, so the test expects the
        // link to come up only on a later attempt, within 25 seconds.
        ReflectionHelpers.getStaticField<BluetoothSocket>(ShadowBluetoothDevice::class.java, "bluetoothSocket").close()
        phone.launch()
        assertFalse(GaiaLink.getInstance().isConnected)
        assertTrue(phone.until(25.0) { GaiaLink.getInstance().isConnected })
    }

    @Test
    fun theForegroundServiceShowsItsNotification() {
        start()
        // Phone shows a started service's last foreground notification title, so the line appears
        // once the service has run.
        assertTrue(seen.contains("foreground notification: イヤフォン接続中"))
    }
}
