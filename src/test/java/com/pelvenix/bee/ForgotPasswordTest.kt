/*
 * Submits an email on ForgotPasswordActivity and returns the snackbar text. It checks four
 * outcomes: a known address, a malformed or unknown one, an unreachable backend, and a backend
 * error on get_forgot_password.
 */
package com.pelvenix.bee

import android.view.View
import android.widget.TextView

import com.pelvenix.bee.activities.ForgotPasswordActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ForgotPasswordTest : AppTest() {

    private fun ask(email: String): String {
        // Each call builds a fresh activity, so a test that asks twice reads a snackbar from the
        // second activity only.
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.edtEmail).text = email
        activity.findViewById<View>(R.id.btnEmailSend).performClick()
        waitUntil("the snackbar") { snackbar(activity) != null }
        return snackbar(activity)!!
    }

    @Test
    fun knownEmailIsSentTheMail() {
        assertEquals(app.getString(R.string.mailsent), ask("nora.quill@example.com"))
    }

    @Test
    fun invalidOrUnknownEmailIsRefused() {
        assertEquals(app.getString(R.string.validemail), ask("nora.quill"))
        assertEquals(app.getString(R.string.email_not_valid), ask("nobody@example.com"))
    }

    @Test
    fun unreachableServerShowsCheckserver() {
        backend.stop()
        assertEquals(app.getString(R.string.checkserver), ask("nora.quill@example.com"))
    }

    @Test
    fun aServerErrorShowsTheNotSentMessage() {
        backend.failing.add("get_forgot_password")
        assertEquals(app.getString(R.string.mailnotsend), ask("nora.quill@example.com"))
    }
}
