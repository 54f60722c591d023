/*
 * Connects GAIABREDRService to a shadow Bluetooth socket and records every message its handler
 * receives. It then checks that GAIA frames come out whole, whether they are split across two
 * reads or joined in one.
 */
package jp.melvalia.lib.baristacore.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GAIABREDRServiceTest {
    @Test
    fun framesCutAcrossReadsOrJoinedInOneArriveWhole() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        // Makes the shadow devices hand out this socket, whose input stream the test then feeds.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", socket)
        val feeder = Shadow.extract<ShadowBluetoothSocket>(socket).inputStreamFeeder

        val messages = ArrayList<Any?>()
        val service = Robolectric.setupService(GAIABREDRService::class.java)
        // Messages whose what is 3 are recorded as their raw object. All others are recorded as
        // "what:obj", so they can be compared as text.
        service.addHandler(Handler(Looper.getMainLooper()) { messages.add(if (it.what == 3) it.obj else "${it.what}:${it.obj}"); true })
        service.connectToDevice("84:39:BE:B2:00:0A")
        // Sleeps and drains the main looper twenty times, giving the service's background work
        // time to post its messages.
        fun settle() = repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        settle()
        // Connecting yields 0:1, 0:2 and 4:null, in that order, before any data arrives.
        assertEquals(listOf<Any?>("0:1", "0:2", "4:null"), messages)

        // Each frame is built by the library's GaiaPacketBREDR, so its bytes carry the framing the
        // service has to parse.
        val first = GaiaPacketBREDR(10, 0x8302, byteArrayOf(0, 0x0F, 0xA0.toByte()), true).bytes
        val second = GaiaPacketBREDR(10, 0x4003, byteArrayOf(11, 0, 7), false).bytes
        val third = GaiaPacketBREDR(0x3A, 0x8203, byteArrayOf(0, 2), false).bytes
        messages.clear()
        // The first three bytes arrive alone, then the rest. The service has to hold the partial
        // frame until it is complete.
        feeder.write(first, 0, 3); feeder.flush(); settle()
        feeder.write(first, 3, first.size - 3); feeder.flush(); settle()
        // Two frames in one write must come out as two messages, in order.
        feeder.write(second + third); feeder.flush(); settle()

        assertEquals(3, messages.size)
        assertArrayEquals(first, messages[0] as ByteArray)
        assertArrayEquals(second, messages[1] as ByteArray)
        assertArrayEquals(third, messages[2] as ByteArray)
    }
}
