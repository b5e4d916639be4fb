/*
 * Exercises MainActivity, the user home, covering these areas: badge counts from the backend, the
 * unread-messages dialog, drawer and header navigation, the first-run tour, the back key, and
 * routing by the classname extra. Each screen is a fragment in supportFragmentManager, and shown
 * tells which one is visible by its tag. Most tests sign in, build the activity with start, and
 * wait for the counts through loaded before asserting, because the counts arrive asynchronously.
 * deliver replays an intent to the running activity, the way a notification tap would reach it.
 */
package com.pelvenix.bee

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner

import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.customview.MandatoryMessageDialogView
import com.pelvenix.bee.model.CommonDetails


import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * A zero count leaves its badge null, as zeroCountsHideTheirBadgesAndShowNoDialog shows. This
     * wait therefore only suits accounts whose third count is non-zero.
     */
    private fun loaded(main: MainActivity) = waitUntil("the counts") { badges(main)[2] != null }

    /**
     * The tags are tried in this order and the first visible fragment wins. A screen whose tag is
     * not listed yields null.
     */
    private fun shown(main: MainActivity): String? = listOf("UserHome", "MessageMain", "Notification", "Chat", "Compose",
        "Profile", "Payment", "ApplicationStatus").firstOrNull { main.supportFragmentManager.findFragmentByTag(it)?.isVisible == true }

    private fun deliver(controller: ActivityController<MainActivity>, intent: Intent) {
        // pause, newIntent and resume is how the controller hands a new intent to an activity that
        // is already running.
        controller.pause().newIntent(intent).resume()
        waitUntil("the screen") { true }
    }

    /**
     * The down time and the event time are both set to at, so a test chooses the gap between
     * presses. In the back test, 20000 and 21000 are one second apart.
     */
    private fun back(main: MainActivity, at: Long) =
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))

    @Test
    fun countsFillTheBadgesAndUnreadMessagesOpenTheInbox() {
        signInNora()
        val controller = start()
        val main = controller.get()
        loaded(main)
        assertEquals(listOf("2", "1", "2"), badges(main))
        // For the account used here, the dialog reports 2 unread messages. Its button starts an
        // intent with classname MandatoryMessage, and that intent is then delivered back to the
        // activity, which shows MessageMain.
        val dialog = ShadowDialog.getLatestDialog() as MandatoryMessageDialogView
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.unreadmessages, "2")))
        dialog.findViewById<View>(R.id.btnDialog).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals("MandatoryMessage", next.getStringExtra("classname"))
        deliver(controller, next)
        assertEquals("MessageMain", shown(main))
    }

    @Test
    fun everyFiveSecondsTheCountsRefreshAndARefusedLoginLogsOut() {
        signInNora()
        val main = start().get()
        loaded(main)
        val unread = ShadowDialog.getLatestDialog()
        // Marking notification 3 read at the server should drop the first badge from 2 to 1 at the
        // next periodic refresh.
        api("MobileDashboard/update_single_notification", "user_id" to "101", "n_id" to "3")
        pollUntil("the refreshed count") { badges(main)[0] == "1" }
        // assertSame proves the refresh reused the existing unread dialog rather than opening
        // another one.
        assertSame(unread, ShadowDialog.getLatestDialog())
        // The second half of this test delegates to the shared helper, which rechecks the login,
        // has it refused, and expects the activity to log out.
        assertARefusedRecheckLogsOut(main)
    }

    @Test
    fun zeroCountsHideTheirBadgesAndShowNoDialog() {
        signIn("otto.brindle@example.com", "otto-pass-102")
        val main = start().get()
        // This account has zero for the last two counts, so loaded would never finish; the hidden
        // side progress marks the end of loading instead.
        waitUntil("the message count") { !main.findViewById<View>(R.id.progressSide).isShown }
        assertEquals(listOf("1", null, null), badges(main))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun applicationStatusIsOfferedOnlyToTypesBAndS() {
        signInNora()
        assertTrue(start().get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_status).isVisible)
        // signIn replaces the stored user, and a newly built activity then hides the status item
        // for this account.
        signIn("otto.brindle@example.com", "otto-pass-102")
        assertFalse(start().get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_status).isVisible)
    }

    @Test
    fun drawerAndHeaderIconsOpenTheirScreens() {
        signInNora()
        val main = start().get()
        loaded(main)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer item is triggered and then the visible tag is read, so the list order of
        // opened screens matches the order of the actions.
        val opened = listOf(R.id.nav_profile, R.id.nav_payment, R.id.nav_status).map {
            menu.performIdentifierAction(it, 0)
            waitUntil("the screen") { true }
            shown(main)
        } + listOf(R.id.rlNotification, R.id.rlMessage, R.id.rlChat, R.id.rlLogo).map {
            main.findViewById<View>(it).performClick()
            waitUntil("the screen") { true }
            shown(main)
        }
        assertEquals(listOf("Profile", "Payment", "ApplicationStatus", "Notification", "MessageMain", "Chat", "UserHome"), opened)
        menu.performIdentifierAction(R.id.nav_share, 0)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an ACTION_SEND intent inside a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun firstRunTourShowsEachStepThenEnablesTheControls() {
        signInNora()
        // An install status of false makes the activity run the tour. Once the tour is done the
        // status reads true, as the last assertion checks.
        CommonDetails().setInstallStatusInPreference(app, false)
        val main = start().get()
        val stages = main.findViewById<ViewGroup>(R.id.recyclerStatus)
        waitUntil("the stages") { stages.childCount > 0 }
        val targets = tourTargets(main)
        val row = stages.getChildAt(0).findViewById<View>(R.id.rlView)
        // The expected targets are the centres of six header and home views, then the first stage
        // row, and last a null for a step that has no target.
        assertEquals(listOf(R.id.rlChat, R.id.rlMessage, R.id.rlNotification, R.id.txtStreet, R.id.progressComplete,
            R.id.processHeader).map { centre(main.findViewById(it)) } + centre(row) + null, targets)
        loaded(main)
        assertTrue(main.findViewById<Spinner>(R.id.spinner).isEnabled)
        assertTrue(main.findViewById<View>(R.id.rlChat).isEnabled)
        assertTrue(CommonDetails().getInstallStatus(app))
    }

    @Test
    fun backReturnsToTheMessagesThenHomeAndTwoQuickBacksAskToExit() {
        signInNora()
        val main = start().get()
        main.findViewById<View>(R.id.rlMessage).performClick()
        waitUntil("the messages") { shown(main) == "MessageMain" }
        main.findViewById<View>(R.id.rlCompose).performClick()
        waitUntil("compose") { shown(main) == "Compose" }
        // The back from Compose returns to the messages, and the next back returns home. The press
        // at 21000, one second after the previous one, brings up the exit confirmation.
        back(main, 10000)
        waitUntil("the messages") { shown(main) == "MessageMain" }
        back(main, 20000)
        waitUntil("home") { shown(main) == "UserHome" }
        back(main, 21000)
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.exitmessage), shadowOf(exit).message.toString())
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the app to close") { main.isFinishing }
    }

    @Test
    fun classnameExtraOpensTheMatchingScreen() {
        signInNora()
        val controller = start(Intent(app, MainActivity::class.java).putExtra("classname", "FirebaseNotification"))
        val main = controller.get()
        loaded(main)
        // The first route comes from the launch intent, and the rest come from new intents.
        // FirebaseUserChat and FirebaseHome both lead to Chat, and FirebaseMail and
        // MandatoryMessage both lead to MessageMain.
        val routes = listOf(shown(main)) + listOf("FirebaseMail", "FirebaseUserChat", "FirebaseHome", "MandatoryMessage").map {
            deliver(controller, Intent(app, MainActivity::class.java).putExtra("classname", it))
            shown(main)
        }
        assertEquals(listOf("Notification", "MessageMain", "Chat", "Chat", "MessageMain"), routes)
    }

    @Test
    fun idlingIsBusyWhileTheCountRequestRuns() {
        signInNora()
        val main = start().get()
        loaded(main)
        val idling = main.getIdling()
        // Runs main-looper tasks one at a time while the idling resource reports idle, at most 20
        // of them. This catches a count request in flight, and idling must report idle again once
        // its reply lands.
        repeat(20) { if (idling.isIdleNow) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertFalse(idling.isIdleNow)
        waitUntil("the count reply") { idling.isIdleNow }
    }

    @Test
    fun countsRefreshAgainAfterAnOfflineRound() {
        signInNora()
        val main = start().get()
        loaded(main)
        assertCountsRefreshAfterAnOfflineRound(main, "201", "101", "2")
    }

    @Test
    fun failingChatUsersStillLoadTheMessageCount() {
        // With only getChatUsers failing, the middle badge stays null while the other two counts
        // still fill, and the side progress is hidden.
        backend.failing.add("getChatUsers")
        signInNora()
        val main = start().get()
        loaded(main)
        assertEquals(listOf("2", null, "2"), badges(main))
        assertFalse(main.findViewById<View>(R.id.progressSide).isShown)
    }

    @Test
    fun aNewIntentWithoutClassnameKeepsTheScreen() {
        signInNora()
        val controller = start()
        val main = controller.get()
        main.findViewById<View>(R.id.rlMessage).performClick()
        waitUntil("the messages") { shown(main) == "MessageMain" }
        // An intent without a classname extra leaves the visible screen unchanged.
        deliver(controller, Intent(app, MainActivity::class.java))
        assertEquals("MessageMain", shown(main))
    }

    @Test
    fun leavingWhileTheMessageCountLoadsShowsNoDialog() {
        signInNora()
        assertNoDialogAfterLeavingWhileTheCountLoads { start() }
    }
}
