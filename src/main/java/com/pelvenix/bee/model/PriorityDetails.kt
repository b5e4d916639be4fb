package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

/**
 * One stage of a plan: status "2" finished, "1" active, anything else pending.
 */
class PriorityDetails {

    @SerializedName("status")
    var status : String =""

    @SerializedName("stage_type")
    var stage_type : String =""

    @SerializedName("stage_name")
    var stage_name : String =""

    @SerializedName("p_order")
    var p_order : String =""

    @SerializedName("description")
    var description : String =""

    @SerializedName("country")
    var country : String =""

}
