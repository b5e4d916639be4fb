package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

/**
 * One notification row; status "2" marks it read, and NotificationAdapter writes it once the
 * read request succeeds.
 */
class NotificationDetails {

    @SerializedName("n_id")
    var n_id : String =""

    @SerializedName("from_id")
    var from_id : String =""

    @SerializedName("from_name")
    var from_name : String =""

    @SerializedName("message")
    var message : String =""

    @SerializedName("date_time")
    var date_time : String =""

    @SerializedName("status")
    var status : String =""

}
