/*
 * Gson model of one chat user entry. The JSON code key maps to file_code, and count and status
 * stay strings, so callers must convert count before using it as a number.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ChatUserListDetails {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("fname")
    var fname: String = ""

    @SerializedName("lname")
    var lname: String = ""

    @SerializedName("code")
    var file_code: String = ""

    @SerializedName("image")
    var image: String = ""

    @SerializedName("count")
    var count: String = ""

    @SerializedName("status")
    var status: String = ""
}
