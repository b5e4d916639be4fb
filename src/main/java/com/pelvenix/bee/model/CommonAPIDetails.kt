/*
 * Gson target for shared reply metadata: an integer version code plus string status code,
 * notification count, message count, version and valid date.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class CommonAPIDetails {
    @SerializedName("versioncode")
    var versioncode : Int= 0
    @SerializedName("status_code")
    var status_code : String = ""
    @SerializedName("notification_count")
    var notification_count : String = ""
    @SerializedName("message_count")
    var message_count: String = ""
    @SerializedName("version")
    var version : String = ""
    @SerializedName("valid_date")
    var valid_date : String = ""
}
