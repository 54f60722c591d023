/*
 * Checks the firmware and codec rules on plain values, with no phone or looper. It covers parsing
 * versions from a four-character hex string or a comma list, ordering them, deciding whether the
 * device runs the server's version, and packing codec choices into bit flags.
 */
package jp.melvalia.rubthelamp.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareRulesTest {
    @Test
    fun versionsParseFromHexDigitsAndFromCommas() {
        // "0E2A" splits as two hex digits for the major, then one for the minor and one for the
        // maintenance; three characters or a non-hex digit give null.
        assertEquals(FirmwareVersion(0x0E, 2, 0xA), FirmwareVersion.from("0E2A"))
        assertNull(FirmwareVersion.from("0E2"))
        assertNull(FirmwareVersion.from("0G2A"))
        assertEquals(FirmwareVersion(1, 2, 3), FirmwareVersion.fromString("1,2,3"))
        assertNull(FirmwareVersion.fromString("1,2"))
        assertNull(FirmwareVersion.fromString("1,x,3"))
    }

    @Test
    fun versionsCompareByMajorThenMinorThenMaintenance() {
        assertTrue(FirmwareVersion(1, 2, 0).isGreaterThan(FirmwareVersion(1, 1, 9)))
        assertTrue(FirmwareVersion(1, 1, 2).isGreaterThan(FirmwareVersion(1, 1, 1)))
        assertFalse(FirmwareVersion(1, 1, 1).isGreaterThan(FirmwareVersion(1, 1, 1)))
        assertFalse(FirmwareVersion(0, 9, 9).isGreaterThan(FirmwareVersion(1, 0, 0)))
        // Even 2.0.0 does not count as greater than NONE, and NONE itself is not valid.
        assertFalse(FirmwareVersion(2, 0, 0).isGreaterThan(FirmwareVersion.NONE))
        assertFalse(FirmwareVersion.NONE.isValid())
    }

    @Test
    fun theDeviceIsLatestOnlyWhenItRunsTheServersVersion() {
        val info = DeviceStaticInfo()
        info.latestVersion.update(FirmwareVersion(14, 6, 5))
        info.applicationVersion.update(FirmwareVersion(14, 6, 4))
        assertFalse(info.isLatestVersion())
        info.applicationVersion.update(FirmwareVersion(14, 6, 5))
        assertTrue(info.isLatestVersion())
    }

    @Test
    fun optionCodecFlagsPackAndUnpackBitByBit() {
        // Traced bits: 0x09 is AAC plus APTX_HD, so AAC is 0x01 and APTX_HD is 0x08, and 0x11 then
        // makes LDAC 0x10. 0x03 has two bits set and from gives null, while all answers 0x1F, five
        // bits.
        assertEquals(listOf(A2DPOptionCodecs.AAC, A2DPOptionCodecs.APTX_HD), A2DPOptionCodecs.toList(0x09))
        assertEquals(0x11, A2DPOptionCodecs.toFlags(listOf(A2DPOptionCodecs.AAC, A2DPOptionCodecs.LDAC)))
        assertNull(A2DPOptionCodecs.from(0x03))
        assertEquals(0x1F, A2DPOptionCodecs.all())
    }
}
