/*
 * Handles push messages whose "data" entry holds a JSON string with title, message, timestamp and
 * messagetype. Every message is sent as a local broadcast and plays a sound. A system notification
 * is posted only when the app is in the background and the message is not empty. messagetype picks
 * the target activity and the "classname" extra by substring, tested in the order mail, userchat,
 * chat and then a fallback.
 */
package com.pelvenix.bee.model

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

import org.json.JSONObject

// Receives push notifications and forwards them to the app.
class FirebaseMessageService : FirebaseMessagingService() {
    companion object {
        private val TAG = "FCM Service"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(TAG, "From: " + remoteMessage!!.getFrom())
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData())
        if (remoteMessage.getData() != null) {
            // getData is a string map. Its "data" value is itself JSON text, so it is parsed a
            // second time, and a missing key makes getString throw.
            var json = JSONObject(remoteMessage.getData())
            var dataByUserJson = JSONObject(json.getString("data"))
            val title = dataByUserJson.getString("title")
            val message = dataByUserJson.getString("message")
            val timestamp = dataByUserJson.getString("timestamp")
            val pushTo = dataByUserJson.getString("messagetype")
            handleNotification(message,title,timestamp,pushTo)
        }    }
    /**
     * Method to show notification with text only
     */
    private fun handleNotification(message: String, title:String, timestamp : String, pushTo: String) {

        // This broadcast goes out whether the app is in the foreground or not, so in-app listeners
        // for Config.PUSH_NOTIFICATION see every message.
        val pushNotification = Intent(Config.PUSH_NOTIFICATION)
        pushNotification.putExtra("message", message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)
        // play notification sound
        var notificationUtils = NotificationUtils(applicationContext)
        notificationUtils.playNotificationSound()
        if(NotificationUtils.isAppIsInBackground(applicationContext)){
            if(!message.isEmpty()) {
                // The checks ignore case and run in this order. "userchat" is tested before "chat"
                // because it contains it, so "UserChat" opens MainActivity and "chat" alone opens
                // ConsultantActivity.
                if (pushTo.toLowerCase().contains("mail")) {
                    val resultIntent = Intent(applicationContext, MainActivity::class.java)
                    resultIntent.putExtra("classname", "FirebaseMail")
                    resultIntent.putExtra("message", message)
                    showNotificationMessageWithBigImage(applicationContext,title, message, timestamp, resultIntent, null)
                }    else if (pushTo.toLowerCase().contains("userchat")) {
                    val resultIntent = Intent(applicationContext, MainActivity::class.java)
                    resultIntent.putExtra("classname", "FirebaseUserChat")
                    resultIntent.putExtra("message", message)
                    showNotificationMessageWithBigImage(applicationContext,title, message, timestamp, resultIntent, null)
                } else if (pushTo.toLowerCase().contains("chat")) {
                    val resultIntent = Intent(applicationContext, ConsultantActivity::class.java)
                    resultIntent.putExtra("classname", "FirebaseCosultantChat")
                    resultIntent.putExtra("message", message)
                    showNotificationMessageWithBigImage(applicationContext,title, message, timestamp, resultIntent, null)
                } else{
                    val resultIntent = Intent(applicationContext, MainActivity::class.java)
                    resultIntent.putExtra("classname", "FirebaseNotification")
                    resultIntent.putExtra("message", message)
                    showNotificationMessageWithBigImage(applicationContext,title, message, timestamp, resultIntent, null)
                }
            }
        }
    }
    /**
     * Shows a notification that opens the given intent; the image URL is not used
     */
    private fun showNotificationMessageWithBigImage(context: Context,title: String,message: String, timeStamp: String, intent: Intent, imageUrl: String?) {
        var notificationUtils = NotificationUtils(context)
        // Assigning flags replaces any flags already set. CLEAR_TASK together with NEW_TASK
        // removes the existing task's activities, so the opened activity starts as the root.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, null)
    }
}
