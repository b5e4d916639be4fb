/*
 * Tests the MainActivity dashboard: plan details, the plan spinner, the stage timeline with its
 * icons and dialog, and the retry count on an unreachable server. It also covers unlocking after
 * errors or going offline, teardown while stages load, and the first-run tour. stages waits until
 * recyclerStatus is visible with the expected item count, then lays it out large enough to attach
 * every row. unlocked is the shared end state: rlMessage enabled and the spinner hidden. The seed
 * JSON is edited and served again to build a one-stage plan.
 */
package com.pelvenix.bee

import android.content.Context
import android.net.ConnectivityManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.JsonParser
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.customview.CustomDialogView
import com.pelvenix.bee.model.CommonDetails

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import pl.hypeapp.materialtimelineview.MaterialTimelineView

class HomeTest : AppTest() {

    private fun openHome(): MainActivity {
        signInNora()
        return startMain()
    }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun stages(home: MainActivity, count: Int): RecyclerView {
        val rv = home.findViewById<RecyclerView>(R.id.recyclerStatus)
        waitUntil("$count stages") { rv.visibility == View.VISIBLE && rv.adapter?.itemCount == count }
        // 1080 by 4000 is tall enough for five rows to be attached, so childCount equals the item
        // count.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun stageNames(rv: RecyclerView) = (0 until rv.childCount).map { text(rv.getChildAt(it), R.id.tvProcess) }

    @Test
    fun dashboardShowsThePlanItsStagesAndSwitchesPlans() {
        val home = openHome()
        val rv = stages(home, 5)
        assertEquals("nora.quill@example.com", text(home.window.decorView, R.id.txtName))
        assertEquals("BEE-1001", text(home.window.decorView, R.id.txtStreet))
        assertEquals("Student Visa - Example Land", text(home.window.decorView, R.id.txtProcess))
        assertEquals("40%", text(home.window.decorView, R.id.txtPercent))
        val spinner = home.findViewById<Spinner>(R.id.spinner)
        // Options are read through getDropDownView, since that builds a view for each entry rather
        // than only the selected one.
        assertEquals(listOf("Student Visa - Example Land", "Accommodation Support"),
            (0 until spinner.adapter.count).map { text(spinner.adapter.getDropDownView(it, null, spinner), R.id.txtListItem) })
        assertEquals(listOf("Profile Assessment", "Document Upload", "Application Fee", "Visa Lodgement", "Final Payment"), stageNames(rv))
        // The stage number counts from 1, so the third row shows "3".
        assertEquals("3", text(rv.getChildAt(2), R.id.tvStage))

        rv.getChildAt(2).findViewById<View>(R.id.rlView).performClick()
        // single() requires exactly one CustomDialogView among the shown dialogs, so the rlView
        // click opened one dialog.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CustomDialogView>().single()
        assertEquals("Application Fee", text(dialog.window!!.decorView, R.id.txtDialogTitle))
        assertEquals("Pay the application fee to start the visa application.", text(dialog.window!!.decorView, R.id.txtDialogMessage))

        // Selecting the second plan without animation must reload the stages to three and change
        // the percent to 33%.
        spinner.setSelection(1, false)
        assertEquals(listOf("Housing Preferences", "Deposit", "Lease Documents"), stageNames(stages(home, 3)))
        assertEquals("Accommodation Support", text(home.window.decorView, R.id.txtProcess))
        assertEquals("33%", text(home.window.decorView, R.id.txtPercent))
    }

    @Test
    fun stagesShowStatusAndTypeIcons() {
        val rv = stages(openHome(), 5)
        val known = listOf(R.drawable.finished, R.drawable.active, R.drawable.pending, R.drawable.general, R.drawable.fileupload, R.drawable.payment)
        fun icons(id: Int) = (0 until rv.childCount).map { i ->
            val shown = rv.getChildAt(i).findViewById<View>(id).background.constantState
            known.firstOrNull { ContextCompat.getDrawable(app, it)!!.constantState == shown }?.let { app.resources.getResourceEntryName(it) }
        }
        assertEquals(listOf("finished", "finished", "active", "pending", "pending"), icons(R.id.iv_status))
        assertEquals(listOf("general", "fileupload", "payment", "general", "payment"), icons(R.id.iv_icon))
    }

    @Test
    fun timelineMarksFirstMiddleAndLastAndASingleStage() {
        fun ends(rv: RecyclerView) = (0 until rv.childCount).map {
            val row = rv.getChildAt(it)
            row.findViewById<MaterialTimelineView>(R.id.material_timeline_view).position to
                row.findViewById<View>(R.id.material_timeline_lineview).visibility
        }
        val first = MaterialTimelineView.POSITION_FIRST to View.VISIBLE
        val middle = MaterialTimelineView.POSITION_MIDDLE to View.VISIBLE
        assertEquals(listOf(first, middle, middle, middle, MaterialTimelineView.POSITION_LAST to View.GONE), ends(stages(openHome(), 5)))

        // The seed is parsed again and the first plan's stages are cut to one by removing index 1
        // until one remains; with one stage, the row is expected to be first with its line hidden.
        val json = JsonParser().parse(seed).asJsonObject
        val stagesOfFirstPlan = json.getAsJsonArray("plans")[0].asJsonObject.getAsJsonArray("stages")
        while (stagesOfFirstPlan.size() > 1) stagesOfFirstPlan.remove(1)
        startBackend(json.toString())
        assertEquals(listOf(MaterialTimelineView.POSITION_FIRST to View.GONE), ends(stages(startMain(), 1)))
    }

    @Test
    fun planRequestIsTriedFourTimesThenCheckserver() {
        val plansAsked = AtomicInteger()
        // A bare socket server counts connections whose first line names getUserPlans and closes
        // each one with no reply, so every plan request fails.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                // Closing the server through server.use makes accept throw, which ends the loop
                // and the thread.
                val socket = try { server.accept() } catch (e: IOException) { break }
                socket.use { if (it.getInputStream().bufferedReader().readLine()?.contains("getUserPlans") == true) plansAsked.incrementAndGet() }
            }
        }
        signInNora()
        // With bee.backend pointing at this socket server, the test expects 4 plan requests before
        // the checkserver snackbar and a hidden spinner.
        System.setProperty("bee.backend", "http://127.0.0.1:" + server.localPort)
        server.use {
            val home = startMain()
            waitUntil("the snackbar") { snackbar(home) != null }
            assertEquals(app.getString(R.string.checkserver), snackbar(home))
            assertEquals(4, plansAsked.get())
            assertEquals(View.GONE, home.findViewById<View>(R.id.rlSpinner).visibility)
        }
    }

    private fun unlocked(home: MainActivity) =
        home.findViewById<View>(R.id.rlMessage).isEnabled && home.findViewById<View>(R.id.rlSpinner).visibility == View.GONE

    @Test
    fun errorRepliesOrNoPlansLeaveTheDashboardUnlocked() {
        signInNora()
        // Each failing endpoint gets its own activity and is cleared afterwards, so the next run
        // fails only the next endpoint; a seed without "plans" then checks the no-plan case.
        for (failing in listOf("getUserPlans", "priorityStatus")) {
            backend.failing.add(failing)
            val home = startMain()
            waitUntil("the dashboard after $failing fails") { unlocked(home) }
            backend.failing.clear()
        }
        startBackendWithout("plans")
        val home = startMain()
        waitUntil("the dashboard without plans") { unlocked(home) }
    }

    @Test
    fun offlineAtThePlanRetryUnlocksTheDashboard() {
        val home = openHome()
        stages(home, 5)
        backend.stop()
        // The imgLogo click, with the backend stopped and the network cleared next, is the retry
        // this test expects to end in the nointernet snackbar and an unlocked dashboard.
        home.findViewById<View>(R.id.imgLogo).performClick()
        home.supportFragmentManager.executePendingTransactions()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        waitUntil("the offline notice") { snackbar(home) == app.getString(R.string.nointernet) }
        waitUntil("the unlocked dashboard") { unlocked(home) }
    }

    @Test
    fun leavingBeforeTheStagesArriveDoesNotCrash() {
        signInNora()
        // Holding priorityStatus lets the plan name arrive while the stages stay pending, so the
        // activity is destroyed between the two replies.
        backend.holding.add("priorityStatus")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("the plan") { text(controller.get().window.decorView, R.id.txtProcess) == "Student Visa - Example Land" }
        controller.pause().stop().destroy()
        backend.release()
        settle()
    }

    @Test
    fun tourWhileTheStagesLoadSkipsTheStageStep() {
        signInNora()
        CommonDetails().setInstallStatusInPreference(app, false)
        backend.holding.add("priorityStatus")
        val main = startMain()
        // With stages held, the tour targets six views and then a null end, leaving out the stage
        // step; after release, stages confirms the list still fills with five rows.
        assertEquals(listOf(R.id.rlChat, R.id.rlMessage, R.id.rlNotification, R.id.txtStreet, R.id.progressComplete,
            R.id.processHeader).map { centre(main.findViewById(it)) } + null, tourTargets(main))
        backend.release()
        stages(main, 5)
    }
}
