/*
 * Checks the "abortUpgrade" call on the barista channel. During a running upgrade it answers true
 * and leaves the earphones with no image and a resume point of zero; once the session is closed it
 * answers false.
 */
package jp.solnolor.earphones

import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbortUpgradeTest {
    private val seen = ArrayList<String>()
    private val phone = Phone { seen.add(it) }

    @After
    fun close() = phone.close()

    @Test
    fun abortUpgradeStopsARunningUpgrade() {
        phone.launch()
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })
        phone.call("upgrade")
        assertEquals(true, phone.call("abortUpgrade"))
        // Ten seconds on the app's clock are a hundred looper steps, so a finish report that came
        // late would still show up in seen.
        phone.waitFor(10.0)

        assertFalse(seen.contains("call updateUpgradeFinished: 100%"))
        assertEquals(0, phone.earphones.upgradeImage().size)
        assertEquals(0, phone.earphones.upgradeResumePoint())
    }

    @Test
    fun abortUpgradeWithoutASessionAnswersFalse() {
        phone.launch()
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })
        phone.call("disconnect")
        // The call is made only after the session flag reads false, so its answer reflects a
        // closed session.
        assertTrue(phone.until { !DeviceModel.connectionState.isGAIASessionOpened.value })
        assertEquals(false, phone.call("abortUpgrade"))
    }
}
