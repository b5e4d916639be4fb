/*
 * Holds a user's profile as Gson maps it from JSON; each field starts as an empty string, so a key
 * absent from the JSON leaves "" rather than null.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class UserProfileDetails {

    @SerializedName("fname")
    var fname =""

    @SerializedName("lname")
    var lname =""

    @SerializedName("contact")
    var contact =""

    @SerializedName("nationality")
    var nationality =""

    @SerializedName("dob")
    var dob =""

    @SerializedName("address")
    var address =""

    @SerializedName("marital_status")
    var marital_status =""

    @SerializedName("image")
    var image =""
    @SerializedName("username")
    var username =""
    /**
     * The JSON key "code" fills fileNo, so the key differs from the property name.
     */
    @SerializedName("code")
    var fileNo =""

}
