/*
 * Drives MainActivity under Robolectric to check the application-status screen that is opened from
 * the navigation drawer. It covers the filled rows, the empty text, row recycling in
 * ApplicationStatusAdapter, offline handling during a retry, and destroying the activity while the
 * list request is held. Most tests go through openStatus, which signs in, selects the drawer item
 * and waits for a resumed "ApplicationStatus" fragment with rlSpinner gone. Each case is shaped by
 * the AppTest backend: it is stopped, made to hold a reply, or started without a seed section.
 */
package com.pelvenix.bee

import android.content.Context
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.pelvenix.bee.activities.MainActivity

import com.pelvenix.bee.adapters.ApplicationStatusAdapter
import com.pelvenix.bee.model.ApplicationStatusDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ApplicationStatusTest : AppTest() {

    private fun openStatus(): MainActivity {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_status))
        // Both conditions are needed, so the rows are read only after the fragment is resumed and
        // the spinner has been hidden.
        waitUntil("the application status") {
            main.supportFragmentManager.findFragmentByTag("ApplicationStatus")?.isResumed == true &&
                main.findViewById<View>(R.id.rlSpinner).visibility == View.GONE
        }
        return main
    }

    @Test
    fun drawerStatusListsTheApplicationsWithDateAndStatus() {
        val rv = openStatus().findViewById<RecyclerView>(R.id.rv_stud_status)
        // A fixed 1080 by 8000 EXACTLY measure and layout makes the RecyclerView attach children;
        // the height is large enough that all four expected rows are attached, so childCount
        // covers the whole list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        // Each row becomes its country, university, course, date and status texts, in the same
        // order as the expected inner lists.
        val rows = (0 until rv.childCount).map { i ->
            listOf(R.id.tv_country, R.id.tv_university, R.id.tv_course, R.id.tv_date, R.id.tvStatus)
                .map { rv.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf(
            listOf("Example Land", "University of Exampleton", "MSc Data Science", "10-08-2026 10:30 AM", "Applied"),
            listOf("Example Land", "Sampleford Institute", "BSc Marine Biology", "12-08-2026 02:00 PM", "Approved"),
            listOf("Sample Republic", "Fictiva Business School", "MBA", "15-08-2026 09:45 AM", "Rejected"),
            listOf("Example Land", "Placeholder University", "MA Linguistics", "20-08-2026 04:15 PM", "Selected")), rows)
    }

    @Test
    fun noApplicationsShowsTheEmptyText() {
        // With the "courses" seed section left out, the screen must show tv_nothing with its text
        // and never set an adapter on rv_stud_status.
        startBackendWithout("courses")
        val main = openStatus()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_nothing).visibility)
        assertEquals("No applications", main.findViewById<TextView>(R.id.tv_nothing).text.toString())
        assertNull(main.findViewById<RecyclerView>(R.id.rv_stud_status).adapter)
    }

    @Test
    fun aRecycledRowDropsTheStatusOfItsPreviousApplication() {
        // Binding both items into one holder checks that the status text and background left by
        // the first bind are cleared when the second item is bound.
        val approved = ApplicationStatusDetails().apply { courseStatus = "2"; date_time = "2026-08-12 02:00 PM" }
        val unlisted = ApplicationStatusDetails().apply { courseStatus = "0"; date_time = "2026-08-20 04:15 PM" }
        val adapter = ApplicationStatusAdapter(app, arrayListOf(approved, unlisted))
        // A bare FrameLayout parent and view type 0 are enough, because only the holder's own
        // views are inspected.
        val row = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals("", row.mStatus.text.toString())
        assertNull(row.mStatusLayout.background)
    }

    private fun openStatusWhileItLoads(main: MainActivity) {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_status))
        // Committing the fragment switch at once lets the caller act while the list request is
        // still under way.
        main.supportFragmentManager.executePendingTransactions()
    }

    @Test
    fun offlineAtTheRetryHidesTheSpinnerAndUnlocksTheControls() {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the dashboard") { main.findViewById<View>(R.id.rlMessage).isEnabled }
        backend.stop()
        openStatusWhileItLoads(main)
        // Clearing the active network after the backend stops makes the retry see no connection;
        // the test then expects the nointernet snackbar, rlMessage enabled and the spinner hidden.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        waitUntil("the offline notice") { snackbar(main) == app.getString(R.string.nointernet) }
        assertTrue(main.findViewById<View>(R.id.rlMessage).isEnabled)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlSpinner).visibility)
    }

    @Test
    fun leavingBeforeTheApplicationsArriveDoesNotCrash() {
        signInNora()
        // Holding "coursesAPI" keeps its reply back until release, so the activity is destroyed
        // with the request pending; settle then lets the late reply arrive, and the test passes if
        // nothing throws.
        backend.holding.add("coursesAPI")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openStatusWhileItLoads(controller.get())
        controller.pause().stop().destroy()
        backend.release()
        settle()
    }
}
