/*
 * Envelope that getChatList, loadChatList and getChatsBg parse into: status strings plus a data
 * array of ChatListMessage.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ChatListMessageAPIResult {
    @SerializedName("status")
    var status: String = ""

    @SerializedName("status_message")
    var status_message: String = ""

    @SerializedName("data")
    var data: ArrayList<ChatListMessage> = ArrayList()
}
