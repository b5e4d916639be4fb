/*
 * Covers ConsultantActivity for the consultant signed in by signInIris. It checks the count
 * badges, the chat user list, the first-run tour and routing by the "classname" intent extra. It
 * also covers a refused login recheck, an offline round and leaving while the count loads, the
 * last three through shared assertions from AppTest. loaded waits for the third badge, so each
 * test begins with filled counts. shown reports which of four fragment tags is visible.
 */
package com.pelvenix.bee

import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View

import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.model.CommonDetails


import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class ConsultantActivityTest : AppTest() {

    private fun start(intent: Intent? = null): ActivityController<ConsultantActivity> =
        Robolectric.buildActivity(ConsultantActivity::class.java, intent).setup()

    /**
     * Waits on the third badge only; the first test expects the three badges to read "1", "3" and
     * "2".
     */
    private fun loaded(home: ConsultantActivity) = waitUntil("the counts") { badges(home)[2] != null }

    private fun shown(home: ConsultantActivity): String? = listOf("ConsultantHome", "MessageMain", "Notification", "Chatlist")
        .firstOrNull { home.supportFragmentManager.findFragmentByTag(it)?.isVisible == true }

    @Test
    fun countsFillTheBadgesAndTheChatIconListsTheUsers() {
        signInIris()
        val home = start().get()
        loaded(home)
        assertEquals(listOf("1", "3", "2"), badges(home))
        home.findViewById<View>(R.id.rlChat).performClick()
        waitUntil("the chat list") { shown(home) == "Chatlist" }
        assertEquals(listOf("2", "Nora Quill", "BEE-1001", "1", "Otto Brindle", "BEE-1002"),
            texts(home.findViewById<RecyclerView>(R.id.rv_user_list)))
    }

    @Test
    fun firstRunTourAddsTheProfileStepThenEnablesTheControls() {
        signInIris()
        // With install status false, the activity starts with the tour. rlChat stays disabled
        // until the counts load, and the tour targets are the centres of four views followed by a
        // null end entry.
        CommonDetails().setInstallStatusInPreference(app, false)
        val home = start().get()
        assertFalse(home.findViewById<View>(R.id.rlChat).isEnabled)
        val targets = tourTargets(home)
        assertEquals(listOf(R.id.rlChat, R.id.rlMessage, R.id.rlNotification, R.id.txtStreet)
            .map { centre(home.findViewById(it)) } + null, targets)
        loaded(home)
        assertTrue(home.findViewById<View>(R.id.rlChat).isEnabled)
    }

    @Test
    fun classnameExtraOpensTheMatchingScreen() {
        signInIris()
        val controller = start(Intent(app, ConsultantActivity::class.java).putExtra("classname", "FirebaseNotification"))
        val home = controller.get()
        loaded(home)
        // Starts from a FirebaseNotification extra, then feeds three new intents through pause,
        // newIntent and resume; "FirebaseMail" and "FirebaseHome" both lead to MessageMain.
        val routes = listOf(shown(home)) + listOf("FirebaseCosultantChat", "FirebaseMail", "FirebaseHome").map {
            controller.pause().newIntent(Intent(app, ConsultantActivity::class.java).putExtra("classname", it)).resume()
            waitUntil("the screen") { true }
            shown(home)
        }
        assertEquals(listOf("Notification", "Chatlist", "MessageMain", "MessageMain"), routes)
    }

    @Test
    fun refusedLoginRecheckLogsOut() {
        signInIris()
        val home = start().get()
        loaded(home)
        assertARefusedRecheckLogsOut(home)
    }

    @Test
    fun countsRefreshAgainAfterAnOfflineRound() {
        signInIris()
        val home = start().get()
        loaded(home)
        assertCountsRefreshAfterAnOfflineRound(home, "101", "201", "4")
    }

    @Test
    fun leavingWhileTheMessageCountLoadsShowsNoDialog() {
        signInIris()
        assertNoDialogAfterLeavingWhileTheCountLoads { start() }
    }

    @Test
    fun theClassnameScreenOpensOnceAndANewIntentWithoutOneKeepsTheScreen() {
        signInIris()
        val controller = start(Intent(app, ConsultantActivity::class.java).putExtra("classname", "FirebaseNotification"))
        val home = controller.get()
        loaded(home)
        // Profile must stay shown after a restart and after a new intent without the extra, so the
        // classname route is applied once and not replayed.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        val profile = { home.supportFragmentManager.findFragmentByTag("Profile")?.isVisible == true }
        waitUntil("the profile", profile)
        controller.pause().stop().restart().resume()
        waitUntil("the screen") { true }
        assertTrue(profile())
        controller.pause().newIntent(Intent(app, ConsultantActivity::class.java)).resume()
        waitUntil("the screen") { true }
        assertTrue(profile())
    }
}
