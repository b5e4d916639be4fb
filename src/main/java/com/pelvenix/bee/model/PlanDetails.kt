package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

/**
 * A plan of the user; pecentage (the backend's spelling) is the completed share, 0 to 100.
 */
class PlanDetails {

    @SerializedName("m_id")
    var m_id : String =""

    @SerializedName("planName")
    var planName : String =""

    @SerializedName("pecentage")
    var pecentage : Int = 0

}
