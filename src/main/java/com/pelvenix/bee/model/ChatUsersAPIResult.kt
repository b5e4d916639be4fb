/*
 * Gson fills this from a chat users JSON reply: its status, status message and data object.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ChatUsersAPIResult {

    @SerializedName("status")
    var status : String = ""
    @SerializedName("status_message")
    var status_message : String = ""
    @SerializedName("data")
    var chatObject : ChatDataObject = ChatDataObject()

}
