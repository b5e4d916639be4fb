// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no registry serves the release
// the app was written for, and the push service itself is not rebuilt here. A message arrives as
// the intent that starts this service (action com.google.firebase.MESSAGING_EVENT, as the push
// service would send it): the intent's extras are the message, handed to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            onMessageReceived(RemoteMessage(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
