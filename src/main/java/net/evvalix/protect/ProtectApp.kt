/*
 * At process start, registers the high-importance channel that Notifier posts to, then the
 * CallNotifications channels, and logs the start. Notifier.warn uses CHANNEL_ID, so this setup
 * must run first.
 */
package net.evvalix.protect

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class ProtectApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            Notifier.CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        nm.createNotificationChannel(ch)
        CallNotifications.createChannels(this)
        DiagLog.log(this, "app_demarree")
    }
}
