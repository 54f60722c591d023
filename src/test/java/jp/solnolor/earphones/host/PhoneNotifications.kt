package jp.solnolor.earphones.host

import android.app.Notification
import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/**
 * The phone's notification shade, which also keeps each notification as it was posted, so that
 * one replaced soon after is still seen.
 */
@Implements(NotificationManager::class)
class PhoneNotifications : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        posted.add(notification)
        super.notify(tag, id, notification)
    }

    companion object {
        val posted: MutableList<Notification> = java.util.Collections.synchronizedList(ArrayList())
    }
}
