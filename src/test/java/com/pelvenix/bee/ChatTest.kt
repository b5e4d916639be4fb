/*
 * Exercises the chat screen from both sides: a user in MainActivity and a consultant in
 * ConsultantActivity. It covers the first page, sending, polling for incoming messages, paging
 * older messages by scrolling to the top, the consultant's user list, failed sends and teardown
 * with requests pending. openChat waits for the chat badge, clicks rlChat and returns the tagged
 * fragment's view. rows turns every bound bubble into a "< " or "> " string, depending on which
 * text view the row contains. Incoming messages are posted through api with user_id "201" and id
 * "101". pollUntil is used where the screen has to pick them up by itself.
 */
package com.pelvenix.bee

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.Gson
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity


import com.pelvenix.bee.adapters.ChatListAdapter
import com.pelvenix.bee.model.ChatUsersParcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

class ChatTest : AppTest() {

    private fun layOut(rv: RecyclerView, height: Int) {
        // Only the height changes: the list keeps its current width and top.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.top + height)
    }

    /** Every row of the list, laid out at full length: "< text | date" for left bubbles, "> ..." for right ones. */
    private fun rows(rv: RecyclerView): List<String> {
        // The real height is saved and restored, so the 20000-pixel pass binds every item while
        // later scrolls still act on the list at its own size.
        val height = rv.height
        layOut(rv, 20000)
        // A row holding tv_chatleft is read as a left bubble; any other row is read through the
        // right-bubble views.
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }.map { v ->
            v.findViewById<TextView>(R.id.tv_chatleft)?.let { "< ${it.text} | ${v.findViewById<TextView>(R.id.tv_chatleft_time).text}" }
                ?: "> ${v.findViewById<TextView>(R.id.tv_chatright).text} | ${v.findViewById<TextView>(R.id.tv_chatright_time).text}"
        }
        layOut(rv, height)
        return rows
    }

    /**
     * Counts adapter items rather than attached children, and gives 0 before an adapter is set, so
     * wait conditions need no null check.
     */
    private fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    private fun openChat(host: FragmentActivity, tag: String): View {
        // The badge becoming shown is the point after which the rlChat click is made; the fragment
        // is then fetched by tag once its view exists.
        waitUntil("the chat users") { host.findViewById<View>(R.id.chatbadge).isShown }
        host.findViewById<View>(R.id.rlChat).performClick()
        waitUntil("the $tag screen") { host.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return host.supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    private fun noraChat(): View {
        signInNora()
        return openChat(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "Chat")
    }

    private fun sendFromIris(msg: String) = api("Chat/sendMessage", "user_id" to "201", "id" to "101", "msg" to msg)

    private fun scrollToTop(rv: RecyclerView) {
        // Scrolling down and then up by 20000 pixels reaches the top from any position; the tests
        // expect each such scroll to bring in the next older page or the tv_nothing notice.
        rv.scrollBy(0, 20000)
        rv.scrollBy(0, -20000)
    }

    @Test
    fun userChatsWithTheConsultant() {
        val chat = noraChat()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        waitUntil("the first messages") { count(rv) == 10 }
        val first = rows(rv)
        assertEquals("> Done, the scan is in the documents section. | 02/11/2026 02:45 PM", first.first())
        assertEquals("> Also, is the lodgement date fixed yet? | 05/11/2026 08:01 AM", first.last())
        // The first page holds 10 messages, and joining the first character of each row gives
        // their left/right order.
        assertEquals("><<><><<>>", first.joinToString("") { it.take(1) })

        chat.findViewById<TextView>(R.id.edt_chat).text = "Paid the first part today."
        chat.findViewById<View>(R.id.iv_send).performClick()
        waitUntil("the sent bubble") { count(rv) == 11 }
        // A message sent today shows "Today" plus a time instead of a full date, so only its shape
        // is matched.
        assertTrue(rows(rv).last(), rows(rv).last().matches(Regex("> Paid the first part today\\. \\| Today \\d\\d:\\d\\d [AP]M")))
        // Reading the messages after id "16" as user 201 checks on the backend that the sent text
        // was stored; single() shows that exactly one message follows that id.
        val held = api("Chat/listMessagesLastId", "user_id" to "201", "id" to "101", "last" to "16").asJsonObject["data"].asJsonArray
        assertEquals("Paid the first part today.", held.single().asJsonObject["msg"].asString)

        sendFromIris("Thanks, noted.")
        pollUntil("the incoming bubble") { count(rv) == 12 }
        assertTrue(rows(rv).last().startsWith("< Thanks, noted. | "))

        // One upward scroll brings the 4 remaining older messages (12 to 16). A further scroll
        // finds none, shows tv_nothing and leaves the count at 16.
        scrollToTop(rv)
        waitUntil("the older messages") { count(rv) == 16 }
        assertEquals("< Hello Nora, I am your consultant for the visa plan. | 02/11/2026 09:00 AM", rows(rv).first())
        assertEquals("> Uploading it this afternoon. | 02/11/2026 09:20 AM", rows(rv)[3])
        scrollToTop(rv)
        waitUntil("nothing more") { chat.findViewById<View>(R.id.tv_nothing).isShown }
        assertEquals(16, count(rv))
    }

    @Test
    fun consultantPicksAUserFromTheChatList() {
        signInIris()
        val host = Robolectric.buildActivity(ConsultantActivity::class.java).setup().get()
        val list = openChat(host, "Chatlist").findViewById<RecyclerView>(R.id.rv_user_list)
        waitUntil("the chat users rows") { list.childCount == 2 }
        val users = (0 until 2).map { list.getChildAt(it) }
        // The number before each name is that user's count; the final check expects Otto's to be
        // "0" once his chat has been opened.
        assertEquals(listOf("2", "Nora Quill", "BEE-1001", "1", "Otto Brindle", "BEE-1002"), users.flatMap { texts(it) })
        assertEquals(listOf(R.drawable.online_green, R.drawable.offline_grey),
            users.map { shadowOf(it.findViewById<View>(R.id.iv_online_status).background).createdFromResId })

        users[1].findViewById<View>(R.id.rlhd).performClick()
        waitUntil("Otto's chat") { host.supportFragmentManager.findFragmentByTag("Chat")?.view != null }
        val chat = host.supportFragmentManager.findFragmentByTag("Chat")!!.view!!
        assertEquals(listOf("Otto Brindle", "BEE-1002"), texts(chat.findViewById(R.id.rlHead)))
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        waitUntil("Otto's messages") { count(rv) == 3 }
        assertEquals(listOf("< Hello, I have a question about my plan. | 04/11/2026 01:00 PM",
            "> Sure Otto, go ahead. | 04/11/2026 01:30 PM", "< When is the initial consultation? | 05/11/2026 09:45 AM"), rows(rv))
        // Reads the second user of getChatUsers for user 201 straight from the backend, so the
        // reset count is checked on the server side.
        val otto = api("Chat/getChatUsers", "user_id" to "201").asJsonObject["data"].asJsonObject["users"].asJsonArray[1].asJsonObject
        assertEquals("0", otto["count"].asString)
    }

    @Test
    fun todaysMessagesAreLabelledTodayAndCursorsFetchEachMessageOnce() {
        // Sent before the screen opens, this message lands on the first page. That page still has
        // 10 rows but begins one message later than in userChatsWithTheConsultant.
        sendFromIris("Are you free today?")
        val chat = noraChat()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        waitUntil("the first messages") { count(rv) == 10 }
        assertTrue(rows(rv).last(), rows(rv).last().matches(Regex("< Are you free today\\? \\| Today \\d\\d:\\d\\d [AP]M")))
        assertEquals("< Received, it looks good. | 02/11/2026 03:10 PM", rows(rv).first())

        sendFromIris("Call me at five.")
        pollUntil("the first polled message") { count(rv) == 11 }
        sendFromIris("Or at six.")
        pollUntil("the second polled message") { count(rv) == 12 }
        // The last three rows must show the earlier message and the two polled ones once each, in
        // order, with no repeat across polls.
        val polled = rows(rv).takeLast(3).map { it.substringBefore(" |") }
        assertEquals(listOf("< Are you free today?", "< Call me at five.", "< Or at six."), polled)

        scrollToTop(rv)
        // Paging here goes from 12 to 16 and then to 17. There is one more older message than
        // before, because the message sent before opening pushed it off the first page.
        waitUntil("four older messages") { count(rv) == 16 }
        assertEquals("> Hi Iris, thanks! Glad to be working with you. | 02/11/2026 09:03 AM", rows(rv).first())
        scrollToTop(rv)
        waitUntil("the oldest message") { count(rv) == 17 }
        assertEquals("< Hello Nora, I am your consultant for the visa plan. | 02/11/2026 09:00 AM", rows(rv).first())
        val nothing = chat.findViewById<View>(R.id.tv_nothing)
        scrollToTop(rv)
        waitUntil("nothing more") { nothing.isShown }
        // Moving 100 pixels down from the top hides tv_nothing again.
        rv.scrollBy(0, 100)
        assertFalse(nothing.isShown)
        assertEquals(17, count(rv))
    }

    /** A send that fails as failTheSend makes it shows checkserver, keeps the text, adds no bubble and frees the button. */
    private fun assertAFailedSendKeepsTheText(failTheSend: () -> Unit) {
        val chat = noraChat()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        waitUntil("the first messages") { count(rv) == 10 }
        failTheSend()
        val field = chat.findViewById<TextView>(R.id.edt_chat)
        field.text = "Are you there?"
        chat.findViewById<View>(R.id.iv_send).performClick()
        // The chat view's context is cast to MainActivity because noraChat hosts the screen there.
        waitUntil("the snackbar") { snackbar(chat.context as MainActivity) != null }
        assertEquals(app.getString(R.string.checkserver), snackbar(chat.context as MainActivity))
        assertEquals("Are you there?", field.text.toString())
        assertTrue(chat.findViewById<View>(R.id.iv_send).isEnabled)
        // A count of 10 shows that no bubble was added for the failed send.
        assertEquals(10, count(rv))
    }

    @Test
    fun failedSendKeepsTheText() = assertAFailedSendKeepsTheText { backend.stop() }

    @Test
    fun aChatUserWithoutAPictureShowsThePlaceholderInARecycledRow() {
        val otto = Gson().fromJson("""{"id":"102","fname":"Otto","count":"0","status":"offline","image":null}""", ChatUsersParcel::class.java)
        val adapter = ChatListAdapter(app, arrayListOf(otto))
        val row = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // A plain colour is set first, so the assertion shows whether binding a user with a null
        // image replaces a drawable left from an earlier bind.
        row.iv_profile.setImageDrawable(ColorDrawable(0xff0000))
        adapter.onBindViewHolder(row, 0)
        assertEquals(R.drawable.placeholder, shadowOf(row.iv_profile.drawable).createdFromResId)
    }

    @Test
    fun aSendTheServerRefusesKeepsTheTextAndAddsNoBubble() = assertAFailedSendKeepsTheText { backend.failing.add("sendMessage") }

    @Test
    fun leavingTheChatWithItsFirstPageAndASendPendingDoesNotCrash() {
        signInNora()
        // Holding both the first page and the send keeps them pending while the activity is
        // destroyed; release lets both replies arrive afterwards, and the test passes if nothing
        // throws.
        backend.holding.addAll(listOf("listMessages", "sendMessage"))
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        val chat = openChat(host.get(), "Chat")
        chat.findViewById<TextView>(R.id.edt_chat).text = "Still there?"
        chat.findViewById<View>(R.id.iv_send).performClick()
        host.pause().stop().destroy()
        backend.release()
        settle()
    }

    @Test
    fun pollingGoesOnAfterAnOfflineRound() {
        val chat = noraChat()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        waitUntil("the first messages") { count(rv) == 10 }
        // The main looper idles six seconds with the network off, so the poll rounds in that span
        // run offline; the later message must still be picked up.
        offline { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) }
        sendFromIris("Back online?")
        pollUntil("the polled message") { count(rv) == 11 }
    }
}
