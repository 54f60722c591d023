/*
 * Turns update mode off on the earphones before launch, then starts an upgrade and checks that the
 * refusal reaches the app. The error subject holds return code 29, a dialog is shown, the state
 * reads ERROR and no image was written.
 */
package jp.solnolor.earphones

import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Earphones out of update mode refuse the upgrade with return code 29, which MainActivity explains
 * in a dialog.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeRefusedTest {
    private val seen = ArrayList<String>()
    private val phone = Phone { seen.add(it) }

    @After
    fun close() = phone.close()

    @Test
    fun earphonesOutOfUpdateModeEndTheUpgradeWithReturnCode29() {
        phone.earphones.setUpdateMode(false)
        phone.launch()
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })

        assertEquals(true, phone.call("upgrade"))
        // Any dialog is awaited for up to 10 seconds on the app's clock; the error code is read
        // only after one appears.
        assertTrue(phone.until(10.0) { seen.any { it.startsWith("dialog: ") } })
        assertEquals(29, DeviceModel.upgradeState.errorSubject.value!!.second)
        assertTrue(seen.any { it.startsWith("dialog: 更新モードになっていません。") })
        assertEquals("ERROR", phone.call("getUpgradeState"))
        assertEquals(0, phone.earphones.upgradeImage().size)
    }
}
