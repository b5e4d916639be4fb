/*
 * Gson target for a login response, where each property takes the JSON key of the same name.
 * Because the properties are lateinit with no defaults, reading one that the response did not
 * contain throws UninitializedPropertyAccessException.
 */
package com.pelvenix.bee.model

import com.google.gson.annotations.SerializedName

class LoginDetails {

    @SerializedName("role")
    lateinit var role : String

    @SerializedName("profile_pic")
    lateinit var profile_pic : String

    @SerializedName("user_id")
    lateinit var user_id : String

    @SerializedName("username")
    lateinit var username : String

    @SerializedName("fileno")
    lateinit var fileno : String

    @SerializedName("cc_id")
    lateinit var cc_id : String

    @SerializedName("consultancy")
    lateinit var consultancy : String

    /**
     * status_code is kept as a string, exactly as the JSON gives it.
     */
    @SerializedName("status_code")
    lateinit var status_code : String

    @SerializedName("type")
    lateinit var type : String

}
