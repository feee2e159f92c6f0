/*
 * Builds and posts one notification per call from a push's extras. On Android 8 and later it first
 * registers the channel. It then wraps an intent to activityClass, carrying the same extras, in a
 * PendingIntent and posts the notification under notificationId. The title is the app name and the
 * text is the extras' "message" string, so a second call with the same notificationId replaces the
 * shown notification.
 */
package com.norvezo.wya.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import com.norvezo.wya.R

/**
 * Shows a push as a system notification; tapping it opens activityClass with the push's extras.
 */
object NotificationUtils {

    private const val CHANNEL_ID = "notifications"

    fun showNotification(context: Context, activityClass: Class<out Activity>, extras: Bundle,
                         @DrawableRes icon: Int, notificationId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and registering this channel id again is
        // done on every call rather than once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(context, activityClass)
        intent.putExtras(extras)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // notificationId doubles as the PendingIntent request code, so notifications with
        // different ids keep separate intents, while FLAG_UPDATE_CURRENT puts the newest extras
        // into the intent of a repeated id.
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(extras.getString("message"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()
        manager.notify(notificationId, notification)
    }
}
