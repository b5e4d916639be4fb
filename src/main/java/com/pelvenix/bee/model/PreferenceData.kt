package com.pelvenix.bee.model

/**
 * A message's read-state entry as kept in the ReplyStatus preferences.
 */
class PreferenceData {
    var message_id : String = ""
    var keyVal : Int = 0
    var status : Boolean = false
}
