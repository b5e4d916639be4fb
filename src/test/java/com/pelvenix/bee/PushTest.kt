/*
 * Runs FirebaseMessageService and FirebaseIDService under Robolectric and checks how a push is
 * delivered. push() builds a messaging intent whose data extra is one JSON string holding title,
 * message, timestamp and messagetype. It starts the service with that intent and idles the main
 * looper so posted work finishes. broadcasts() records the message of each local PUSH_NOTIFICATION
 * broadcast, and inBackground() makes the process list show this app as cached, so the background
 * path can be compared with the foreground one.
 */
package com.pelvenix.bee

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.Config
import com.pelvenix.bee.model.FirebaseIDService
import com.pelvenix.bee.model.FirebaseMessageService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * A getter, so each use asks the current app for its NotificationManager.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun push(type: String, message: String) {
        val data = JSONObject().put("title", "Bee").put("message", message)
            .put("timestamp", "2026-12-17 10:00:00").put("messagetype", type)
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "bee-sender").putExtra("data", data.toString())
        Robolectric.buildService(FirebaseMessageService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun broadcasts(): MutableList<String> {
        val received = ArrayList<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.getStringExtra("message")!!
            }
        }, IntentFilter(Config.PUSH_NOTIFICATION))
        return received
    }

    private fun inBackground() {
        // After setProcesses, the ActivityManager shadow reports only this single entry for the
        // package, at IMPORTANCE_CACHED, which ranks below foreground.
        val me = ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            pkgList = arrayOf(app.packageName)
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(me))
    }

    @Test
    fun refreshedTokenIsStoredAsTheDeviceId() {
        Robolectric.buildService(FirebaseIDService::class.java).create().startCommand(0, 1)
        // The token from the refresh must be what CommonDetails gives back as the device id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonDetails().getDeviceId(app))
    }

    @Test
    fun backgroundPushIsBroadcastAndNotifiedOpeningItsScreen() {
        val received = broadcasts()
        inBackground()
        val routes = listOf(
            Triple("mail", MainActivity::class.java, "FirebaseMail"),
            Triple("userchat", MainActivity::class.java, "FirebaseUserChat"),
            Triple("chat", ConsultantActivity::class.java, "FirebaseCosultantChat"),
            Triple("notification", MainActivity::class.java, "FirebaseNotification"))
        routes.forEach { push(it.first, "New ${it.first}") }
        val posted = shadowOf(notifications).allNotifications
        // Each of the four types must post its own notification; single() below fails if two
        // notifications share the same text.
        assertEquals(routes.size, posted.size)
        for ((type, screen, classname) in routes) {
            val notification = posted.single { it.extras.getString(Notification.EXTRA_TEXT) == "New $type" }
            assertEquals("Bee", notification.extras.getString(Notification.EXTRA_TITLE))
            // savedIntent is the Intent wrapped in the notification's PendingIntent, so it gives
            // the screen the tap opens and its classname extra.
            val opens = shadowOf(notification.contentIntent).savedIntent
            assertEquals(screen.name, opens.component!!.className)
            assertEquals(classname, opens.getStringExtra("classname"))
        }
        // Every push is also broadcast, in the order it was sent.
        assertEquals(routes.map { "New ${it.first}" }, received)
    }

    @Test
    fun foregroundOrEmptyPushIsOnlyBroadcast() {
        val received = broadcasts()
        // This push is sent before inBackground, while the app counts as foreground, so it may
        // only be broadcast.
        push("mail", "New mail")
        inBackground()
        // Now the app is in the background, but the message is empty, so this push must also stay
        // a broadcast only.
        push("mail", "")
        assertEquals(listOf("New mail", ""), received)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
