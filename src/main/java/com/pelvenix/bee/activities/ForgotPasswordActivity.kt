/*
 * Lets a user ask the server to send a password-reset email for an address they type in. Clicking
 * the send button hides the keyboard, then checks for an active network and a well-formed address,
 * showing a Snackbar if either check fails. Otherwise forgotPasswordAPI shows a spinner and posts
 * the trimmed email plus SplashActivity.ccIdVal through Retrofit. The callback hides the spinner
 * and reports the result in a Snackbar on rlHeading. onCreate must bind the lateinit views before
 * any click reaches them.
 */
package com.pelvenix.bee.activities

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonAPIDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var btnEmailSend: Button
    private lateinit var edtEmail: EditText
    private lateinit var rlHeading: RelativeLayout
    private lateinit var rlSpinner: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        val txtForgotPswdHd=findViewById<TextView>(R.id.txtForgotPswdHd)
        btnEmailSend=findViewById(R.id.btnEmailSend)
        edtEmail=findViewById(R.id.edtEmail)
        rlHeading=findViewById(R.id.rlHeading)
        rlSpinner=findViewById(R.id.rlSpinner)

        // Font
        var typeface = Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        txtForgotPswdHd.typeface=typeface
        btnEmailSend.typeface=typeface
        edtEmail.typeface=typeface
        // Clearing the transformation method stops the button's default all-caps styling, so its
        // label shows as written.
        btnEmailSend.transformationMethod=null
        btnEmailSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The keyboard is hidden before the checks, so it is dismissed whichever message,
                // or request, follows.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                // The network check comes before email validation, so with no network the user
                // sees only the no-internet message, even for a malformed address.
                if (checkNetwork()) {
                    if (isValidEmail())
                    {
                        forgotPasswordAPI()
                    }
                    else
                    {
                        if (view != null) {
                            Snackbar.make(view, resources.getString(R.string.validemail), Snackbar.LENGTH_SHORT).show()
                        }

                    }
                }
                else
                {
                    if (view != null) {
                        Snackbar.make(view, resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }
                }


            }
        })

    }
    private fun isValidEmail(): Boolean {
        val target = edtEmail.text.toString()
        return if (Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            true
        } else {
            false
        }
    }
    private fun forgotPasswordAPI()
    {
        // The spinner stays visible until one of the two callbacks below hides it.
        rlSpinner.visibility=View.VISIBLE
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val baseAPIUrl = BaseAPIUrl()
        // A new service instance is created from BaseAPIUrl on every request.
        val api = baseAPIUrl.getBaseUrl().create(APIInterface::class.java)
        // Both fields go as text/plain UTF-8 request bodies, one per argument of forgotPassword.
        val fieldemail = RequestBody.create(MEDIA_TYPE_TEXT, edtEmail.text.toString().trim())
        val fieldccidVal = RequestBody.create(MEDIA_TYPE_TEXT, SplashActivity.ccIdVal)
        val call = api.forgotPassword(fieldemail,fieldccidVal)
        // enqueue runs the call in the background, and Retrofit on Android delivers the callbacks
        // on the main thread, so they can touch views directly.
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                rlSpinner.visibility=View.GONE
                // For an unsuccessful HTTP response, body() is null, so the status code is null
                // and the generic message below is shown.
                val commonAPIDetails = response!!.body()
                val str_statusCode = commonAPIDetails?.status_code
                // Only "200" and "400" get their own messages. Any other status code, or no body,
                // falls through to the generic not-sent message.
                if (str_statusCode.equals("200"))
                {
                    if (rlHeading != null) {
                        Snackbar.make(rlHeading, resources.getString(R.string.mailsent), Snackbar.LENGTH_SHORT).show()
                    }

                }
                else if (str_statusCode.equals("400"))
                {
                    if (rlHeading != null) {
                        Snackbar.make(rlHeading, resources.getString(R.string.email_not_valid), Snackbar.LENGTH_SHORT).show()
                    }
                }
                else
                {
                    if (rlHeading != null) {
                        Snackbar.make(rlHeading, resources.getString(R.string.mailnotsend), Snackbar.LENGTH_SHORT).show()
                    }

                }


            }

            // Reached when no usable response arrives, such as a connection error or a body that
            // cannot be parsed, rather than on a server error status.
            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                rlSpinner.visibility=View.GONE
                if (rlHeading != null) {
                    Snackbar.make(rlHeading, resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                }

            }
        })
    }
    /**
     * This reports only whether an active network exists, not whether it is connected or can reach
     * the server.
     */
    private fun checkNetwork(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null
    }
}
