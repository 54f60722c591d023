/*
 * Posts upgrade status notifications on the "Upgrade" channel. Every call makes sure the channel
 * exists on Android 8.0 and later, then builds a notification with the device name as its title
 * and the given text.
 */
package jp.melvalia.rubthelamp.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import jp.solnolor.earphones.R

object NotificationHelper {

    private const val channelId = "Upgrade"

    class UpgradeNotification(val context: Context) {
        private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun setNotification(titleDeviceName : String, text : String){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from Android 8.0 on. This check runs on each call but
                // creates the channel only once.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    val channel = NotificationChannel(
                        channelId,
                        "Upgrade",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    channel.setDescription("Headphone upgrade")
                    notificationManager.createNotificationChannel(channel)
                }
            }
            // On versions before 8.0, NotificationCompat ignores the channel id.
            val builder = NotificationCompat.Builder(context, channelId)
            builder.setSmallIcon(R.drawable.icon_hp_notification)
            builder.setContentTitle(titleDeviceName)
            builder.setContentText(text)

            val notification = builder.build()
            // The id is fixed at 1, so each call replaces the previous upgrade notification. For
            // example, the finish text replaces the upgrading text.
            notificationManager.notify(1, notification)
        }
    }
}
