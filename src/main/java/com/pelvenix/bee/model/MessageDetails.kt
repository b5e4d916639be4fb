/*
 * Gson target for one message, with sender and recipient ids and names, subject, body, time and
 * status values, all as strings. A key missing from the JSON keeps its empty-string default.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class MessageDetails {



    @SerializedName("message_id")
    var message_id : String =""

    @SerializedName("from_id")
    var from_id : String =""

    @SerializedName("from_name")
    var from_name : String =""

    @SerializedName("to_id")
    var to_id : String =""

    @SerializedName("to_name")
    var to_name : String =""

    @SerializedName("message")
    var message : String =""

    /**
     * The read and delete statuses are stored as raw strings, not booleans.
     */
    @SerializedName("read_status")
    var read_status : String =""

    @SerializedName("delete_status")
    var delete_status : String =""

    @SerializedName("date_time")
    var date_time : String =""

    @SerializedName("subject")
    var subject : String =""

}
