/*
 * Runs as a foreground service with a low-importance ongoing notification so that the process
 * keeps running during long work. The companion's start and stop are the entry points. onCreate
 * registers the channel and enters the foreground at once, and onStartCommand asks the system to
 * recreate the service if it is killed.
 */
package com.torvotra.instantprint.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.torvotra.instantprint.util.AppLogger

/**
 * 后台保活前台服务：相机连接、FTP 收图、照片上传或电脑打印进行中时保持进程运行。
 * start / stop 由 MainViewModel.updateKeepAlive 等调用；重复 start 只会刷新同一个服务。
 */
class BackgroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "torvotra_background"
        private const val CHANNEL_NAME = "后台运行"
        /**
         * Both startForeground calls use this ID, so the service shows a single notification.
         */
        private const val NOTIFICATION_ID = 2001

        fun start(context: Context) {
            try {
                // startForegroundService obliges the service to call startForeground soon after.
                // onCreate does so right after creating the channel.
                ContextCompat.startForegroundService(context, Intent(context, BackgroundService::class.java))
            } catch (e: Exception) {
                // Android 12+ refuses to start a foreground service from the background.
                AppLogger.w("后台服务启动失败: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BackgroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not duplicate it, so recreating the service
        // repeats this step without harm.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        )
        // From Android 10, startForeground also takes a service type, and dataSync is passed here.
        // Earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * After the system kills the process, the service is recreated with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("正在后台运行")
            .setContentText("保持相机连接、照片上传与打印")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
}
