// Stand-in for Firebase Cloud Messaging's RemoteMessage: the sender ("from") and the data map of
// a message that reached FirebaseMessagingService as intent extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {

    fun getFrom(): String? = extras.getString("from")

    fun getData(): Map<String, String> =
        extras.keySet().filter { it != "from" }.associateWith { extras.get(it).toString() }
}
