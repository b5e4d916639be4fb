// Stand-in for Firebase's FirebaseInstanceId: the token is a random id made once per install and
// kept in the app's own preferences, so it stays the same until the app's data is cleared.
package com.google.firebase.iid

import android.content.Context

import java.util.UUID

class FirebaseInstanceId private constructor() {

    internal var context: Context? = null

    fun getToken(): String {
        val prefs = context!!.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString()
        prefs.edit().putString("token", token).apply()
        return token
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
