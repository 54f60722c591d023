/*
 * A service that cannot be bound. On Android 8.0 and later it moves itself to the foreground with
 * a fixed notification as soon as it is created.
 */
package jp.solnolor.earphones

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class BackGroundService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Below Android 8.0 startForeground is never called, so the service runs as an ordinary
        // started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "messages"
            val notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle("イヤフォン接続中")
                .setSmallIcon(R.drawable.launch_background)
                .build()
            // Id 101 differs from the upgrade notification's id 1, so both can be shown at once.
            this.startForeground(101, notification)
        }
    }
    companion object {
        private const val TAG = "BackgroundService"
    }
}
