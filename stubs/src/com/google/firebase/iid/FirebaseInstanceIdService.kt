// Stand-in for Firebase's FirebaseInstanceIdService: the push service is not rebuilt here. When
// it is started (action com.google.firebase.INSTANCE_ID_EVENT, as Firebase would on a new token),
// it calls onTokenRefresh, and FirebaseInstanceId hands out this install's token.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseInstanceId.getInstance().context = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
