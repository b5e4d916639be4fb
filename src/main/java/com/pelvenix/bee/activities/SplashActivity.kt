/*
 * Decides at launch whether the installed build may go on to the login screen. With a network
 * present it posts ccIdVal to the current-version endpoint through Retrofit. It then compares the
 * returned versioncode with the installed versionCode and turns the days left until valid_date
 * into one of three outcomes: a blocking update dialog, an update reminder the user may skip, or
 * straight on to LoginActivity. A missing network leaves the user on this screen with a snackbar,
 * while a failed or empty response still falls through to login. Both update paths clear stored
 * preferences and close every activity in the task before opening the store.
 */
package com.pelvenix.bee.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity

import com.pelvenix.bee.R
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonAPIDetails
import com.pelvenix.bee.model.CommonDetails

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    private lateinit var rlHeading: ConstraintLayout
    /**
     * Set to this activity in onCreate and read by the dialog buttons to get the package name.
     */
    lateinit var context: Context

    companion object {
        /**
         * Sent unchanged as the plain-text body of the version request; being in the companion
         * object, it is shared by every instance of the activity.
         */
        var ccIdVal = "523"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        rlHeading = findViewById<ConstraintLayout>(R.id.heading)
        context = this

        // Without an active network no request is made and nothing navigates away, so the splash
        // stays on screen behind the snackbar.
        if (checkNetwork()) {
            getCurrentVersionAPI()
        } else {
            if (rlHeading != null) {
                Snackbar.make(rlHeading, resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Starts LoginActivity without finishing this one; every outcome of the version check that
     * does not block the user ends here.
     */
    fun showIntent() {
        val loginIntent = Intent(this, LoginActivity::class.java)
        startActivity(loginIntent)
    }

    private fun getCurrentVersionAPI() {
        val text = MediaType.parse("text/plain;charset=utf-8")
        val api: APIInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val ccId: RequestBody = RequestBody.create(text, ccIdVal)

        // enqueue runs the call off the main thread and Retrofit delivers onResponse or onFailure
        // back on it, so onCreate returns before any result arrives.
        api.getCurrentVersion(ccId).enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {

                // A null body (an error status) is handled like a failed request.
                if (response!!.body() != null) {
                    // versionCode is the installed build's number; only a server versioncode
                    // strictly greater than it leads to the date checks below, and an equal or
                    // lower one goes to login.
                    val versionCode = this@SplashActivity.packageManager.getPackageInfo(this@SplashActivity.packageName, 0).versionCode
                    val activeVersion = response.body()!!.versioncode
                    val date_difference = response.body()!!.valid_date

                    val DATE_FORMAT = "yyyy-MM-dd"
                    if (activeVersion > versionCode) {
                        try {
                            val sdf = SimpleDateFormat(DATE_FORMAT, Locale.US)
                            val date = Calendar.getInstance().time
                            val currentDateTime = sdf.format(date)
                            // Formatting today and parsing it back drops the time of day, so both
                            // dates sit at midnight and their difference is a whole number of
                            // days.
                            val d1 = sdf.parse(date_difference)
                            val d2 = sdf.parse(currentDateTime)
                            val sdf1 = SimpleDateFormat("dd-MM-yyyy", Locale.US)
                            val diff = d1.time - d2.time
                            // Milliseconds divided by 86,400,000 give whole days; for example, a
                            // valid_date three days ahead gives 259,200,000 / 86,400,000 = 3.
                            val diffdays = diff / (1000 * 60 * 60 * 24)
                            // Zero or negative means the deadline is today or already past, which
                            // brings up the blocking dialog.
                            if (diffdays == 0L || diffdays < 0) {
                                loadAlertDialog(R.string.info_title, R.string.alert_text, diffdays)
                            } else {
                                // One to four days left shows a reminder the user may skip; five
                                // or more goes straight to login with no prompt.
                                if (diffdays in 1..4) {
                                    val date_difference_format = sdf1.format(d1)
                                    loadNotifyAlertDialog(R.string.info_title, "An update for app is available!" + "\n" + "You must update within $date_difference_format. Do you want to update?")
                                } else {
                                    showIntent()
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure of valid_date is logged, and the app goes on to login.
                            e.printStackTrace()
                            showIntent()
                        }
                    } else {
                        showIntent()
                    }
                } else {
                    // Passing a null throwable sends an empty body down the same
                    // login-plus-snackbar path as a network failure.
                    onFailure(call, null)
                }
            }

            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                showIntent()
                if (rlHeading != null) {
                    Snackbar.make(rlHeading, resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * Builds a non-cancelable dialog with a single Yes button, so back presses and outside taps do
     * not close it. For a date_diff of zero or less, the button clears the saved details and the
     * installation preference, opens the app's store web page and ends the whole task with
     * finishAffinity. A positive date_diff only dismisses the dialog.
     */
    private fun loadAlertDialog(titleString: Int, bodyMessage: Int, date_diff: Long) {
        val alertDialog: AlertDialog
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).create()
        } else {
            alertDialog = AlertDialog.Builder(this).create()
        }
        alertDialog.setTitle(titleString)
        alertDialog.setMessage(getString(bodyMessage))
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes)) { dialog ,_ ->
            if (date_diff == 0L || date_diff < 0) {
                val details = CommonDetails()
                details.clearSharedPreferenceDetails(this)
                details.clearInstallationPref(this)
                val appPackageName = context.packageName
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName&hl=en")
                    )
                )
                finishAffinity()
            } else {
                dialog.dismiss()
            }
        }
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
        alertDialog.show()
    }


    /**
     * Uses the same non-cancelable style as loadAlertDialog, but takes a ready-made message and
     * has two buttons. Yes clears the stored details, opens a market search for this package and
     * closes the task, while Cancel goes on to LoginActivity.
     */
    private fun loadNotifyAlertDialog(titleString: Int, bodyMessage: String) {
        val alertDialog: AlertDialog
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).create()
        } else {
            alertDialog = AlertDialog.Builder(this).create()
        }
        alertDialog.setTitle(titleString)
        alertDialog.setMessage(bodyMessage)
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes)) { dialog, _ ->

            val details = CommonDetails()
            details.clearSharedPreferenceDetails(this)
            details.clearInstallationPref(this)
            val appPackageName = context.packageName
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:$appPackageName")))
            finishAffinity()
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ ->
            showIntent()
            dialog.dismiss()
        }
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
        alertDialog.show()
    }

    /**
     * Returns true whenever the system reports an active network, whether or not the server can be
     * reached.
     */
    private fun checkNetwork(): Boolean {
        val conMgr = this@SplashActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return conMgr.activeNetworkInfo != null
    }

}
