/*
 * Tests the notifications screen in both home activities, and its adapters on their own. The areas
 * covered are row colours for unread and read, marking one or all read at the backend, the empty
 * state, server errors, offline refresh, and leaving while a request is held. openNotifications
 * clicks rlNotification once it is enabled and returns the Notification fragment's view when
 * visible. unreadCount asks the backend, so read state is checked at the server as well as in the
 * row colours. One test restarts the backend with altered seed data and renders natively at a
 * fixed screen size to look for clipped text.
 */
package com.pelvenix.bee

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.JsonParser
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.NotificationAdapter
import com.pelvenix.bee.adapters.NotificationExpandableAdapter
import com.pelvenix.bee.customview.CustomDialogView
import com.pelvenix.bee.customview.MandatoryMessageDialogView
import com.pelvenix.bee.model.ExpandableNotifDetails
import com.pelvenix.bee.model.ExpandableParcelNotification
import com.pelvenix.bee.model.NotificationDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

class NotificationsTest : AppTest() {

    private fun <T : FragmentActivity> openNotifications(activity: Class<T>): View =
        openNotifications(Robolectric.buildActivity(activity).setup().get())

    private fun openNotifications(host: FragmentActivity): View {
        waitUntil("the header controls") { host.findViewById<View>(R.id.rlNotification).isEnabled }
        host.findViewById<View>(R.id.rlNotification).performClick()
        waitUntil("the notifications") { host.supportFragmentManager.findFragmentByTag("Notification")?.isVisible == true }
        return host.supportFragmentManager.findFragmentByTag("Notification")!!.view!!
    }

    /**
     * Reads notification_count for user 101 straight from the backend, as a string.
     */
    private fun unreadCount() =
        api("MobileDashboard/get_notification_count", "user_id" to "101").asJsonObject["notification_count"].asString

    @Test
    fun tappingAnUnreadRowAndMarkReadMarkThemReadInTheBackendAndTurnThemWhite() {
        signInNora()
        val screen = openNotifications(MainActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the rows") { list.childCount > 0 }
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun colors() = rows().map { (it.findViewById<View>(R.id.linearBg).background as ColorDrawable).color }
        val grey = ContextCompat.getColor(app, R.color.grayshade)
        val white = ContextCompat.getColor(app, R.color.white)
        assertEquals(listOf("A new message is waiting in your inbox.", "The application fee is now due.",
            "Document upload stage completed."),
            rows().map { it.findViewById<TextView>(R.id.txtProcess).text.toString() })
        // The two unread rows are grayshade and the read third row is white.
        assertEquals(listOf(grey, grey, white), colors())
        rows()[0].findViewById<View>(R.id.linearBg).performClick()
        // A single tap lowers the server count from 2 to 1 and turns only the first row white.
        waitUntil("the first row read") { unreadCount() == "1" && colors() == listOf(white, grey, white) }
        screen.findViewById<View>(R.id.btnMarkRead).performClick()
        // Mark-read brings the count to 0 and every row to white.
        waitUntil("all rows read") { unreadCount() == "0" && colors() == listOf(white, white, white) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun longNotificationsTheUnreadDialogAndAStageDialogShowTheirWholeTexts() {
        val long = "Your consultant has reviewed the documents you uploaded and asks you to resend the bank statement in full."
        // The seed is changed before the backend restarts. The third account gets a long last
        // name, every notification gets the long message, and the third stage of the first plan
        // gets that message twice as its description.
        val data = JsonParser().parse(seed).asJsonObject
        data["accounts"].asJsonArray[2].asJsonObject.addProperty("lname", "Fenwick-Adebayo Whitcombe")
        data["notifications"].asJsonArray.forEach { it.asJsonObject.addProperty("message", long) }
        data["plans"].asJsonArray[0].asJsonObject["stages"].asJsonArray[2].asJsonObject.addProperty("description", "$long $long")
        startBackend(data.toString())
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the unread dialog") { ShadowDialog.getLatestDialog() is MandatoryMessageDialogView }
        // An empty list from clipped means no text in the unread dialog is cut off. The dialog is
        // then dismissed so the next latest dialog can be recognised.
        ShadowDialog.getLatestDialog().let { assertEquals(emptyList<String>(), clipped(it.window!!.decorView)); it.dismiss() }
        val stages = main.findViewById<RecyclerView>(R.id.recyclerStatus)
        waitUntil("the stages") { stages.childCount > 2 }
        stages.getChildAt(2).findViewById<View>(R.id.rlView).performClick()
        waitUntil("the stage dialog") { ShadowDialog.getLatestDialog() is CustomDialogView }
        ShadowDialog.getLatestDialog().let { assertEquals(emptyList<String>(), clipped(it.window!!.decorView)); it.dismiss() }
        val list = openNotifications(main).findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the rows laid out") { list.childCount > 0 && list.getChildAt(0).height > 0 }
        // The first row starts with the From label, the consultant's full long name, and the long
        // message.
        assertEquals(listOf("From: ", "Iris Fenwick-Adebayo Whitcombe", long), texts(list.getChildAt(0)).take(3))
        assertEquals(emptyList<String>(), clipped(list))
    }

    @Test
    fun markingAllReadClampsTheVisibleRangeToTheList() {
        val list = ArrayList((1..5).map { NotificationDetails().apply { status = "1" } })
        // Five items, all with status "1", and a range from 3 to 7. The end is clamped to the list
        // size 5, so only indexes 3 and 4 become "2" and nothing past the end is touched.
        NotificationAdapter(app, list).onAllAPISuccess(3, 7)
        assertEquals(listOf("1", "1", "1", "2", "2"), list.map { it.status })
    }

    @Test
    fun anAccountWithoutNotificationsSeesTheEmptyTextAndNoMarkReadButton() {
        signIn("cato.marsh@example.com", "cato-pass-301")
        val screen = openNotifications(ConsultantActivity::class.java)
        waitUntil("the empty text") { screen.findViewById<View>(R.id.txtNoItems).isShown }
        // With no notifications, the mark-read button is removed from the layout rather than just
        // disabled.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnMarkRead).visibility)
    }

    @Test
    fun expandingAGroupKeepsTheLaterHeadersOnTheirOwnNotifications() {
        val list = ArrayList((1..3).map { n -> NotificationDetails().apply { message = "Note $n"; date_time = "2026-11-0$n 10:00 AM" } })
        val groups = list.map { ExpandableNotifDetails(it.message, arrayListOf(ExpandableParcelNotification(it.date_time, "201", it.message))) }
        val adapter = NotificationExpandableAdapter(app, groups, list)
        // Expanding group 0 inserts its child right after it. Positions 2 and 3 are then the
        // headers of notes 2 and 3, and each must still show its own message and date.
        adapter.toggleGroup(0)
        val headers = listOf(2, 3).map { adapter.onCreateViewHolder(FrameLayout(app), adapter.getItemViewType(it)).also { h -> adapter.onBindViewHolder(h, it) } }
        // The dates come back reformatted from year-month-day to day-month-year, still with dashes
        // and with the time kept.
        assertEquals(listOf("Note 2", "02-11-2026 10:00 AM", "Note 3", "03-11-2026 10:00 AM"),
            headers.flatMap { h -> listOf(R.id.txtProcess, R.id.txtDate).map { h.itemView.findViewById<TextView>(it).text.toString() } })
    }

    @Test
    fun serverErrorsShowTheEmptyListAndLeaveTheRowsUnread() {
        signInNora()
        backend.failing.add("get_notifications")
        val screen = openNotifications(MainActivity::class.java)
        waitUntil("the empty text") { screen.findViewById<View>(R.id.txtNoItems).isShown }
        backend.failing.clear()
        // Once the failure is cleared, a pull-to-refresh loads all three rows.
        pullToRefresh(screen.findViewById(R.id.swipeRefresh))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the rows") { list.childCount == 3 }
        // Both read endpoints now fail, so neither the single tap nor mark-read may change the
        // rows.
        backend.failing.addAll(listOf("update_single_notification", "update_all_notification"))
        list.getChildAt(0).findViewById<View>(R.id.linearBg).performClick()
        waitUntil("the refused read") { screen.findViewById<View>(R.id.rlSpinner).visibility == View.GONE }
        screen.findViewById<View>(R.id.btnMarkRead).performClick()
        waitUntil("the refused mark read") { screen.findViewById<View>(R.id.btnMarkRead).isEnabled }
        // Advancing the main looper by one second lets any delayed update run before the colours
        // are checked, and they must still be two grey rows and one white.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val grey = ContextCompat.getColor(app, R.color.grayshade)
        assertEquals(listOf(grey, grey, ContextCompat.getColor(app, R.color.white)),
            (0 until 3).map { (list.getChildAt(it).findViewById<View>(R.id.linearBg).background as ColorDrawable).color })
    }

    @Test
    fun aRetryOrARefreshWithoutNetworkStopsTheSpinnersAndLetsTheListScroll() {
        signInNora()
        backend.holding.add("get_notifications")
        val screen = openNotifications(MainActivity::class.java)
        // The request is held, the active network is removed and the backend is stopped, so the
        // held load can never succeed.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        backend.stop()
        waitUntil("the spinner gone") { screen.findViewById<View>(R.id.rlSpinner).visibility == View.GONE }
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // After the failed load the list scrolls and no refresh spinner shows, and the same holds
        // after a pull-to-refresh with no network.
        assertTrue(list.layoutManager!!.canScrollVertically())
        assertFalse(swipe.isRefreshing)
        pullToRefresh(screen.findViewById(R.id.swipeRefresh))
        assertTrue(list.layoutManager!!.canScrollVertically())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun leavingBeforeTheNotificationsArriveDoesNotCrash() {
        signInNora()
        backend.holding.add("get_notifications")
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        openNotifications(host.get())
        // The activity is destroyed while get_notifications is held. Release and settle then
        // deliver the reply to a screen that no longer exists.
        host.pause().stop().destroy()
        backend.release()
        settle()
    }
}
