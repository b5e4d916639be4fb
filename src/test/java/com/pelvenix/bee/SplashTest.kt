/*
 * Drives SplashActivity against the test backend and checks where it goes after the app version
 * reply. announceUpdate rewrites the seed so the backend reports version 2, due a given number of
 * days ahead. Each test then starts the splash and waits for the started activity, the update
 * dialog or the snackbar. The cases are no newer version, an update due in more than four days,
 * one due within four days, one due today, no network, an unreachable server and an error reply.
 * Where a test checks that the login is cleared, storeLogin saves one first.
 */
package com.pelvenix.bee

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager

import com.google.gson.JsonParser
import com.pelvenix.bee.activities.LoginActivity
import com.pelvenix.bee.activities.SplashActivity
import com.pelvenix.bee.model.CommonDetails

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SplashTest : AppTest() {

    /** Restarts the stand-in announcing version 2, due the given number of days from today. */
    private fun announceUpdate(daysAhead: Int) {
        val json = JsonParser().parse(seed).asJsonObject
        val version = json.getAsJsonObject("app_version")
        version.addProperty("versioncode", 2)
        version.addProperty("valid_date", SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(System.currentTimeMillis() + daysAhead * 86400000L)))
        startBackend(json.toString())
    }

    private fun startSplash(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun nextActivity(splash: SplashActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns from the shadow's queue, so the value
        // is kept in next instead of being read again.
        waitUntil("an activity to start") { next = shadowOf(splash).nextStartedActivity; next != null }
        return next!!
    }

    private fun updateDialog(splash: SplashActivity): AlertDialog {
        // The latest dialog can be null until the splash has handled its version reply, hence the
        // safe call.
        waitUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun storeLogin() {
        CommonDetails().setUserDetailsInPreference(app, "101", "nora.quill@example.com", "BEE-1001", "pw", "c", "p", "b", "523")
        CommonDetails().setInstallStatusInPreference(app, true)
    }

    private fun assertLoginAndInstallCleared() {
        assertEquals("", CommonDetails().getUserName(app))
        assertEquals(false, CommonDetails().getInstallStatus(app))
    }

    @Test
    fun serverVersionNotNewerOpensLogin() {
        assertEquals(LoginActivity::class.java.name, nextActivity(startSplash()).component!!.className)
    }

    @Test
    fun updateDueInMoreThanFourDaysOpensLogin() {
        announceUpdate(10)
        assertEquals(LoginActivity::class.java.name, nextActivity(startSplash()).component!!.className)
    }

    @Test
    fun updateDueWithinFourDaysCanBePostponedOrTaken() {
        announceUpdate(3)
        val postponed = startSplash()
        updateDialog(postponed).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextActivity(postponed).component!!.className)

        // A login is saved before the second start so the test can see that taking the update
        // clears it; the postponed first start needed none.
        storeLogin()
        val taken = startSplash()
        val dialog = updateDialog(taken)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Taking the update opens a store search for the app's own package.
        assertEquals("market://search?q=pname:com.pelvenix.bee", nextActivity(taken).dataString)
        assertLoginAndInstallCleared()
        // isFinishing shows that the splash ended itself after sending the user to the store.
        assertTrue(taken.isFinishing)
    }

    @Test
    fun updateDueTodayIsForced() {
        announceUpdate(0)
        storeLogin()
        val splash = startSplash()
        val dialog = updateDialog(splash)
        // The dialog for an update due today carries the alert_text message.
        assertEquals(app.getString(R.string.alert_text), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Intent.ACTION_VIEW, nextActivity(splash).action)
        assertLoginAndInstallCleared()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun noNetworkShowsCheckserverAndStays() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = startSplash()
        waitUntil("the snackbar") { snackbar(splash) != null }
        assertEquals(app.getString(R.string.checkserver), snackbar(splash))
        // This is checked once the snackbar shows: by then no activity has been started, so the
        // splash stays.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun unreachableServerOpensLoginWithCheckserver() {
        backend.stop()
        val splash = startSplash()
        assertEquals(LoginActivity::class.java.name, nextActivity(splash).component!!.className)
        waitUntil("the snackbar") { snackbar(splash) != null }
        assertEquals(app.getString(R.string.checkserver), snackbar(splash))
    }

    @Test
    fun aServerErrorOpensLoginWithCheckserver() {
        // getAppVersion gets an HTTP 500 reply from the backend's failing set. The splash handles
        // that the same way as an unreachable server.
        backend.failing.add("getAppVersion")
        val splash = startSplash()
        assertEquals(LoginActivity::class.java.name, nextActivity(splash).component!!.className)
        waitUntil("the snackbar") { snackbar(splash) != null }
        assertEquals(app.getString(R.string.checkserver), snackbar(splash))
    }
}
