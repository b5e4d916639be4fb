/*
 * Gson wrapper whose users array is read into userList, which stays empty when the key is absent.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ChatDataObject {
    @SerializedName("users")
    var userList: ArrayList<ChatUserListDetails> = ArrayList()
}
