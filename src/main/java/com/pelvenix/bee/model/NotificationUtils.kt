package com.pelvenix.bee.model

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.pelvenix.bee.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sound and system notifications for push messages.
 */
class NotificationUtils(val mContext: Context) {

    companion object {
        private val CHANNEL_ID = "bee_messages"
        /** Each posted notification's id and request code, so that none replaces another. */
        private val nextId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

        /**
         * True when no process of this app runs in the foreground, i.e. none of its activities
         * is shown.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses ?: return true
            for (processInfo in processes) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        processInfo.pkgList.contains(context.packageName)) {
                    return false
                }
            }
            return true
        }
    }

    fun playNotificationSound() {
        try {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(mContext, alarmSound)?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a notification whose tap starts intent. timeStamp ("yyyy-MM-dd HH:mm:ss") is shown as
     * its time when it parses; imageUrl is not used.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String?) {
        val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val id = nextId.incrementAndGet()
        val pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val time = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timeStamp).time
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
        val notification = NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.notificationblue)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(time)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        manager.notify(id, notification)
    }
}
