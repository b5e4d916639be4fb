/*
 * A login screen that checks the entered user name and password, then posts them with a code id to
 * a login endpoint through Retrofit. On start it reads stored credentials and, if both are
 * non-empty, logs in without user input. A "200" status saves the returned user details. If the
 * stored logout status is false, it registers the device before routing; otherwise it routes
 * straight to the user or consultant screen by role. Every failure path hides the progress bar,
 * re-enables the sign-in button and shows a Snackbar on the heading layout.
 */
package com.pelvenix.bee.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvenix.bee.R
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonAPIDetails
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.LoginDetails
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * Hold the stored credentials read in getCredentials; being lateinit, reading them before that
     * call throws. Locals named password in attemptLogin and callLoginAPI shadow the second one.
     */
    private lateinit var user_name: String
    private lateinit var password: String
    private var mEmailView: AutoCompleteTextView? = null
    private var mPasswordView: EditText? = null
    private var progressBar: ProgressBar? = null
    private lateinit var mEmailSignInButton: Button
    private var txtWarning: TextView? = null
    private lateinit var rlHeading: RelativeLayout
    /**
     * Set to the activity in onCreate before getCredentials runs, so the network callbacks can use
     * it for resources, preferences and intents.
     */
    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        context = this

        mEmailView = findViewById(R.id.email)
        mPasswordView = findViewById(R.id.password)
        progressBar = findViewById(R.id.progressBar)
        txtWarning = findViewById(R.id.txtWarning)
        mEmailSignInButton = findViewById<Button>(R.id.email_sign_in_button)
        rlHeading = findViewById<RelativeLayout>(R.id.rlHeading)
        val txtForgotPswd = findViewById<TextView>(R.id.txtForgotPswd)
        val txtBottom = findViewById<TextView>(R.id.txtBottom)
        val txtBottomSot = findViewById<TextView>(R.id.txtBottomSot)
        // Clearing the transformation method stops the button from applying its default all-caps
        // text transform, so the label shows as written.
        mEmailSignInButton.transformationMethod = null

        // createFromAsset throws if the font file is not in assets; the same typeface is applied
        // to every text view found above.
        val font = Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        mEmailView!!.typeface = font
        mPasswordView!!.typeface = font
        txtWarning!!.typeface = font
        mEmailSignInButton.typeface = font
        txtForgotPswd.typeface = font
        txtBottom.typeface = font
        txtBottomSot.typeface = font

        // Runs only after the views are found, because it writes into the fields and may start the
        // login call at once.
        getCredentials()

        // The password field triggers login on the layout's login action id or IME_NULL (a
        // hardware Enter); returning true consumes the action, and false leaves other actions to
        // default handling.
        mPasswordView!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@OnEditorActionListener true
            }
            false
        })

        txtForgotPswd.setOnClickListener {
            val intent = Intent(this@LoginActivity, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }

        mEmailSignInButton.setOnClickListener { view ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            attemptLogin()
        }


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes this activity and all below it in the task, so leaving the login screen
        // never returns to a previous screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Checks run in order: user name first, then password, so only one Snackbar shows;
     * whitespace-only input counts as empty, e.g. "  " trims to "". Unlike the automatic path, the
     * button is not disabled here.
     */
    private fun attemptLogin() {
        val email = mEmailView!!.text.toString()
        val password = mPasswordView!!.text.toString()

        if (email.trim().isEmpty()) {
            Snackbar.make(rlHeading, context.resources.getString(R.string.userempty), Snackbar.LENGTH_SHORT).show()
        } else if (password.trim().isEmpty()) {
            Snackbar.make(rlHeading, context.resources.getString(R.string.passwordempty), Snackbar.LENGTH_SHORT).show()
        } else {
            txtWarning!!.visibility = View.GONE
            if (checkNetwork()) {
                callLoginAPI()
            } else {
                Snackbar.make(rlHeading, context.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    // Logs in automatically when stored credentials are present
    private fun getCredentials() {
        val commonDetails = CommonDetails()

        user_name = commonDetails.getUserName(context)
        password = commonDetails.getPassword(context)

        if (user_name != null && !user_name.isEmpty()) {
            if (password != null && !password.isEmpty()) {
                mEmailView!!.setText(user_name)
                mPasswordView!!.setText(password)
                txtWarning!!.visibility = View.GONE
                // The button is disabled only on this automatic path; the rejection and failure
                // branches of callLoginAPI re-enable it. Without a network the fields stay filled
                // for a manual retry.
                if (checkNetwork()) {
                    mEmailSignInButton.isEnabled = false
                    mEmailSignInButton.isClickable = false
                    callLoginAPI()
                } else {
                    Snackbar.make(rlHeading, context.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the trimmed field text, not the stored fields, as text/plain bodies, and enqueues the
     * call so the result arrives later in the callback below.
     */
    private fun callLoginAPI() {
        progressBar!!.visibility = View.VISIBLE
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val username = RequestBody.create(MEDIA_TYPE_TEXT, mEmailView!!.text.trim().toString())
        val password = RequestBody.create(MEDIA_TYPE_TEXT, mPasswordView!!.text.trim().toString())
        // The code id comes from the static ccIdVal on SplashActivity and is sent unchanged.
        val codeid = RequestBody.create(MEDIA_TYPE_TEXT, SplashActivity.ccIdVal)
        val call = api.getLogin(username, password, codeid)
        call.enqueue(object : Callback<LoginDetails> {
            override fun onResponse(call: Call<LoginDetails>?, response: Response<LoginDetails>?) {
                val res: LoginDetails? = response!!.body()
                // A null body, as for a non-2xx HTTP response, is routed to onFailure with a null
                // throwable, so it shows the server error message rather than invalid credentials.
                if (res == null) {
                    onFailure(call, null)
                } else if (res.status_code == "200") {
                    val commonDetails = CommonDetails()
                    // A null fileno is stored as an empty string. The password saved is the raw
                    // field text, not the trimmed value that was sent.
                    if (res.fileno != null) {
                        commonDetails.setUserDetailsInPreference(context,
                                res.user_id, res.username,
                                res.fileno,
                                mPasswordView!!.text.toString(), res.consultancy,
                                res.profile_pic, res.type, res.cc_id)
                    } else {
                        commonDetails.setUserDetailsInPreference(context,
                                res.user_id, res.username,
                                "",
                                mPasswordView!!.text.toString(), res.consultancy,
                                res.profile_pic, res.type, res.cc_id)
                    }
                    // When the logout status is false, registration starts and the status is set
                    // to true at once, before its result; registerDeviceAPI's failure handler sets
                    // it back to false so the next login retries registration.
                    if (!commonDetails.getLogoutStatus(context)) {
                        registerDeviceAPI(res.user_id, res.role)
                        commonDetails.setLogoutStatus(context, true)
                    } else {
                        progressBar!!.visibility = View.GONE
                        // A null role or one other than user, consultant or cs starts no screen,
                        // but finish() still closes this one.
                        if (res.role != null) {
                            if (res.role == "user") {
                                val intent = Intent(context, MainActivity::class.java)
                                startActivity(intent)
                            } else if (res.role == "consultant" || res.role == "cs") {
                                val intent = Intent(context, ConsultantActivity::class.java)
                                startActivity(intent)
                            }
                        }
                        finish()
                    }
                } else {
                    progressBar!!.visibility = View.GONE
                    mEmailSignInButton.isEnabled = true
                    mEmailSignInButton.isClickable = true
                    mEmailView!!.text.clear()
                    mPasswordView!!.text.clear()
                    Snackbar.make(rlHeading, context.resources.getString(R.string.invalidecredential), Snackbar.LENGTH_SHORT).show()
                }
            }

            // Also reached from onResponse with a null throwable when the body is missing, so it
            // must not rely on t.
            override fun onFailure(call: Call<LoginDetails>?, t: Throwable?) {
                mEmailSignInButton.isEnabled = true
                mEmailSignInButton.isClickable = true
                progressBar!!.visibility = View.GONE
                mEmailView!!.text.clear()
                mPasswordView!!.text.clear()
                Snackbar.make(rlHeading, context.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Routing here repeats the role rules of the login callback; onResponse does not inspect the
     * response, so any HTTP reply, including an error status, counts as success.
     */
    private fun registerDeviceAPI(user_id: String?, role: String?) {
        val commonDetails = CommonDetails()
        val device_id = commonDetails.getDeviceId(this)
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdBody = RequestBody.create(MEDIA_TYPE_TEXT, user_id)
        val deviceIdBody = RequestBody.create(MEDIA_TYPE_TEXT, device_id)
        val call = api.registerDevice(userIdBody, deviceIdBody)
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                progressBar!!.visibility = View.GONE
                if (role == "user") {
                    val intent = Intent(context, MainActivity::class.java)
                    startActivity(intent)
                } else if (role == "consultant" || role == "cs") {
                    val intent = Intent(context, ConsultantActivity::class.java)
                    startActivity(intent)
                }
                this@LoginActivity.finish()
            }

            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                progressBar!!.visibility = View.GONE
                // Resetting the status means the next successful login calls registration again.
                commonDetails.setLogoutStatus(context, false)
                mEmailSignInButton.isEnabled = true
                mEmailSignInButton.isClickable = true
                Snackbar.make(rlHeading, context.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Only tests that activeNetworkInfo is non-null; it does not check the connected state or
     * reach the server.
     */
    private fun checkNetwork(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }

}
