/*
 * Gson model of one row of the coursesAPI reply. The JSON keys name, type and status are mapped to
 * course, courseType and courseStatus, and every field defaults to an empty string.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class ApplicationStatusDetails {

    @SerializedName("user_id")
    var user_id: String = ""

    @SerializedName("country")
    var country: String = ""

    @SerializedName("name")
    var course: String = ""

    @SerializedName("type")
    var courseType: String = ""

    @SerializedName("university")
    var university: String = ""

    @SerializedName("status")
    var courseStatus: String = ""

    @SerializedName("date_time")
    var date_time: String = ""
}
