/*
 * Checks how GAIAEXCommandPacket.build splits raw bytes into a vendor id, a command whose 0x80 bit
 * marks an acknowledgement, and a status, payload and event that only some packets carry.
 */
package jp.melvalia.lib.barista.plugin.panoem

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GAIAEXCommandPacketTest {
    /**
     * Takes ints so values above 0x7F, such as 0x82, need no casts; each keeps only its low byte.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun anAcknowledgementCarriesItsCommandAndStatus() {
        // Here 0x82 0x03 gives command 0x0203 with the acknowledgement bit set. The status is the
        // first payload byte, 5, and the payload still holds it.
        val packet = GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x82, 0x03, 0x05, 0x02))!!
        assertEquals(0x3A, packet.vendorId)
        assertTrue(packet.isAcknowledgement)
        assertEquals(0x0203, packet.command)
        assertEquals(5, packet.status)
        assertArrayEquals(bytes(0x05, 0x02), packet.payload)
    }

    @Test
    fun shortPacketsAndRequestsHaveNoStatusOrPayload() {
        // Three bytes are too few to hold a command, so build returns null.
        assertNull(GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x02)))
        val request = GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x02, 0x03))!!
        assertFalse(request.isAcknowledgement)
        assertNull(request.payload)
        assertEquals(-1, request.status)
    }

    @Test
    fun aNotificationCarriesItsEventAndUnknownEventsAreNone() {
        assertEquals(3, GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x40, 0x03, 0x03, 0x01))!!.event)
        // An event byte of 9 gives 0.
        assertEquals(0, GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x40, 0x03, 0x09, 0x01))!!.event)
        // This is a request with command 0x0203, not a notification, so its event reads 0 even
        // though it has a trailing byte.
        assertEquals(0, GAIAEXCommandPacket.build(bytes(0x00, 0x3A, 0x02, 0x03, 0x03))!!.event)
    }
}
