/*
 * Drives the login screen against the test backend. Each test either types an email and password
 * and clicks sign-in, or relies on credentials that are already stored. It then checks which
 * activity was started, what CommonDetails kept, or which snackbar text appeared. Every call to
 * signInWith builds a new LoginActivity, so one test can sign in several times. The replies are
 * asynchronous, so nextScreen and snackbarAfter wait for their result before reading it. Whether
 * the device got registered is seen only through chatStatus, from the consultant's side.
 */
package com.pelvenix.bee

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.ForgotPasswordActivity
import com.pelvenix.bee.activities.LoginActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.model.CommonDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /**
     * setup() moves the activity through create, start and resume, so its views exist and a login
     * from stored credentials can begin without further calls.
     */
    private fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun signInWith(username: String, password: String): LoginActivity {
        val login = openLogin()
        login.findViewById<TextView>(R.id.email).text = username
        login.findViewById<TextView>(R.id.password).text = password
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        return login
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue. The lambda therefore keeps
     * the class name it saw in next, because asking again after the wait would return null or a
     * later intent.
     */
    private fun nextScreen(login: LoginActivity): String {
        var next: String? = null
        waitUntil("the next screen") { next = shadowOf(login).nextStartedActivity?.component?.className; next != null }
        return next!!
    }

    /** Otto has no device registered in the seed, so his consultant sees him offline until he has one. */
    private fun ottoStatusForIris(): String = chatStatus("102", "201")

    private fun snackbarAfter(login: LoginActivity): String {
        waitUntil("the snackbar") { snackbar(login) != null }
        return snackbar(login)!!
    }

    @Test
    fun firstLoginStoresTheUserRegistersTheDeviceAndOpensHome() {
        // With a device id stored before the first sign-in, the test expects user 102 to read as
        // online to consultant 201 afterwards.
        CommonDetails().setDeviceIdInPreference(app, "device-otto")
        val login = signInWith("otto.brindle@example.com", "otto-pass-102")
        assertEquals(MainActivity::class.java.name, nextScreen(login))
        assertEquals("102", CommonDetails().getUserId(app))
        assertEquals("otto.brindle@example.com", CommonDetails().getUserName(app))
        assertEquals("otto-pass-102", CommonDetails().getPassword(app))
        assertEquals("online", ottoStatusForIris())
        assertTrue(login.isFinishing)
    }

    @Test
    fun laterLoginSkipsRegistration() {
        CommonDetails().setDeviceIdInPreference(app, "device-otto")
        // The only difference from the first-login test is the logout status set to true, and with
        // it user 102 still reads as offline after signing in.
        CommonDetails().setLogoutStatus(app, true)
        assertEquals(MainActivity::class.java.name, nextScreen(signInWith("otto.brindle@example.com", "otto-pass-102")))
        assertEquals("offline", ottoStatusForIris())
    }

    @Test
    fun consultantsAndCsOpenTheConsultantHome() {
        assertEquals(ConsultantActivity::class.java.name, nextScreen(signInWith("iris.fenwick@example.com", "iris-pass-201")))
        // Clears the credentials stored by the first sign-in, so the second LoginActivity does not
        // log in by itself with them, as storedCredentialsLogInByThemselves shows it would.
        CommonDetails().clearSharedPreferenceDetails(app)
        assertEquals(ConsultantActivity::class.java.name, nextScreen(signInWith("cato.marsh@example.com", "cato-pass-301")))
    }

    @Test
    fun emptyFieldsAreRefused() {
        // A username of a single space is refused with the same text as an empty one.
        assertEquals(app.getString(R.string.userempty), snackbarAfter(signInWith(" ", "x")))
        assertEquals(app.getString(R.string.passwordempty), snackbarAfter(signInWith("otto.brindle@example.com", "")))
    }

    @Test
    fun refusedLoginClearsTheFields() {
        val login = signInWith("otto.brindle@example.com", "wrong")
        // After the invalid-credential snackbar, both fields are blank and no activity has been
        // started.
        assertEquals(app.getString(R.string.invalidecredential), snackbarAfter(login))
        assertEquals("", login.findViewById<TextView>(R.id.email).text.toString())
        assertEquals("", login.findViewById<TextView>(R.id.password).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unreachableServerShowsCheckserver() {
        // Stopping the backend makes the connection itself fail. aServerErrorShowsCheckserver
        // instead lists the endpoint in backend.failing, and both cases expect the same
        // checkserver text.
        backend.stop()
        assertEquals(app.getString(R.string.checkserver), snackbarAfter(signInWith("otto.brindle@example.com", "otto-pass-102")))
    }

    @Test
    fun storedCredentialsLogInByThemselves() {
        signIn("iris.fenwick@example.com", "iris-pass-201")
        // Nothing is typed and nothing is clicked. The credentials stored by signIn alone move a
        // new login screen on to the consultant home.
        assertEquals(ConsultantActivity::class.java.name, nextScreen(openLogin()))
    }

    @Test
    fun linkOpensForgotPasswordAndBackExits() {
        val login = openLogin()
        login.findViewById<View>(R.id.txtForgotPswd).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        login.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(login.isFinishing)
    }

    @Test
    fun aServerErrorShowsCheckserver() {
        // Only the home_login endpoint is listed in failing, so the server is reachable but that
        // one call does not succeed.
        backend.failing.add("home_login")
        val login = signInWith("otto.brindle@example.com", "otto-pass-102")
        assertEquals(app.getString(R.string.checkserver), snackbarAfter(login))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
