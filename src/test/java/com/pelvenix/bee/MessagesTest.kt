/*
 * Covers the messages area shared by MainActivity and ConsultantActivity: the MessageMain fragment
 * with its inbox and sent tabs, the Reply, SendReply and Compose screens, and what reaches the
 * backend when messages are read or sent. The helpers open the area from the header, find the
 * visible tab among MessageMain's child fragments, and wait until its list has rows. inboxOf reads
 * mailboxes straight from the server, so send results are checked at the backend rather than on
 * screen. Several tests hold or fail endpoints and destroy the activity mid-request, then release
 * and settle, to show that late replies do not crash.
 */
package com.pelvenix.bee

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.gson.JsonObject
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.SendMessageAdapter
import com.pelvenix.bee.model.CommonDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTest() {

    private fun <T : FragmentActivity> open(activity: Class<T>): T {
        val host = Robolectric.buildActivity(activity).setup().get()
        waitUntil("the header controls") { host.findViewById<View>(R.id.rlMessage).isEnabled }
        host.findViewById<View>(R.id.rlMessage).performClick()
        return host
    }

    private fun shown(host: FragmentActivity, tag: String): View {
        waitUntil("$tag shown") { host.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true }
        // The wait has just seen the fragment visible under this tag, so the non-null assertions
        // hold for its view.
        return host.supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    private fun tabs(host: FragmentActivity): TabLayout = shown(host, "MessageMain").findViewById(R.id.tabLayout)

    /**
     * The tab fragments live in MessageMain's child fragment manager, and the first visible one is
     * the selected tab. The result is null while MessageMain or its tab is missing.
     */
    private fun tab(host: FragmentActivity): View? = host.supportFragmentManager.findFragmentByTag("MessageMain")
        ?.childFragmentManager?.fragments?.firstOrNull { it.isVisible }?.view

    /** The rows of the open tab, once its list has arrived. */
    private fun rows(host: FragmentActivity): List<View> {
        // list keeps the last lookup that had children. Only the rows currently laid out are
        // returned, not every adapter item.
        var list: RecyclerView? = null
        waitUntil("the message rows") {
            list = tab(host)?.findViewById(R.id.recyclerView)
            (list?.childCount ?: 0) > 0
        }
        return (0 until list!!.childCount).map { list!!.getChildAt(it) }
    }

    private fun subjects(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.txtProcess).text.toString() }

    /**
     * Asks the backend for the inbox of the given user id and returns each entry as a JsonObject,
     * with fields such as message_id, subject, from_id, message and read_status.
     */
    private fun inboxOf(userId: String): List<JsonObject> =
        api("MobileDashboard/user_inbox", "user_id" to userId).asJsonArray.map { it.asJsonObject }

    @Test
    fun inboxRowOpensTheReplyWhichMarksItReadAndRepliesToTheConsultant() {
        signInNora()
        val main = open(MainActivity::class.java)
        val inbox = rows(main)
        // The inbox lists three subjects for user 101, in this order.
        assertEquals(listOf("Interview schedule", "Passport copy needed", "Welcome to your plan"), subjects(inbox))
        inbox[0].findViewById<View>(R.id.viewGroup).performClick()
        val reply = shown(main, "Reply")
        assertEquals("Interview schedule", reply.findViewById<TextView>(R.id.txtHeadMsg).text.toString())
        // Opening the reply is enough to mark message 7 read at the server, where read_status
        // becomes "1".
        waitUntil("message 7 read") { inboxOf("101").first { it["message_id"].asString == "7" }["read_status"].asString == "1" }
        reply.findViewById<View>(R.id.rlReplyBtn).performClick()
        reply.findViewById<TextView>(R.id.edtMessage).text = "Thanks, noted."
        reply.findViewById<View>(R.id.imgSend).performClick()
        // The reply is sent to consultant 201 with the original subject prefixed by "Re: ", from
        // user 101, and carrying the typed text.
        waitUntil("the reply in Iris's inbox") { inboxOf("201").any { it["subject"].asString == "Re: Interview schedule" } }
        val sent = inboxOf("201").first { it["subject"].asString == "Re: Interview schedule" }
        assertEquals("101", sent["from_id"].asString)
        assertTrue(sent["message"].asString.contains("Thanks, noted."))
        // After sending, the app is back on MessageMain and shows the messagesent snackbar.
        shown(main, "MessageMain")
        assertEquals(app.getString(R.string.messagesent), snackbar(main))
    }

    @Test
    fun unreadInboxRowsAreShadedAndReadSentRowsTicked() {
        signInNora()
        val main = open(MainActivity::class.java)
        val inbox = rows(main)
        fun color(id: Int) = ContextCompat.getColor(app, id)
        // The two unread inbox rows get the shade colour and a closed envelope, and the read row
        // gets white and an open mail icon.
        assertEquals(listOf(color(R.color.shade), color(R.color.shade), color(R.color.white)),
            inbox.map { (it.findViewById<View>(R.id.rlRight).background as ColorDrawable).color })
        assertEquals(listOf(R.drawable.closeenvelope, R.drawable.closeenvelope, R.drawable.openmail),
            inbox.map { shadowOf(it.findViewById<View>(R.id.imgMail).background).createdFromResId })
        tabs(main).getTabAt(1)!!.select()
        val sent = rows(main)
        assertEquals(listOf("Passport copy uploaded", "Question about documents"), subjects(sent))
        // In the sent tab, the first row's blue tick is hidden and the second row's is shown.
        assertEquals(listOf(View.GONE, View.VISIBLE), sent.map { it.findViewById<View>(R.id.rlBlueTick).visibility })
    }

    @Test
    fun composeRefusesASubjectOver255CharactersAndSendsOneOf255AsHtml() {
        signInNora()
        val main = open(MainActivity::class.java)
        shown(main, "MessageMain").findViewById<View>(R.id.rlCompose).performClick()
        val compose = shown(main, "Compose")
        compose.findViewById<TextView>(R.id.etBodyMsg).text = "Here is my passport."
        // A subject of 256 characters is refused with subjectlimit, and the recipient's inbox
        // stays at 3 entries, showing that nothing was sent.
        compose.findViewById<TextView>(R.id.etSubj).text = "x".repeat(256)
        compose.findViewById<View>(R.id.imgSend).performClick()
        waitUntil("the refusal") { snackbar(main) == app.getString(R.string.subjectlimit) }
        assertEquals(3, inboxOf("201").size)
        compose.findViewById<TextView>(R.id.etSubj).text = "x".repeat(255)
        compose.findViewById<View>(R.id.imgSend).performClick()
        waitUntil("the message in Iris's inbox") { inboxOf("201").size == 4 }
        val mail = inboxOf("201").first { it["from_id"].asString == "101" && it["subject"].asString.length == 255 }
        // The body reaches the server as HTML: a single paragraph element, attributes allowed,
        // optionally followed by whitespace.
        assertTrue(mail["message"].asString, mail["message"].asString.matches(Regex("<p[^>]*>Here is my passport.</p>\\s*")))
        // After a successful send the inbox tab, position 0, is selected.
        assertEquals(0, tabs(main).selectedTabPosition)
    }

    @Test
    fun backButtonsReturnToTheTabTheyCameFrom() {
        signInIris()
        val host = open(ConsultantActivity::class.java)
        rows(host)[0].findViewById<View>(R.id.viewGroup).performClick()
        shown(host, "Reply").findViewById<View>(R.id.rlBack).performClick()
        // From Reply, back returns to the inbox tab, position 0, with its list restored.
        assertEquals(0, tabs(host).selectedTabPosition)
        assertEquals("Passport copy uploaded", subjects(rows(host))[0])
        tabs(host).getTabAt(1)!!.select()
        rows(host)[0].findViewById<View>(R.id.viewGroup).performClick()
        shown(host, "SendReply").findViewById<View>(R.id.rlBack).performClick()
        // From SendReply, back returns to the sent tab, position 1.
        assertEquals(1, tabs(host).selectedTabPosition)
        assertEquals("Interview schedule", subjects(rows(host))[0])
        shown(host, "MessageMain").findViewById<View>(R.id.rlCompose).performClick()
        shown(host, "Compose").findViewById<View>(R.id.rlBack).performClick()
        // From Compose, back selects the inbox tab even though the sent tab was selected before
        // composing.
        assertEquals(0, tabs(host).selectedTabPosition)
    }

    @Test
    fun switchingToSentBeforeTheInboxArrivesShowsTheSentItems() {
        signInNora()
        val main = open(MainActivity::class.java)
        // Running the pending transactions attaches MessageMain and its first tab at once, so the
        // switch to the sent tab happens before the inbox reply can arrive.
        main.supportFragmentManager.executePendingTransactions()
        val messages = main.supportFragmentManager.findFragmentByTag("MessageMain")!!
        messages.childFragmentManager.executePendingTransactions()
        // Despite the early switch, the rows must be the sent items and not inbox rows arriving
        // late.
        messages.view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        messages.childFragmentManager.executePendingTransactions()
        assertEquals(listOf("Passport copy uploaded", "Question about documents"), subjects(rows(main)))
    }

    @Test
    fun anAccountWithoutMessagesSeesTheEmptyText() {
        signIn("cato.marsh@example.com", "cato-pass-301")
        val host = open(ConsultantActivity::class.java)
        fun emptyText(): View? = tab(host)?.findViewById(R.id.txtNoItems)
        // This account has no messages, so both tabs show txtNoItems.
        waitUntil("the inbox empty text") { emptyText()?.isShown == true }
        tabs(host).getTabAt(1)!!.select()
        waitUntil("the sent-items empty text") { emptyText()?.isShown == true }
    }

    /** Opens the messages screen of a MainActivity whose controller the test can destroy. */
    private fun openLeavable() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        waitUntil("the header controls") { it.get().findViewById<View>(R.id.rlMessage).isEnabled }
        it.get().findViewById<View>(R.id.rlMessage).performClick()
    }

    @Test
    fun leavingWhileAMessageSendsDoesNotCrash() {
        signInNora()
        val controller = openLeavable()
        val main = controller.get()
        shown(main, "MessageMain").findViewById<View>(R.id.rlCompose).performClick()
        // Holding compose_message leaves that request unanswered until backend.release, so the
        // activity is destroyed while the send is still in flight.
        backend.holding.add("compose_message")
        shown(main, "Compose").findViewById<View>(R.id.imgSend).performClick()
        controller.pause().stop().destroy()
        backend.release()
        // The message still reaches the server, so only its reply arrives after the screen is
        // gone.
        waitUntil("the message in Iris's inbox") { inboxOf("201").size == 4 }
        settle()
    }

    @Test
    fun listsAnsweringWithAnErrorOrAfterTheScreenIsGoneDoNotCrash() {
        signInNora()
        // With both list endpoints failing, the inbox shows its empty text and the checkserver
        // snackbar, and the header's messages control is enabled again.
        backend.failing.addAll(listOf("user_inbox", "sent_items"))
        val main = open(MainActivity::class.java)
        fun emptyText(): View? = tab(main)?.findViewById(R.id.txtNoItems)
        waitUntil("the inbox error") { emptyText()?.isShown == true && snackbar(main) == app.getString(R.string.checkserver) }
        assertTrue(main.findViewById<View>(R.id.rlMessage).isEnabled)
        tabs(main).getTabAt(1)!!.select()
        waitUntil("the sent-items error") { emptyText()?.isShown == true }
        backend.failing.clear()
        // A second activity opens with both lists held, switches to the sent tab, is destroyed,
        // and only then are the replies released.
        backend.holding.addAll(listOf("user_inbox", "sent_items"))
        val left = openLeavable()
        tabs(left.get()).getTabAt(1)!!.select()
        left.get().supportFragmentManager.findFragmentByTag("MessageMain")!!.childFragmentManager.executePendingTransactions()
        left.pause().stop().destroy()
        backend.release()
        settle()
    }

    @Test
    fun aFailedReplyIsNotShownAsSentAndOneOutlivingTheScreenDoesNotCrash() {
        signInNora()
        val leaving = openLeavable()
        val main = leaving.get()
        fun send() {
            rows(main)[0].findViewById<View>(R.id.viewGroup).performClick()
            val reply = shown(main, "Reply")
            reply.findViewById<View>(R.id.rlReplyBtn).performClick()
            reply.findViewById<TextView>(R.id.edtMessage).text = "Thanks."
            reply.findViewById<View>(R.id.imgSend).performClick()
        }
        backend.failing.add("compose_message")
        send()
        waitUntil("the error") { snackbar(main) == app.getString(R.string.checkserver) }
        // A failed reply leaves the Reply screen visible instead of returning as though the
        // message were sent.
        assertTrue(main.supportFragmentManager.findFragmentByTag("Reply")!!.isVisible)
        shown(main, "Reply").findViewById<View>(R.id.rlBack).performClick()
        backend.failing.clear()
        backend.holding.add("compose_message")
        // The second attempt is held and its activity destroyed before release, yet the server
        // still ends up with 4 inbox entries for user 201.
        send()
        leaving.pause().stop().destroy()
        backend.release()
        waitUntil("the reply in Iris's inbox") { inboxOf("201").size == 4 }
        settle()
    }

    @Test
    fun offlineRefreshesAndRetriesStopTheSpinnerAndFreeTheList() {
        signInNora()
        val main = open(MainActivity::class.java)
        fun swipe() = tab(main)!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        fun select(t: Int) {
            tabs(main).getTabAt(t)!!.select()
            main.supportFragmentManager.findFragmentByTag("MessageMain")!!.childFragmentManager.executePendingTransactions()
        }
        // A list counts as freed when the swipe spinner has stopped, the header's messages control
        // is enabled, and the list can scroll vertically.
        fun freed() = !swipe().isRefreshing && main.findViewById<View>(R.id.rlMessage).isEnabled &&
            tab(main)!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.canScrollVertically()
        for (t in 0..1) {
            select(t)
            rows(main)
            // First round: for each tab, rows load while online, then a pull-to-refresh inside
            // offline must free the list at once.
            offline {
                pullToRefresh(swipe())
                assertTrue("tab $t refreshed offline", freed())
            }
        }
        // Second round: the pull starts with the backend stopped. The wait runs inside offline,
        // and there the list must be freed and the nointernet snackbar shown.
        backend.stop()
        for (t in 0..1) {
            select(t)
            pullToRefresh(swipe())
            offline {
                waitUntil("tab $t freed after an offline retry") { freed() }
                assertEquals(app.getString(R.string.nointernet), snackbar(main))
            }
        }
    }

    @Test
    fun sentItemsBindNoRowForAnEmptyListAndQuickTapsStoreEachReadStateOnce() {
        // A bare RecyclerView with a SendMessageAdapter over an empty list is measured and laid
        // out by hand at 480 by 800, and it must create no child rows.
        val list = RecyclerView(app)
        list.layoutManager = LinearLayoutManager(app)
        list.adapter = SendMessageAdapter(app, emptyList(), "user")
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals(0, list.childCount)
        signInNora()
        val main = open(MainActivity::class.java)
        tabs(main).getTabAt(1)!!.select()
        rows(main).forEach { it.findViewById<View>(R.id.viewGroup).performClick() }
        // Tapping every sent row leaves Status_size at 1 in the CommonDetails preference file,
        // read directly with PREF_NAME.
        assertEquals(1, app.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE).getInt("Status_size", 0))
    }
}
