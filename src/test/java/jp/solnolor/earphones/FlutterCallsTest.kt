/*
 * Calls the "barista" method channel the way Dart would, through Phone.call, and reads the
 * device_connection stream from the lines Phone shows. Each test waits until the device name is
 * known, then checks the link calls, the device calls answered from Bluetooth and the earphones,
 * the stored location, argument checks and the answer to an unknown name. Phone.call returns the
 * reply, "error <code>" or "not implemented", or null when nothing came within 0.2 seconds.
 */
package jp.solnolor.earphones

import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Flutter side's calls on "barista" and the device_connection stream, with the app connected
 * to the earphone stand-in as it connects at start.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterCallsTest {
    private val seen = ArrayList<String>()
    private lateinit var phone: Phone

    /**
     * Address and name are passed together so that a test can pose as the left earphone.
     */
    private fun start(address: String = "84:39:BE:B2:00:0A", name: String = "ZERO AUDIO TWZ-1000 R") {
        phone = Phone(address, name) { seen.add(it) }
        phone.launch()
        assertTrue(phone.until { DeviceModel.staticInfo.deviceName.value.isNotEmpty() })
    }

    @After
    fun close() = phone.close()

    @Test
    fun theAutoConnectOpensTheLinkAndTheStreamSaysSo() {
        start()
        assertEquals(true, phone.call("isConnected"))
        // The first event on the stream is the connected one, since Phone listens before the first
        // link may connect.
        assertEquals("event device_connection: true", seen.first { it.startsWith("event") })
    }

    @Test
    fun disconnectClosesTheLinkAndConnectOpensItAgain() {
        start()
        assertEquals(true, phone.call("disconnect"))
        phone.waitFor(1.0)
        assertEquals(false, phone.call("isConnected"))
        // seen.last is needed here because the stream already said true once at start.
        assertEquals("event device_connection: false", seen.last { it.startsWith("event") })

        assertEquals(true, phone.call("connect"))
        assertTrue(phone.until(10.0) { GaiaLink.getInstance().isConnected })
        assertEquals(true, phone.call("isConnected"))
        assertEquals("event device_connection: true", seen.last { it.startsWith("event") })
    }

    @Test
    fun theDeviceCallsAnswerFromThePhoneAndTheEarphones() {
        start()
        assertEquals("ZERO AUDIO TWZ-1000 R", phone.call("getDeviceName"))
        assertEquals("84:39:BE:B2:00:0A", phone.call("getDeviceAddress"))
        // The default address ends in 0x0A and counts as the right earphone; the next test shows
        // 0x0B counting as the left one.
        assertEquals(true, phone.call("getDeviceIsRight"))
        assertTrue((phone.call("getApplicationVersion") as String).endsWith("V14.6432"))
        assertEquals("NONE", phone.call("getUpgradeState"))
    }

    @Test
    fun anEarphoneWithAnOddAddressIsTheLeftOne() {
        start("84:39:BE:B2:00:0B", "ZERO AUDIO TWZ-1000 L")
        assertEquals(false, phone.call("getDeviceIsRight"))
    }

    @Test
    fun getLocationAnswersTheLocationStoredWhenTheA2dpLinkDropped() {
        start()
        // No location is stored before any A2DP drop, so the call answers false rather than a map.
        assertEquals(false, phone.call("getLocation"))
        phone.setLocation(35.68, 139.76)
        phone.setA2dpConnected(false)
        // Dropping A2DP stores the location set just before, and it also closes the connection,
        // which the last stream event shows.
        assertEquals(mapOf("latitude" to 35.68, "longitude" to 139.76), phone.call("getLocation"))
        assertEquals("event device_connection: false", seen.last { it.startsWith("event") })
    }

    @Test
    fun findMyDeviceAlertLevelNeedsALevel() {
        start()
        assertEquals(true, phone.call("findMyDeviceAlertLevel", mapOf("level" to 3)))
        assertTrue(seen.contains("toast: FindMyDevice After success 3"))
        // Without arguments the call ends in an illegal_argument error, while level 3 answers true
        // and shows a toast.
        assertEquals("error illegal_argument", phone.call("findMyDeviceAlertLevel"))
    }

    @Test
    fun toastShowsOneAndAnUnknownNameIsNotImplemented() {
        start()
        assertEquals(true, phone.call("toast"))
        assertTrue(seen.contains("toast: test"))
        // A name the channel does not handle answers not implemented rather than an error.
        assertEquals("not implemented", phone.call("bogus"))
    }
}
