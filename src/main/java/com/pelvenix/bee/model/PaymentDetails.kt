package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

/**
 * One payment of a plan. end_date is "yyyy-MM-dd"; amount and totalAmount are numbers as text,
 * status "2" means paid.
 */
class PaymentDetails {

    @SerializedName("p_order")
    var p_order : String =""

    @SerializedName("stage_name")
    var stage_name : String =""

    @SerializedName("end_date")
    var end_date : String =""

    @SerializedName("currency")
    var currency : String =""

    @SerializedName("status")
    var status : String =""

    @SerializedName("amount")
    var amount : String =""

    @SerializedName("totalAmount")
    var totalAmount : String =""

}
