/*
 * Posts a notification on a named channel. On Android 8 and later it first creates that channel,
 * named from the map or by its own id. It returns without posting when the Android 13 notification
 * grant is missing, and otherwise builds an auto-cancelling notification whose body expands as big
 * text.
 */
package com.telteren.watchdog

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Posts the worker's and the scan's alerts on their own channels. */
object Notify {
    /**
     * A channel id missing from this map is shown to the user under the id itself.
     */
    private val CHANNELS = mapOf(
        "install_alerts" to "New apps",
        "scan_results" to "Scan results",
        "cert_alerts" to "Certificate alerts",
    )

    fun send(ctx: Context, channel: String, id: Int, title: String, body: String) {
        // Creating a channel whose id already exists keeps the existing one, so this can run on
        // every send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(channel, CHANNELS[channel] ?: channel,
                NotificationManager.IMPORTANCE_DEFAULT))
        // Without the Android 13 grant nothing can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        NotificationManagerCompat.from(ctx).notify(id, n)
    }
}
