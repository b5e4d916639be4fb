/*
 * Checks the profile screen against the test backend, hosted by MainActivity and by
 * ConsultantActivity. One test reads the filled fields. The others make the backend unreachable or
 * hold its reply, then check that the screen unlocks or that destroying its host mid-request
 * throws nothing. consultant() waits for the host's header controls, and openProfile() then
 * attaches the fragment at once.
 */
package com.pelvenix.bee

import android.content.Context
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.TextView

import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ProfileTest : AppTest() {

    @Test
    fun drawerProfileFillsTheFieldsFromTheServer() {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        fun field(id: Int) = main.findViewById<TextView>(id).text.toString()
        // A resumed fragment is not enough: the file number appearing shows the profile reply has
        // been applied before the other fields are read.
        waitUntil("the profile") { main.supportFragmentManager.findFragmentByTag("Profile")?.isResumed == true && field(R.id.txtFileNo) == "BEE-1001" }
        // As this assertion shows, the phone, nationality and marital status land in edtAddress2
        // to edtAddress4.
        assertEquals(listOf("Nora", "Quill", "nora.quill@example.com", "12 Sample Street, Exampleton", "+00 555 0101", "Examplonian", "Single"),
            listOf(R.id.edtFirstName, R.id.edtLastName, R.id.edtEmail, R.id.edtAddress1, R.id.edtAddress2, R.id.edtAddress3, R.id.edtAddress4).map { field(it) })
    }

    private fun consultant(): ActivityController<ConsultantActivity> {
        val controller = Robolectric.buildActivity(ConsultantActivity::class.java).setup()
        waitUntil("the header controls") { controller.get().findViewById<View>(R.id.rlMessage).isEnabled }
        return controller
    }

    private fun openProfile(host: ConsultantActivity) {
        host.onNavigationItemSelected(host.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        // Runs the fragment transaction now, so the Profile fragment and its request exist before
        // the test goes on.
        host.supportFragmentManager.executePendingTransactions()
    }

    @Test
    fun offlineAtTheRetryHidesTheSpinnerAndUnlocksTheControls() {
        signInIris()
        val host = consultant().get()
        // The backend is stopped before the profile opens, so the first request fails. The network
        // is removed afterwards, so the retry finds no connection.
        backend.stop()
        openProfile(host)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        waitUntil("the offline notice") { snackbar(host) == app.getString(R.string.nointernet) }
        assertTrue(host.findViewById<View>(R.id.rlMessage).isEnabled)
        assertEquals(View.GONE, host.supportFragmentManager.findFragmentByTag("Profile")!!.view!!.findViewById<View>(R.id.rlSpinner).visibility)
    }

    @Test
    fun leavingWhileTheProfileLoadsOrRetriesDoesNotCrash() {
        signInIris()
        backend.holding.add("getUserProfile")
        val held = consultant()
        openProfile(held.get())
        held.pause().stop().destroy()
        backend.release()
        settle()
        val failing = consultant()
        backend.stop()
        openProfile(failing.get())
        // This time the server is stopped rather than holding, so the request fails around the
        // moment its host is destroyed, and nothing needs releasing.
        failing.pause().stop().destroy()
        settle()
    }
}
