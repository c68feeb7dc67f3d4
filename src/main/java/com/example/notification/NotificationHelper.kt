/*
 * Sets up two notification channels and builds the notifications posted on them. One is a quiet,
 * ongoing notification on the service channel, with text the caller supplies. The other is a loud,
 * auto-cancelling notification for each new order. On Android 8 and later,
 * createNotificationChannels must run before either is posted, because a post to a channel ID that
 * does not exist is not shown. Both notifications open MainActivity through the same
 * PendingIntent.
 */
package com.example.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R

object NotificationHelper {
    const val CHANNEL_ORDERS = "driver_new_orders"
    const val CHANNEL_SERVICE = "driver_background_service"

    fun createNotificationChannels(context: Context) {
        // Channels exist only from Android 8 (API 26); below that, the per-notification priority
        // set in notifyNewOrder applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val orders = NotificationChannel(
            CHANNEL_ORDERS,
            context.getString(R.string.channel_orders_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_orders_desc)
            enableVibration(true)
            // Android keeps a channel's importance, sound and vibration once it is created, so
            // edits here reach existing installs only under a new channel ID.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
        }
        val service = NotificationChannel(CHANNEL_SERVICE, "مراقبة الطلبات", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
            enableVibration(false)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(listOf(orders, service))
    }

    fun buildServiceNotification(context: Context, text: String): Notification =
        NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_driver_logo)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp(context))
            .build()

    fun notifyNewOrder(context: Context, orderId: String, customerName: String, address: String, amount: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ORDERS)
            .setSmallIcon(R.drawable.ic_driver_logo)
            .setContentTitle("طلب جديد $orderId")
            .setContentText("$customerName - $address - $amount")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$customerName\n$address\n$amount"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // The notification ID is orderId.hashCode(), so posting the same order again replaces its
        // notification instead of adding one. A null manager skips the post silently.
        context.getSystemService(NotificationManager::class.java)?.notify(orderId.hashCode(), notification)
    }

    /**
     * Request code 0 and an identical intent make every call return the same PendingIntent.
     * FLAG_IMMUTABLE is required from Android 12, and CLEAR_TOP removes any activities above an
     * existing MainActivity in its task.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
