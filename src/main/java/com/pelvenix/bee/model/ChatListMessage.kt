/*
 * Gson model of one chat message from the list, load and last-id chat calls; the avr key is read
 * into avatar.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ChatListMessage {
    @SerializedName("id")
    var id: String = ""

    @SerializedName("from_id")
    var from_id: String = ""

    @SerializedName("to_id")
    var to_id: String = ""

    @SerializedName("msg")
    var msg: String = ""

    @SerializedName("date_time")
    var date_time: String = ""

    @SerializedName("avr")
    var avatar: String = ""
}
