/*
 * Runs a full upgrade from the "upgrade" call and checks it end to end. The image the earphones
 * hold must match the bundled asset byte for byte, and the states must run in order from NONE
 * through COMMIT and back to NONE. Transfer progress must never fall, and both notifications must
 * be posted.
 */
package jp.solnolor.earphones

import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Flutter call "upgrade": the firmware asset goes to the earphones, which restart between the
 * transfer and the commit.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val seen = ArrayList<String>()
    private val phone = Phone { seen.add(it) }

    @After
    fun close() = phone.close()

    @Test
    fun upgradeSendsTheAssetAndGoesThroughEveryStep() {
        phone.launch()
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })

        assertEquals(true, phone.call("upgrade"))
        // The transfer gets up to 120 seconds on the app's clock; the half second after lets the
        // last state and notification reach seen.
        assertTrue(phone.until(120.0) { seen.contains("call updateUpgradeFinished: 100%") })
        phone.waitFor(0.5)

        val asset = phone.app.assets.open("Zero_V14_6432_200109.bin").readBytes()
        assertArrayEquals(asset, phone.earphones.upgradeImage())
        assertEquals(
            listOf("NONE", "DATA_TRANSFER", "VALIDATION", "TRANSFER_COMPLETE", "IN_PROGRESS", "COMMIT", "NONE"),
            seen.filter { it.startsWith("call updateUpgradeState: ") }.map { it.substringAfter(": ") })
        val progress = seen.filter { it.startsWith("call updateTransferProgress: ") }
            .map { it.substringAfter(": ").substringBefore(" %").toDouble() }
        assertTrue(progress.size > 2)
        assertEquals(progress.sorted(), progress)
        assertTrue(seen.contains("notification: ZERO AUDIO TWZ-1000 R: アップデート中です"))
        assertTrue(seen.contains("notification: ZERO AUDIO TWZ-1000 R: アップデートが完了しました"))
        assertEquals("NONE", phone.call("getUpgradeState"))
    }
}
