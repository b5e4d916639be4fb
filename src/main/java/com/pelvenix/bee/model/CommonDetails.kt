/*
 * Stores and reads app state in SharedPreferences files: login details, device id and install
 * status, with the reply status file only named here. Each setter opens an editor, puts its values
 * and calls apply. Each getter reads the same keys and returns an empty string or false when
 * nothing was stored. Most getters also copy the value into a matching field of this instance.
 * Login data, the logout flag, login type and cc id share one file, so clearing that file removes
 * all of them while the device id and install status remain.
 */
package com.pelvenix.bee.model

import android.content.Context
import android.net.ConnectivityManager

class CommonDetails {

    companion object {
        val PREF_NAME : String = "ReplyStatus"
        val LOGIN_PREF_NAME : String = "LoginDetails"
        val DEVICEID_PREF_NAME : String = "DeviceIdDetails"

        val INSTALL_PREF_NAME : String = "InstallStatus"

        /**
         * Returns true only when ConnectivityManager reports an active network. It checks that
         * such a network exists, not that data actually flows.
         */
        fun checkNetwork(context : Context) : Boolean {
            return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo != null
        }
    }

    /**
     * Only getDeviceId fills this field. Because it is lateinit, Kotlin throws if it is read
     * before that call.
     */
    lateinit var device_id : String
    var installStatus : Boolean = false
    fun setInstallStatusInPreference(context : Context, installStatus : Boolean) {
        val editor = context.getSharedPreferences(INSTALL_PREF_NAME,
            Context.MODE_PRIVATE).edit()
        editor.putBoolean("installStatus",installStatus)
        editor.apply()
    }
    /**
     * Returns false when nothing was stored or after clearInstallationPref has run.
     */
    fun getInstallStatus(context : Context) : Boolean {
        installStatus = context.getSharedPreferences(INSTALL_PREF_NAME,
            Context.MODE_PRIVATE).getBoolean("installStatus",false)
        return installStatus
    }



    /**
     * Only their matching getters below set these fields; setUserDetailsInPreference does not.
     * Read a field only after its getter has run.
     */
    lateinit var user_id : String
    lateinit var profile_pic : String
    lateinit var username : String
    lateinit var consultant : String
    lateinit var fileno : String
    lateinit var password : String

    /**
     * Writes all eight login values through one editor and a single apply, so readers see them
     * together. The image goes under the key that getProfilePic reads, and cc_id is stored as
     * ccid.
     */
    fun setUserDetailsInPreference(context : Context,user_id : String, username : String, fileno : String,
                                   pswd : String, consultant : String, image : String, type : String, cc_id: String) {
        val editor = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString("user_id",user_id)
        editor.putString("username",username)
        editor.putString("fileno",fileno)
        editor.putString("password",pswd)
        editor.putString("consultant",consultant)
        editor.putString("image",image)
        editor.putString("type",type)
        editor.putString("ccid", cc_id)
        editor.apply()
    }

    /**
     * A null device_id removes the key, so getDeviceId then falls back to an empty string.
     */
    fun setDeviceIdInPreference(context : Context, device_id : String?) {
        val editor = context.getSharedPreferences(DEVICEID_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString("device_id",device_id)
        editor.apply()
    }

    fun getDeviceId(context : Context) : String {
        device_id = context.getSharedPreferences(DEVICEID_PREF_NAME, Context.MODE_PRIVATE).getString("device_id","")
        return device_id
    }

    var logout : Boolean = false
    /**
     * The flag is kept in the login file, so clearSharedPreferenceDetails also resets it, and the
     * next read returns false.
     */
    fun setLogoutStatus(context : Context, logout : Boolean) {
        val editor = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean("logout",logout)
        editor.apply()
    }

    /**
     * Unlike most getters here, getCCId and getLoginType return the stored string without caching
     * it in a field.
     */
    fun getCCId(context : Context) : String {
        return context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("ccid","")
    }

    fun getLoginType(context : Context) : String {
        return context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("type","")
    }

    fun getLogoutStatus(context : Context) : Boolean {
        logout = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getBoolean("logout",false)
        return logout
    }



    fun getUserId(context : Context)  : String {
        user_id = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("user_id","")
        return user_id
    }
    fun getProfilePic(context : Context) : String {
        profile_pic = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("image","")
        return profile_pic
    }
    fun getUserName(context : Context) : String {
        username = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("username","")
        return username
    }
    fun getConsultant(context : Context) : String {
        consultant = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("consultant","")
        return consultant
    }
    fun getFileNo(context : Context) : String {
        fileno = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("fileno","")
        return fileno
    }
    fun getPassword(context : Context) : String {
        password = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).getString("password","")
        return password
    }
    /**
     * Empties only the login file. The device id and install status live in other files and
     * survive.
     */
    fun clearSharedPreferenceDetails(context: Context) {
        val editor = context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
    }
    fun clearInstallationPref(context: Context) {
        val editor = context.getSharedPreferences(INSTALL_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
    }
}
