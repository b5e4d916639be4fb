package com.pelvenix.bee.model

class Config {

    companion object {
        /**
         * Action of the local broadcast sent for every push message.
         */
        val PUSH_NOTIFICATION : String = "pushNotification"
    }
}
