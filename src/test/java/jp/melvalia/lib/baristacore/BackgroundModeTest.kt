/*
 * Calls stop and then connect on Barista after setBackgroundMode. It checks the link state after
 * each call, and that the foreground notification carried the builder's title.
 */
package jp.melvalia.lib.baristacore

import android.app.Notification
import jp.solnolor.earphones.R
import jp.solnolor.earphones.host.Phone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Barista in background mode: its static calls drive the app's service, which runs in the
 * foreground with the caller's notification.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundModeTest {
    @Test
    fun stopClosesTheLinkAndConnectOpensItInTheForeground() {
        val seen = ArrayList<String>()
        // Collects what the host reports, which is where the foreground notification's title shows
        // up.
        val phone = Phone { seen.add(it) }
        phone.launch()
        val notification = Notification.Builder(phone.app, "messages")
            .setContentTitle("Barista in the background").setSmallIcon(R.drawable.icon_hp_notification).build()
        // This must come before connect: LibraryCallsTest shows that connect throws
        // IllegalStateException outside background mode.
        Barista.instance().setBackgroundMode(notification)

        Barista.stop(phone.app)
        phone.waitFor(1.0)
        assertFalse(Barista.isGaiaConnected(phone.app))

        Barista.connect(phone.app, phone.device)
        assertTrue(phone.until(10.0) { Barista.isGaiaConnected(phone.app) })
        assertTrue(seen.contains("foreground notification: Barista in the background"))
        phone.close()
    }
}
