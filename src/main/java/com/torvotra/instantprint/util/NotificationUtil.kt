/*
 * Posts two kinds of user notifications, one for a new registration and one for a login, both on a
 * single channel that init registers. On Android 8.0 and later, init must run before either post
 * method, because both builders name CHANNEL_ID. On older versions the priority set on each
 * builder applies instead. Both post methods build the same tap intent, which opens MainActivity
 * in a fresh task.
 */
package com.torvotra.instantprint.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torvotra.instantprint.ui.MainActivity

object NotificationUtil {
    /**
     * After a channel has been created, the system keeps its importance, so changing
     * IMPORTANCE_HIGH here does not affect a device where the channel already exists.
     */
    private const val CHANNEL_ID = "torvotra_notifications"
    private const val CHANNEL_NAME = "LUMEO通知"
    private const val CHANNEL_DESC = "考拉云传系统通知"

    fun init(context: Context) {
        // NotificationChannel exists only from API 26. Calling init again with the same ID does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESC
                enableVibration(true)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNewUserNotification(context: Context, username: String, account: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK combined with CLEAR_TASK removes any existing activities in the task, so
            // tapping the notification restarts at MainActivity instead of returning to the screen
            // the user left.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Both methods use request code 0 with an equal intent, so they share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its contents, and FLAG_IMMUTABLE is required when targeting
        // Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_add)
            .setContentTitle("新用户注册")
            .setContentText("用户: $username ($account) 已注册")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 1001 means a later registration replaces the earlier notification instead
        // of stacking beside it.
        notificationManager.notify(1001, notification)
    }

    fun showLoginNotification(context: Context, username: String, account: String, isAuto: Boolean) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // isAuto only changes the label shown before the user details in the text.
        val loginType = if (isAuto) "自动登录" else "手动登录"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_myplaces)
            .setContentTitle("用户登录")
            .setContentText("$loginType: $username ($account)")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // ID 1002 differs from 1001, so a login notice never replaces a registration notice.
        notificationManager.notify(1002, notification)
    }
}
