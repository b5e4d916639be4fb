/*
 * Gson envelope with status and status_message strings plus a data array of
 * ApplicationStatusDetails rows.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

//get application status
class ApplicationStatusAPIResult {
    @SerializedName("status")
    var status: String = ""

    @SerializedName("status_message")
    var status_message: String = ""

    /**
     * Defaults to an empty list, so a response without a data key leaves it empty rather than
     * null.
     */
    @SerializedName("data")
    var data: ArrayList<ApplicationStatusDetails> = ArrayList()
}
