/*
 * When Firebase issues a new instance token, onTokenRefresh reads it and passes it to
 * CommonDetails.setDeviceIdInPreference, with this service as the context.
 */
package com.pelvenix.bee.model

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseIDService : FirebaseInstanceIdService() {
    companion object {
        private val TAG = "FirebaseIDService"
    }

    override fun onTokenRefresh() {
        var refreshToken: String = FirebaseInstanceId.getInstance().getToken()

        Log.d(TAG, "Refreshed token received")

        sendRegistrationToServer(refreshToken)
    }

    private fun sendRegistrationToServer(refreshToken: String) {
       var commonDetails = CommonDetails()
        commonDetails.setDeviceIdInPreference(this,refreshToken)
    }
}
